/*
 * Holds the homepage design models read once from the shared AppConfig, writes every edit back
 * through it, and signals the preview through LiveData events. Each update method copies the
 * incoming flags into the held instance instead of swapping the reference. That keeps objects
 * returned by the getters current. It then persists the model, runs a DataChecker check and,
 * unless told not to, fires designChanged. resetDesign writes defaults into all five models and
 * then fires every event in a fixed order.
 */
package mark.via.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import timber.log.Timber;

import app.picker.DataChecker;

import mark.via.viewmodel.AppHolder;
import mark.via.backup2.AppConfig;
import mark.via.home.model.AddressBarLayout;
import mark.via.home.model.BackgroundInfo;
import mark.via.home.model.CustomInfo;
import mark.via.home.model.FavoriteInfo;
import mark.via.home.model.LogoInfo;

public class DesignViewModel extends ViewModel {

    /**
     * Each pair keeps the mutable source private and exposes it to this package only as LiveData,
     * so observers can listen but not post. LiveData keeps its last value, so an observer
     * registered later, such as one from a recreated view, receives the latest value once it
     * becomes active.
     */
    private final MutableLiveData<Boolean> designChanged = new MutableLiveData<>();
    LiveData<Boolean> designChangedLive = designChanged;
    /**
     * Carries no payload: setValue(null) still dispatches to observers, which treat the call
     * itself as the event.
     */
    private final MutableLiveData<Void> resetEvent = new MutableLiveData<>();
    LiveData<Void> resetEventLive = resetEvent;
    private final MutableLiveData<Boolean> cacheClearTrigger = new MutableLiveData<>();
    LiveData<Boolean> cacheClearLive = cacheClearTrigger;
    private final MutableLiveData<Boolean> applyTrigger = new MutableLiveData<>();
    LiveData<Boolean> applyLive = applyTrigger;
    private final AppConfig settings;
    private final FavoriteInfo favoriteInfo;
    private final LogoInfo logoInfo;
    private final AddressBarLayout searchBarInfo;
    private final CustomInfo customInfo;
    private final BackgroundInfo backgroundInfo;

    /**
     * The five models are fetched once here. Later edits mutate these same final instances, so
     * each getter returns the live object rather than a snapshot.
     */
    public DesignViewModel() {
        settings = AppHolder.getConfig();
        favoriteInfo = settings.getFavoriteInfo();
        logoInfo = settings.getLogoInfo();
        searchBarInfo = settings.getAddressBarLayout();
        customInfo = settings.getCustomInfo();
        backgroundInfo = settings.getBackgroundInfo();
    }

    public void requestCacheClear() {
        cacheClearTrigger.setValue(true);
    }

    public BackgroundInfo getBackgroundInfo() {
        return backgroundInfo;
    }

    public CustomInfo getCustomInfo() {
        return customInfo;
    }

    public FavoriteInfo getFavoriteInfo() {
        return favoriteInfo;
    }

    public LogoInfo getLogoInfo() {
        return logoInfo;
    }

    public AddressBarLayout getAddressBarLayout() {
        return searchBarInfo;
    }

    public void notifyHomeChanged() {
        designChanged.setValue(true);
    }

    /**
     * Restores defaults across all models and then notifies the preview. With the fragment
     * observing, the WebView cache is cleared first, then the homepage is rebuilt, then the
     * settings panel closes, and last the background is reloaded.
     */
    public void resetDesign() {
        settings.setBackgroundImage("");
        settings.setLogoType(0);
        logoInfo.setFlags(193766400);
        settings.setLogoInfo(logoInfo);
        settings.setFavoriteInfo(favoriteInfo);
        searchBarInfo.setFlags(2490468);
        settings.setAddressBarLayout(searchBarInfo);
        settings.setLogo("");
        // -1 makes the preview paint the theme colour instead of a saved colour.
        settings.setBackgroundColor(-1);
        favoriteInfo.setFlags(1638446);
        settings.setFavoriteInfo(favoriteInfo);
        customInfo.setFlags(0);
        settings.setCustomInfo(customInfo);
        backgroundInfo.setFlags(0);
        settings.setBackgroundInfo(backgroundInfo);
        DataChecker.getInstance().check(12);
        DataChecker.getInstance().check(1);
        // setValue on the main thread delivers synchronously to active observers. These calls must
        // stay in this order so the cache is cleared before the homepage reload.
        cacheClearTrigger.setValue(true);
        designChanged.setValue(true);
        applyTrigger.setValue(true);
        notifyBackgroundChanged();
    }

    /**
     * Passing triggerEvent as false persists the new flags without rebuilding the preview
     * homepage.
     */
    public void updateBackgroundInfo(BackgroundInfo backgroundInfo, boolean triggerEvent) {
        this.backgroundInfo.setFlags(backgroundInfo.getFlags());
        settings.setBackgroundInfo(this.backgroundInfo);
        Timber.d("background design info: %s", this.backgroundInfo);
        DataChecker.getInstance().check(12);
        if (triggerEvent) {
            designChanged.setValue(true);
        }
    }

    public void setCustomInfo(CustomInfo customInfo) {
        this.customInfo.setFlags(customInfo.getFlags());
        settings.setCustomInfo(this.customInfo);
        Timber.d("custom design info: %s", this.customInfo);
        DataChecker.getInstance().check(12);
        designChanged.setValue(true);
    }

    public void updateFavoriteInfo(FavoriteInfo favoriteInfo) {
        this.favoriteInfo.setFlags(favoriteInfo.getFlags());
        settings.setFavoriteInfo(this.favoriteInfo);
        Timber.d("favorite design info: %s", this.favoriteInfo);
        DataChecker.getInstance().check(12);
        designChanged.setValue(true);
    }

    public void updateLogoInfo(LogoInfo logoInfo) {
        this.logoInfo.setFlags(logoInfo.getFlags());
        settings.setLogoInfo(this.logoInfo);
        Timber.d("logo design info: %s", this.logoInfo);
        DataChecker.getInstance().check(12);
        designChanged.setValue(true);
    }

    public void updateAddressBarLayout(AddressBarLayout searchBarInfo) {
        this.searchBarInfo.setFlags(searchBarInfo.getFlags());
        settings.setAddressBarLayout(this.searchBarInfo);
        Timber.d("search bar design info: %s", this.searchBarInfo);
        DataChecker.getInstance().check(12);
        designChanged.setValue(true);
    }

    public void notifyBackgroundChanged() {
        resetEvent.setValue(null);
    }

}

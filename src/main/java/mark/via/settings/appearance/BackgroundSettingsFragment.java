/*
 * Lets the user pick the home background, either a plain color or an imported image, and for an
 * image also a light-mode switch and a dim slider. One RecyclerView alternates between the
 * inherited option list and a PageAdapter of color and add-image choices: tapping the header row
 * swaps in the choices, and importing an image swaps the options back. Each choice writes the
 * color and image path to AppConfig, changes the BackgroundInfo taken from the view model in
 * onCreate, and tells the view model that the background and home changed. The selected choice in
 * pageAdapter decides which option rows buildItems returns.
 */
package mark.via.settings.appearance;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import app.picker.DataChecker;
import app.picker.PickImageContract;
import app.resources.Lifecycles;
import app.resources.Dimens;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import mark.via.custom.children.view.LinearLayoutPagerManager;
import mark.via.gip.R;
import mark.via.settings.appearance.adapter.PageAdapter;
import mark.via.settings.appearance.model.choice.AddItem;
import mark.via.settings.appearance.model.choice.ColorItem;
import mark.via.settings.appearance.model.choice.SelectItem;
import mark.via.settings.appearance.model.option.SeekItem;
import mark.via.settings.appearance.model.option.SettingItem;
import mark.via.settings.appearance.model.option.SwitchItem;
import mark.via.background.BackgroundManager;
import mark.via.home.model.BackgroundInfo;
import mark.via.util.ImageSaver;

public class BackgroundSettingsFragment extends AbstractSettingsFragment {
    /**
     * Created in subclass onViewCreated, after the base class has already called buildItems, so it
     * is null on that first call.
     */
    private PageAdapter pageAdapter;
    /**
     * Taken from the view model in onCreate; changes are pushed back through updateBackgroundInfo.
     */
    private BackgroundInfo backgroundSettings;
    // Opens the image picker for a custom background
    private final ActivityResultLauncher<Void> pickImageLauncher = registerForActivityResult(new PickImageContract(),
            this::importBackground);

    /**
     * Runs on an io scheduler thread, started from applyBackground.
     */
    private void createBackgroundVariants(String imagePath) {
        BackgroundManager.createBackgroundVariants(requireContext(), imagePath);
    }

    private void applyBackground(String background) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only validity and one pixel are needed, so the image is decoded at one eighth of each
        // side; for example, 1080 x 1920 decodes to 135 x 240.
        options.inSampleSize = 8;
        Bitmap image = BitmapFactory.decodeFile(background, options);

        int selected;
        // decodeFile returns null when the file cannot be decoded; the fallback is white with no
        // image, no override and no dim, and choice 0 is selected.
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0) { // bad image
            preferenceStore.setBackgroundColor(Color.WHITE);
            preferenceStore.setBackgroundImage("");
            backgroundSettings.setLightModeOverride(false);
            backgroundSettings.setDimAmount(0);
            settingsModel.updateBackgroundInfo(backgroundSettings, false);
            selected = 0;
        } else {
            // The top-left pixel becomes the stored base color, which buildItems later uses to
            // decide light or dark; a fully transparent pixel is stored as black.
            int color = image.getPixel(0, 0);
            if (color == Color.TRANSPARENT) {
                color = Color.BLACK;
            }
            preferenceStore.setBackgroundColor(color);
            preferenceStore.setBackgroundImage(background);
            backgroundSettings.setLightModeOverride(false);
            settingsModel.updateBackgroundInfo(backgroundSettings, false);
            // Variant files are built off the main thread; this method itself runs on the main
            // thread because importBackground observes there.
            Schedulers.io().scheduleDirect(() -> createBackgroundVariants(background));
            selected = 1;
        }

        DataChecker.getInstance().checkAll(13, 12);
        settingsModel.notifyBackgroundChanged();
        settingsModel.notifyHomeChanged();
        // The selection must change before refreshItems, because buildItems reads the selected
        // item to choose the summary and rows; showDefaultList then swaps the option list back in.
        pageAdapter.setSelectedPosition(selected);
        refreshItems();
        showDefaultList();
    }

    private void importBackground(Uri uri) {
        // The saved file path reaches applyBackground on the main thread; the subscription is tied
        // to the view lifecycle, and errors are only logged.
        ImageSaver.save(requireContext(), uri, "bg", ".png").
                observeOn(AndroidSchedulers.mainThread()).
                to(Lifecycles.bindTo(getViewLifecycleOwner())).
                subscribe(
                        this::applyBackground,
                        Timber::e
                );
    }

    private void onItemClick(View view, int position) {
        SelectItem item = pageAdapter.getItem(position);
        selectItem(item, position);
    }

    private void selectItem(SelectItem item, int position) {
        // The add choice opens the picker even when it is already selected, so another image can
        // be chosen; a missing picker activity is only logged.
        if (item instanceof AddItem) {
            try {
                pickImageLauncher.launch(null);
            } catch (ActivityNotFoundException e) {
                Timber.e(e);
            }
        } else if (position != pageAdapter.getSelectedPosition() && item instanceof ColorItem) {
            int color = ((ColorItem) item).getColor();
            // Choosing a color deletes the stored background files before the image path is
            // cleared.
            BackgroundManager.clearBackgroundFiles(requireContext());
            preferenceStore.setBackgroundImage("");
            // TRANSPARENT marks the default entry and is stored as white; onViewCreated maps white
            // back to TRANSPARENT so the same entry is found again.
            preferenceStore.setBackgroundColor(color == Color.TRANSPARENT ? Color.WHITE : color);
            backgroundSettings.setLightModeOverride(false);
            backgroundSettings.setDimAmount(0);
            DataChecker.getInstance().checkAll(13, 12);
            settingsModel.updateBackgroundInfo(backgroundSettings, false);
            settingsModel.notifyBackgroundChanged();
            settingsModel.notifyHomeChanged();
            pageAdapter.setSelectedPosition(position);
            refreshItems();
        }
    }

    private void showPageList() {
        // Does nothing until both adapters and the layout manager exist.
        if (pageAdapter != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
            LinearLayoutPagerManager lm = (LinearLayoutPagerManager) recyclerView.getLayoutManager();
            // Each choice gets about 56dp: a 1080px-wide list at density 3 gives ceil(1080 / 168)
            // = 7 pages. The scroll puts the selection near the middle, so selection 10 scrolls to
            // position 7. Width is 0 before layout, which max(1, ...) guards against.
            int pages = (int) Math.ceil((float) recyclerView.getWidth() / Dimens.dpToPx(requireContext(), 56F));
            lm.setPages(Math.max(1, pages));
            recyclerView.setAdapter(pageAdapter);
            recyclerView.scrollToPosition(Math.max(0, pageAdapter.getSelectedPosition() - pages / 2));
        }
    }

    private void showDefaultList() {
        if (adapter != null && recyclerView != null && recyclerView.getLayoutManager() != null) {
            LinearLayoutPagerManager lm = (LinearLayoutPagerManager) recyclerView.getLayoutManager();
            // Restores the five pages set by the base onViewCreated.
            lm.setPages(5);
            recyclerView.setAdapter(adapter);
        }
    }

    private void refreshItems() {
        adapter.setItems(buildItems());
    }

    @Override
    protected List<SettingItem> buildItems() {
        List<SettingItem> items = new ArrayList<>();
        if (pageAdapter == null) return items;
        SelectItem item = pageAdapter.getSelectedItem();
        if (item == null) return items;
        // The summary is R.string.da for the transparent default, R.string.bl for any other color,
        // and R.string.bm for an image.
        String background = getString(R.string.da);
        boolean light = true;
        boolean advanced = false;
        if (item instanceof AddItem) {
            background = getString(R.string.bm);
            advanced = true;
            // For an image, light or dark is judged from the stored base color, which is the
            // corner pixel taken in applyBackground.
            light = Dimens.isLightColor(preferenceStore.getBackgroundColor());
        } else if (item instanceof ColorItem) {
            int color = ((ColorItem) item).getColor();
            if (color != Color.TRANSPARENT) {
                background = getString(R.string.bl);
                light = Dimens.isLightColor(color);
            }
        }
        // A manual switch choice wins over the derived value; each new background choice clears
        // the override.
        if (backgroundSettings.hasLightModeOverride()) light = backgroundSettings.isLightMode();

        // Items
        items.add(SettingItem.headerBuilder(1).
                title(getString(R.string.lc)).
                summary(background).
                icon(ContextCompat.getDrawable(requireContext(), R.drawable.a2)).
                build()
        );
        // The light-mode switch and the dim slider appear only for an image background.
        if (advanced) {
            items.add(SettingItem.switchBuilder(3).
                    checkedText(getString(R.string.mc), getString(R.string.md)).
                    uncheckedText(getString(R.string.mc), getString(R.string.me)).
                    checked(light).
                    icon(ContextCompat.getDrawable(requireContext(), R.drawable.co)).
                    build()
            );
            // Dim runs from 0 to 80 and is shown as a percentage.
            items.add(SettingItem.seekBuilder(2).
                    title(getString(R.string.ih)).
                    icon(ContextCompat.getDrawable(requireContext(), R.drawable.a3)).
                    range(0, 80).
                    value(backgroundSettings.getDimAmount()).
                    format("%d%%").
                    build()
            );
        }
        return items;
    }

    @Override
    protected void onItemChanged(SettingItem item, int position) {
        super.onItemChanged(item, position);

        // The ids match the builders in buildItems: 1 is the header, 2 the dim slider, and 3 the
        // light-mode switch.
        switch (item.getId()) {
            case 1:
                // Select background
                showPageList();
                break;
            case 2:
                SeekItem seekItem = (SeekItem) item;
                int darkness = seekItem.getValue();
                backgroundSettings.setDimAmount(darkness);
                settingsModel.updateBackgroundInfo(backgroundSettings, true);
                break;
            case 3:
                SwitchItem switchItem = (SwitchItem) item;
                boolean light = switchItem.isChecked();
                // Setting the override makes buildItems show the chosen mode instead of deriving
                // it from the color.
                backgroundSettings.setLightModeOverride(true);
                backgroundSettings.setLightMode(light);
                settingsModel.updateBackgroundInfo(backgroundSettings, true);
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SelectItem item = null;
        // A stored image path means the image choice; otherwise the stored color is used, with
        // white mapped to TRANSPARENT to match the default entry.
        if (!preferenceStore.getBackgroundImage().isEmpty()) {
            item = new AddItem();
        } else {
            int color = preferenceStore.getBackgroundColor();
            if (color == Color.WHITE) color = Color.TRANSPARENT;
            item = new ColorItem(color, "Selected");
        }

        pageAdapter = new PageAdapter(requireContext());
        pageAdapter.setSelectedItem(item);
        pageAdapter.setOnItemClickListener(this::onItemClick);
        recyclerView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Keep the parent from intercepting while the list can still scroll back.
                    v.getParent().requestDisallowInterceptTouchEvent(v.canScrollHorizontally(-1));
                    break;

                case MotionEvent.ACTION_UP:
                    // Let the parent intercept touch events again.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returning false lets the RecyclerView still handle and scroll with every event.
            return false;
        });

        // For an image, the option rows can be built right away; for a color, the choices list is
        // shown after layout, because showPageList needs the measured width.
        if (item instanceof AddItem) {
            refreshItems();
        } else recyclerView.post(this::showPageList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets settingsModel.
        backgroundSettings = settingsModel.getBackgroundInfo();
    }
}

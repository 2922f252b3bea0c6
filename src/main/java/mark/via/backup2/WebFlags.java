/*
 * Packs on/off options into one long, one fixed bit each, with getter and setter pairs built on
 * hasFlag and setFlag. The lower section gives the settings screens' names to the same bits, so
 * setDoNotTrackEnabled and setCookies write one bit. Image loading and the web theme are each
 * stored as a combination of two bits, translated by getImageLoadMode/setImageLoadMode and
 * getMode/setMode. SettingsApplier reads the bits through the getters.
 */
package mark.via.backup2;

/**
 * Stores on/off options as single bits of a long: 0 downloads, 1 JavaScript, 2 location, 3
 * plugins, 4 popups, 5 compat, 6 form data, 7 cookies, 8 ad block, 9 reflow, 10 images, 11
 * desktop site, 12 immersive, 13 fullscreen, 14 notifications blocked, 15 desktop UA, 16 zoom
 * controls, 17 night, 18 dark, 20 system network.
 */
public class WebFlags {

    /**
     * Bits that no accessor names, such as 19 or any above 20, are kept as given and returned by
     * getBits.
     */
    private long flagBits;

    /**
     * Stores the word as is, with no masking, so a value from getBits gives back the same options.
     */
    public WebFlags(long settings) {
        this.flagBits = settings;
    }

    /**
     * True only when every bit of mask is set. Each caller passes a single bit, so this is a plain
     * bit test; the int mask widens to long.
     */
    private boolean hasFlag(int mask) {
        return (flagBits & mask) == mask;
    }

    /**
     * ~mask is computed as an int and sign-extended when combined with the long, so clearing a bit
     * keeps bits 32-63 unchanged. For example, clearing bit 15 ANDs with 0xFFFFFFFFFFFF7FFF.
     */
    private void setFlag(int mask, boolean value) {
        flagBits = value ? (flagBits | mask) : (flagBits & ~mask);
    }

    public void setDesktopUa(boolean yes) {
        setFlag(1 << 15, yes);
    }

    public void setDarkTheme(boolean yes) {
        setFlag(1 << 18, yes);
    }

    public void setNightTheme(boolean yes) {
        setFlag(1 << 17, yes);
    }

    /**
     * Mode 0 clears both theme bits, 1 sets night only, and 2 sets dark only. Any other value
     * leaves both bits unchanged.
     */
    public void setMode(int webTheme) {
        switch (webTheme) {
            case 0:
                setDarkTheme(false);
                setNightTheme(false);
                break;
            case 1:
                setDarkTheme(false);
                setNightTheme(true);
                break;
            case 2:
                setNightTheme(false);
                setDarkTheme(true);
        }
    }

    public void setFullscreen(boolean yes) {
        setFlag(1 << 13, yes);
    }

    public void setDesktopSite(boolean yes) {
        setFlag(1 << 11, yes);
    }

    public void setCookies(boolean yes) {
        setFlag(1 << 7, yes);
    }

    public void setImages(boolean yes) {
        setFlag(1 << 10, yes);
    }

    public void setPopups(boolean yes) {
        setFlag(1 << 4, yes);
    }

    public void setPlugins(boolean yes) {
        setFlag(1 << 3, yes);
    }

    public void setJavaScript(boolean yes) {
        setFlag(1 << 1, yes);
    }

    public void setFormData(boolean yes) {
        setFlag(1 << 6, yes);
    }

    public void setReflow(boolean yes) {
        setFlag(1 << 9, yes);
    }

    public void setSystemNetwork(boolean yes) {
        setFlag(1 << 20, yes);
    }

    public void setAdBlock(boolean yes) {
        setFlag(1 << 8, yes);
    }

    public void setLocation(boolean yes) {
        setFlag(1 << 2, yes);
    }

    public void setZoomControls(boolean yes) {
        setFlag(1 << 16, yes);
    }

    public void setImmersive(boolean yes) {
        setFlag(1 << 12, yes);
    }

    /**
     * Dark is checked first, so a word with both bits set, which setMode never produces but the
     * constructor can, returns 2.
     */
    public int getMode() {
        return isDarkTheme() ? 2 :
                      isNightTheme() ? 1 : 0;
    }

    public long getBits() {
        return flagBits;
    }

    public boolean isNotificationsBlocked() { return hasFlag(1 << 14); }
    public boolean isDownloads() { return hasFlag(1 << 0); }
    public boolean isCompat() { return hasFlag(1 << 5); }
    public boolean isDesktopUa() { return hasFlag(1 << 15); }
    public boolean isDarkTheme() { return hasFlag(1 << 18); }
    public boolean isNightTheme() { return hasFlag(1 << 17); }
    public boolean isDesktopSite() { return hasFlag(1 << 11); }
    public boolean isCookies() { return hasFlag(1 << 7); }
    public boolean isImages() { return hasFlag(1 << 10); }
    public boolean isPopups() { return hasFlag(1 << 4); }
    public boolean isPlugins() { return hasFlag(1 << 3); }
    public boolean isJavaScript() { return hasFlag(1 << 1); }
    public boolean isFormData() { return hasFlag(1 << 6); }
    public boolean isReflow() { return hasFlag(1 << 9); }
    public boolean isSystemNetwork() { return hasFlag(1 << 20); }
    public boolean isAdBlock() { return hasFlag(1 << 8); }
    public boolean isLocation() { return hasFlag(1 << 2); }
    public boolean isZoomControls() { return hasFlag(1 << 16); }
    public boolean isImmersive() { return hasFlag(1 << 12); }
    public boolean isFullscreen() { return hasFlag(1 << 13); }

    /**
     * Images are loaded in three ways (SettingsApplier.networkImagesBlocked): compat set blocks
     * them on mobile data only; compat and popups clear block them always; popups alone loads them.
     */
    public boolean isNoImagesOnMobileData() { return isCompat(); }
    /** False only while images are blocked always. */
    public boolean isImageLoadEnabled() { return isCompat() || isPopups(); }

    public void setNotificationsBlocked(boolean yes) { setFlag(1 << 14, yes); }
    public void setDownloads(boolean yes) { setFlag(1 << 0, yes); }
    public void setCompat(boolean yes) { setFlag(1 << 5, yes); }

    // ---- the settings screens' rows (PageSettingsFragment, PrivacySettingsFragment) ----
    // The bits are the ones SettingsApplier and PageSettingsClient apply: 1 JavaScript, 2 location,
    // 3 saved passwords (up to API 18), 4/5 image loading, 6 and 7 the DNT header, 12 web page
    // debugging, 14 no third-party cookies, 17 the Sec-GPC header, 20 a blank X-Requested-With.

    /** Image loading: 0 always, 1 not on mobile data, 2 never (see isNoImagesOnMobileData). */
    public int getImageLoadMode() { return isCompat() ? 1 : isPopups() ? 0 : 2; }
    /**
     * Index 0 sets popups only, 1 sets compat only, and any other index clears both. So
     * getImageLoadMode reads 0, 1 and 2 back, and an index such as 3 also reads back as 2.
     */
    public void setImageLoadMode(int index) { setCompat(index == 1); setPopups(index == 0); }
    public boolean isWebDebuggingEnabled() { return isImmersive(); }
    public void setWebDebuggingEnabled(boolean yes) { setImmersive(yes); }
    public boolean isFormSaving() { return isFormData(); }
    public void setFormSaving(boolean yes) { setFormData(yes); }
    public boolean isJavaScriptEnabled() { return isJavaScript(); }
    public void setJavaScriptEnabled(boolean yes) { setJavaScript(yes); }
    public boolean isZoomForced() { return isZoomControls(); }
    public void setZoomForced(boolean yes) { setZoomControls(yes); }
    public boolean isTextReflow() { return isReflow(); }
    public void setTextReflow(boolean yes) { setReflow(yes); }
    /**
     * Inverts the argument because a set images bit means images load.
     * SettingsApplier.imagesBlocked is likewise !isImages.
     */
    public void setImagesBlocked(boolean yes) { setImages(!yes); }
    public boolean isLocationAllowed() { return isLocation(); }
    public void setLocationAllowed(boolean yes) { setLocation(yes); }
    public boolean isThirdPartyCookiesBlocked() { return isNotificationsBlocked(); }
    public void setThirdPartyCookiesBlocked(boolean yes) { setNotificationsBlocked(yes); }
    public boolean isSavePasswordsEnabled() { return isPlugins(); }
    public void setSavePasswordsEnabled(boolean yes) { setPlugins(yes); }
    public boolean isDoNotTrackEnabled() { return isCookies(); }
    public void setDoNotTrackEnabled(boolean yes) { setCookies(yes); }
    public boolean isGlobalPrivacyControlEnabled() { return isNightTheme(); }
    public void setGlobalPrivacyControlEnabled(boolean yes) { setNightTheme(yes); }
    public boolean isRequestedWithHeaderHidden() { return isSystemNetwork(); }
    public void setRequestedWithHeaderHidden(boolean yes) { setSystemNetwork(yes); }
}

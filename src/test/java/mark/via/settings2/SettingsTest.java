/*
 * Tests that drive the browser's settings screens through the UI and check that each choice is
 * stored in AppConfig and then reaches a newly loaded page's WebSettings, the window or the
 * toolbar. Each test launches a Shell with start() and opens the browser menu with menu(). It
 * walks the screens with tap(), which finds the shown fragment by its class's simple name used as
 * the tag, and pops them again with back(). loadPage() then loads a second URL so the asserted
 * values are the ones a fresh page gets. AppDriver.idle() follows every UI action so posted work
 * and fragment transactions finish before anything is asserted.
 */
package mark.via.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.CheckableItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.zip.ZipFile;

import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.backup2.AppConfig;
import mark.via.backup2.SettingsApplier;
import mark.via.backup2.WebFlags;
import mark.via.base.FileLogTree;
import mark.via.browser.BrowserFragment;
import mark.via.error.PluginActivity;
import mark.via.gip.R;
import mark.via.util.FileSizeUtil;
import mark.via.util.FileUtils;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Installs the WebView before launching, then opens the app with a VIEW intent for a URL so
     * the browser comes up showing a page; get() yields the launched Shell.
     */
    private static Shell start() {
        AppDriver.installWebView();
        return AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/s"))).get();
    }

    /**
     * Accepts either the list itself or a view that contains one. Measuring at exactly 480 px wide
     * and at most 4000 px high, then laying out at the measured height, makes the list bind view
     * holders. Without this pass findViewHolderForAdapterPosition finds nothing. A position that
     * does not fit in that height also gives null, and the caller's itemView access then fails.
     */
    private static RecyclerView.ViewHolder row(View root, int position) {
        RecyclerView list = root instanceof RecyclerView ? (RecyclerView) root : findList(root);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView found, or null when
     * the tree has none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The browser menu's item at the position (first page), tapped or held. */
    private static void menu(Shell shell, int position, boolean hold) {
        // The menu opens from the browser_menu button and its items are rows of the list under
        // R.id.de. Positions count from 0, so menu(shell, 9, false) taps the tenth item.
        shell.findViewById(R.id.browser_menu).performClick();
        AppDriver.idle();
        View item = row(shell.findViewById(R.id.de), position).itemView;
        // hold selects a long press instead of a tap; the night-mode test uses it on item 0.
        if (hold) {
            item.performLongClick();
        } else {
            item.performClick();
        }
        AppDriver.idle();
    }

    /** Taps a row of the screen shown under the tag and returns the screen. */
    private static Fragment tap(Shell shell, Class<?> screen, int position) {
        // The assertion message is the screen's simple name, so a failure tells which screen was
        // not on top.
        Fragment fragment = shell.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName());
        assertNotNull(screen.getSimpleName(), fragment);
        row(fragment.requireView(), position).itemView.performClick();
        AppDriver.idle();
        return fragment;
    }

    private static void back(Shell shell, int times) {
        for (int i = 0; i < times; i++) {
            // Goes through the OnBackPressedDispatcher rather than the activity directly, and
            // idles after each press so one pop finishes before the next begins.
            shell.getOnBackPressedDispatcher().onBackPressed();
            AppDriver.idle();
        }
    }

    /** Back at the browser, a new page is loaded; its view's settings are returned. */
    private static WebSettings loadPage(Shell shell) {
        // The visibility check confirms that the settings screens were all popped before the page
        // load.
        BrowserFragment browser = AppDriver.browser(shell);
        assertTrue(browser.isVisible());
        browser.loadUrl("https://example.com/next");
        AppDriver.idle();
        // The settings come from the current tab's view after the second URL has loaded, so they
        // show what a page opened after the change receives.
        return browser.getCurrentTab().getCurrentTab().getSettings();
    }

    private static CheckableItemAdapter.ItemViewHolder holder(Fragment screen, int position) {
        // The cast holds for screens whose list uses CheckableItemAdapter, and it exposes
        // subtitleView and checkBox to the assertions.
        return (CheckableItemAdapter.ItemViewHolder) row(screen.requireView(), position);
    }

    private static AlertDialog dialog() {
        // Casts whatever dialog was shown last; a test calls this right after the action that
        // opens the dialog it expects.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Menu item 10 opens the settings menu; General sets the text size, which the next page takes. */
    @Test
    public void generalTextSizeReachesPages() {
        Shell shell = start();
        // Item 9 is the tenth menu item, which opens the settings menu; its row 0 is General.
        menu(shell, 9, false);
        tap(shell, SettingsMenuFragment.class, 0);
        Fragment general = tap(shell, GeneralSettingsFragment.class, 1);
        // The fifth choice is stored as level 5 and shown as "Smallest (70%)". After the two
        // screens are popped, the next page's text zoom is 70.
        shadowOf(dialog()).clickOnItem(4);
        AppDriver.idle();
        assertEquals(5, AppConfig.getInstance(shell).getTextZoomLevel());
        assertEquals("Smallest (70%)", holder(general, 1).subtitleView.getText().toString());
        // Pops General and then the settings menu, so that loadPage finds the browser visible.
        back(shell, 2);
        assertEquals(70, loadPage(shell).getTextZoom());
    }

    /** A new language is stored and the screen is built again in it. */
    @Test
    public void languageChoiceRebuildsTheActivity() {
        Shell shell = start();
        menu(shell, 9, false);
        tap(shell, SettingsMenuFragment.class, 0);
        tap(shell, GeneralSettingsFragment.class, 0);
        // Item 0 is the system-default entry, so clickOnItem(2) picks the second listed language,
        // which the line's note gives as ru.
        assertEquals("System default", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(2); // en, ru, uk after the system's
        AppDriver.idle();
        assertEquals("ru", AppConfig.getInstance(shell).getLanguage());
        // A second launch checks that a newly created activity takes the stored language both in
        // its configuration locale and in the translated address-bar hint.
        Shell again = start();
        assertEquals("ru", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Введите запрос или адрес", ((TextView) again.findViewById(R.id.browser_address)).getHint().toString());
    }

    /** Location off reaches the pages; turned on again, a refused permission turns it off again. */
    @Test
    public void privacyLocationFollowsThePermission() {
        Shell shell = start();
        AppConfig config = AppConfig.getInstance(shell);
        // Location starts allowed, so the first tap on privacy row 0 turns it off.
        assertTrue(config.getWebFlags().isLocationAllowed());
        menu(shell, 9, false);
        tap(shell, SettingsMenuFragment.class, 2);
        Fragment privacy = tap(shell, PrivacySettingsFragment.class, 0);
        assertFalse(config.getWebFlags().isLocationAllowed());

        // Turning location on again asks for ACCESS_FINE_LOCATION. The test answers that request
        // itself with PERMISSION_DENIED, which turns the flag off again and unchecks the row.
        tap(shell, PrivacySettingsFragment.class, 0);
        assertTrue(config.getWebFlags().isLocationAllowed());
        ShadowActivity.PermissionsRequest request = shadowOf(shell).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shell.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppDriver.idle();
        assertFalse(config.getWebFlags().isLocationAllowed());
        assertFalse(holder(privacy, 0).checkBox.isChecked());

        back(shell, 2);
        // The cast to RoboWebSettings is needed because the geolocation state is read through the
        // Robolectric fake's getter.
        assertFalse(((RoboWebSettings) loadPage(shell)).getGeolocationEnabled());
    }

    /** Advanced: JavaScript off and images never loaded reach the next page; reflow shows its note. */
    @Test
    public void advancedRowsReachPages() {
        Shell shell = start();
        menu(shell, 9, false);
        tap(shell, SettingsMenuFragment.class, 3);
        // Rows are addressed by position: 4 JavaScript, 6 reflow, 0 images, 2 full screen, 3 save
        // form data, 5 zoom.
        tap(shell, PageSettingsFragment.class, 4); // JavaScript
        tap(shell, PageSettingsFragment.class, 6); // text reflow: on by default, so off and on
        // The first reflow tap turns it off and shows no dialog; only turning it on shows the
        // R.string.o0 note, which is dismissed before the next tap.
        assertNull(ShadowDialog.getLatestDialog());
        tap(shell, PageSettingsFragment.class, 6);
        assertEquals(shell.getString(R.string.o0), shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();
        tap(shell, PageSettingsFragment.class, 0); // images
        // Choice 2 sets image load mode 2, which the page asserts below show as network images
        // blocked.
        shadowOf(dialog()).clickOnItem(2);
        AppDriver.idle();
        tap(shell, PageSettingsFragment.class, 2); // full screen
        tap(shell, PageSettingsFragment.class, 3); // save form data
        tap(shell, PageSettingsFragment.class, 5); // zoom
        WebFlags flags = AppConfig.getInstance(shell).getWebFlags();
        assertTrue(flags.isTextReflow() && !flags.isJavaScriptEnabled() && flags.getImageLoadMode() == 2);

        back(shell, 2);
        View decor = shell.getWindow().getDecorView();
        // The full-screen row, turned on here, hides the status bars once the browser is shown
        // again.
        assertFalse(ViewCompat.getRootWindowInsets(decor).isVisible(WindowInsetsCompat.Type.statusBars()));
        WebSettings settings = loadPage(shell);
        assertFalse(settings.getJavaScriptEnabled());
        assertTrue(settings.getBlockNetworkImage());
        // Form data and zoom as turned; reflow on.
        assertEquals(flags.isFormSaving(), settings.getSaveFormData());
        assertEquals(flags.isZoomForced(), settings.getBuiltInZoomControls());
        // Reflow turned back on gives the TEXT_AUTOSIZING layout algorithm.
        assertEquals(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING, settings.getLayoutAlgorithm());
    }

    /** About shows the version and its links; the log report zips the logs with info.txt and shares them, twice. */
    @Test
    public void aboutLinksAndLogReport() throws Exception {
        Shell shell = start();
        Application app = RuntimeEnvironment.getApplication();
        File logs = new File(shell.getFilesDir(), "logs");
        // Replaces every planted tree with one that writes into files/logs. The two prewritten
        // files use the same log-%g.txt pattern so the report finds them as the newest and an
        // older log.
        Timber.uprootAll();
        Timber.plant(FileLogTree.Builder.create().setDirectory(logs.getPath()).setPattern("log-%g.txt").build());
        FileUtils.writeString(new File(logs, "log-0.txt"), "line one\nline two\n");
        FileUtils.writeString(new File(logs, "log-1.txt"), "older line\n");
        menu(shell, 9, false);
        // Settings menu row 5 opens About. Row 6 starts an activity for the terms URL, and row 8
        // opens a licences list of 8 entries, which one back press closes.
        tap(shell, SettingsMenuFragment.class, 5);
        Fragment about = shell.getSupportFragmentManager().findFragmentByTag("AboutFragment");
        assertEquals("4.4.1", ((TextView) about.requireView().findViewById(R.id.fo)).getText().toString());
        tap(shell, AboutFragment.class, 6); // user agreement
        assertEquals(AppConfig.getServer().getTermsUrl(), shadowOf(app).getNextStartedActivity().getDataString());
        tap(shell, AboutFragment.class, 8); // licences
        Fragment licences = shell.getSupportFragmentManager().findFragmentByTag("LicensesFragment");
        assertEquals(8, findList(licences.requireView()).getAdapter().getItemCount());
        back(shell, 1);

        // Tapping the version view shows a toast with the version and a build number appended.
        about.requireView().findViewById(R.id.fo).performClick();
        assertEquals("4.4.1 (20220826)", ShadowToast.getTextOfLatestToast());
        // The cf view opens the log report screen, whose R.id.f8 text holds the log contents.
        about.requireView().findViewById(R.id.cf).performClick();
        AppDriver.idle();
        Fragment report = shell.getSupportFragmentManager().findFragmentByTag("LogReportFragment");
        String shown = ((TextView) report.requireView().findViewById(R.id.f8)).getText().toString();
        // The first file is shorter than the screen: the next one follows without a scroll.
        assertTrue(shown.contains("line two") && shown.contains("older line"));
        for (int i = 0; i < 2; i++) {
            // Clicks the view with id 1 twice. Each click must start a fresh ACTION_SEND whose
            // stream URI, under the mark.via.gp.provider authority, names a zip in the logs folder
            // holding info.txt and log-0.txt.
            report.requireView().findViewById(1).performClick();
            AppDriver.idle();
            Intent send = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("mark.via.gp.provider", stream.getAuthority());
            // The zip is looked up by the URI's last path segment inside the logs directory, which
            // assumes the report writes it there.
            File zip = new File(logs, stream.getLastPathSegment());
            try (ZipFile file = new ZipFile(zip)) {
                assertNotNull(file.getEntry("info.txt"));
                assertNotNull(file.getEntry("log-0.txt"));
            }
        }
    }

    /** Options: the plugins screen opens; a button's chosen action runs on a long press in the browser. */
    @Test
    public void optionsButtonActionRunsInBrowser() {
        Shell shell = start();
        menu(shell, 9, false);
        tap(shell, SettingsMenuFragment.class, 0);
        // General row 2 opens Options, and Options row 2 starts PluginActivity, checked through
        // the application's next started activity.
        tap(shell, GeneralSettingsFragment.class, 2);
        tap(shell, OptionsFragment.class, 2);
        assertEquals(PluginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        Fragment options = shell.getSupportFragmentManager().findFragmentByTag("OptionsFragment");
        // The R.id.ee view inside Options row 3 opens the action chooser. Choice 2, which the note
        // names as new tab, is stored as third-button action 2.
        row(options.requireView(), 3).itemView.findViewById(R.id.ee).performClick();
        shadowOf(dialog()).clickOnItem(2); // new tab
        AppDriver.idle();
        assertEquals(2, AppConfig.getInstance(shell).getThirdButtonAction());

        // Pops Options, General and the settings menu. A long press on browser_home then runs the
        // stored action and opens a second tab.
        back(shell, 3);
        BrowserFragment browser = AppDriver.browser(shell);
        assertTrue(shell.findViewById(R.id.browser_home).performLongClick());
        AppDriver.idle();
        assertEquals(2, browser.getTabs().size());
    }

    /** A long press runs its action only while its switch is on; a swipe of the bar runs the swipe action. */
    @Test
    public void toolbarGesturesFollowTheirSwitches() {
        Shell shell = start();
        AppConfig config = AppConfig.getInstance(shell);
        BrowserFragment browser = AppDriver.browser(shell);
        // Action 2 is given both to the first button's long press and to the swipe. The primary
        // toolbar option is off, so the long press on browser_back goes unhandled: it returns
        // false and no tab is added.
        config.setFirstButtonAction(2);
        config.setDragAction(2);
        config.setToolbarPrimaryOption(false);
        assertFalse(shell.findViewById(R.id.browser_back).performLongClick());
        AppDriver.idle();
        assertEquals(1, browser.getTabs().size());

        View bar = shell.findViewById(R.id.browser_bar);
        // The bar gets an explicit 480 by 96 layout so the touch coordinates fall inside it.
        bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 480, 96);
        long t = SystemClock.uptimeMillis();
        // A down at x 20, a move and an up at x 300 within 40 ms make a 280 px horizontal swipe
        // along the bar. It runs drag action 2 and raises the tab count from 1 to 2.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 40, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 40, 0));
        AppDriver.idle();
        assertEquals(2, browser.getTabs().size());
    }

    /** Night-mode settings (held menu item 1): the dimming and dark pages reach the browser. */
    @Test
    public void nightModeDimmingAndDarkPages() {
        // Night mode is set before launch, so the first page already gets FORCE_DARK_ON.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setNightMode(true);
        Shell shell = start();
        assertEquals(WebSettings.FORCE_DARK_ON, loadPage(shell).getForceDark());
        menu(shell, 0, true);
        tap(shell, ThemeAlphaFragment.class, 0);
        // The dimming row opens a dialog whose SeekBar is found by searching its decor view.
        SeekBar seek = findSeekBar(dialog().getWindow().getDecorView());
        seek.setProgress(100);
        // setProgress from code does not end a touch, so the listener is read from the SeekBar's
        // private field and onStopTrackingTouch is called by hand. This stores the value as a
        // finger lift would.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(seek, "mOnSeekBarChangeListener");
        listener.onStopTrackingTouch(seek);
        dialog().dismiss();
        // The second row turns dark web pages off. After one back press the web container's
        // foreground shows alpha 100 and the next page gets FORCE_DARK_OFF.
        tap(shell, ThemeAlphaFragment.class, 1); // dark web pages off
        assertEquals(100, AppConfig.getInstance(shell).getThemeAlpha());

        back(shell, 1);
        FrameLayout web = shell.findViewById(R.id.browser_web);
        assertEquals(100, ((ColorDrawable) web.getForeground()).getAlpha());
        assertEquals(WebSettings.FORCE_DARK_OFF, loadPage(shell).getForceDark());
    }

    /**
     * Depth-first search like findList, returning the first SeekBar in child order or null.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The image row's three choices are the applier's three image modes. */
    @Test
    public void imageChoicesAreTheApplierModes() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.getInstance(app);
        // Runs without UI. Each mode 0 to 2 is stored, applied through SettingsApplier, and must
        // survive the apply unchanged.
        for (int index = 0; index < 3; index++) {
            WebFlags flags = config.getWebFlags();
            flags.setImageLoadMode(index);
            config.setWebFlags(flags);
            SettingsApplier.applySettings(app);
            assertEquals(index, config.getWebFlags().getImageLoadMode());
            // Mode 2 always blocks network images, and mode 1 blocks them only when FileSizeUtil
            // reports network type 2. For example, index 1 on network type 2 is expected to block,
            // and index 0 never does.
            assertEquals(index == 2 || (index == 1 && FileSizeUtil.getNetworkType(app) == 2), SettingsApplier.networkImagesBlocked);
        }
    }
}

package mark.via.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.resources.Navigator;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.browser.BrowserFragment;
import mark.via.gip.R;
import mark.via.home.HomeFragment;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static Shell start() {
        AppDriver.installWebView();
        return AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /** Opens a screen the way its caller does: from the browser. */
    private static Fragment open(Shell shell, Class<? extends Fragment> screen) {
        Navigator.open(AppDriver.browser(shell), screen);
        AppDriver.idle();
        return shell.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName());
    }

    private static Fragment top(Shell shell, Class<? extends Fragment> screen) {
        return shell.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName());
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickRow(Fragment screen, int position) {
        RecyclerView list = find(screen.requireView(), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppDriver.idle();
    }

    private static void clickAction(Fragment screen, String description) {
        ArrayList<View> views = new ArrayList<>();
        screen.requireView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        AppDriver.idle();
    }

    private static void back(Shell shell) {
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
    }

    private static String loadedAgent(Shell shell, String url) {
        BrowserFragment browser = AppDriver.browser(shell);
        browser.loadUrl(url);
        AppDriver.idle();
        return browser.getCurrentTab().getCurrentTab().getSettings().getUserAgentString();
    }

    /** D7: a site added in the list gets its own settings; each toggle toggles, and the site's pages use them. */
    @Test
    public void siteSettingsAreSavedListedAndApplied() {
        Shell shell = start();
        Fragment list = open(shell, DomainListFragment.class);
        clickAction(list, "Add");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("https://site.example/page");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        Fragment site = top(shell, SiteSettingsFragment.class);
        clickRow(site, 0);
        clickRow(site, 2);
        clickRow(site, 3);
        back(shell);
        assertEquals(1, find(list.requireView(), RecyclerView.class).getAdapter().getItemCount());
        back(shell);

        String agent = loadedAgent(shell, "https://site.example/");
        assertTrue(agent, agent.contains("(X11; Linux x86_64)"));
        assertTrue(AppDriver.browser(shell).getCurrentTab().getCurrentTab().getSettings().getBlockNetworkImage());
        assertFalse(loadedAgent(shell, "https://other.example/").contains("X11"));
    }

    /** D8: an agent added in the list and picked there is the one the pages get. */
    @Test
    public void chosenUserAgentIsUsedByPages() {
        Shell shell = start();
        Fragment list = open(shell, UserAgentFragment.class);
        assertEquals(4, find(list.requireView(), RecyclerView.class).getAdapter().getItemCount());
        clickAction(list, "Add");
        Fragment edit = top(shell, UserAgentEditFragment.class);
        ((EditText) edit.requireView().findViewById(R.id.title_input)).setText("Robot");
        ((EditText) edit.requireView().findViewById(R.id.content_input)).setText("RobotAgent/1.0");
        clickAction(edit, "Save");

        clickRow(list, 4);
        back(shell);
        assertEquals("RobotAgent/1.0", loadedAgent(shell, "https://example.com/"));
    }
}

/*
 * Test helper that works the app's fragments under Robolectric: it launches the shell activity,
 * opens pages through the navigator, finds and lays out their RecyclerView, reads row text, taps
 * title-bar actions, and operates the newest AlertDialog and the clipboard. Every helper that
 * clicks something calls AppDriver.idle() afterwards, so queued main-thread work is done before
 * the test checks the result. The dialog helpers (pick, input, press, choose) always act on the
 * most recently shown AlertDialog. A caller must therefore open that dialog first, with a long
 * press or a title-bar action.
 */
package mark.via;

import static org.junit.Assert.assertNotNull;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.resources.Navigator;

/**
 * Drives the list pages the way a user does: rows, title-bar actions, dialogs, popup menus.
 */
public final class Screens {
    private Screens() {
    }

    public static Shell launch() {
        // The WebView is installed before launch because, without it, start-up shows the error
        // fragment instead of the browser (see StartTest.noWebViewShowsErrorScreen).
        AppDriver.installWebView();
        return AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * Opens a page over the browser as its callers do.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(Shell shell, Class<T> page) {
        Navigator.open(AppDriver.browser(shell), page);
        AppDriver.idle();
        // The unchecked cast relies on shown finding the fragment by the page class's simple name.
        // If the page was not added under that tag, this returns null.
        return (T) shown(shell, page);
    }

    public static Fragment shown(Shell shell, Class<?> page) {
        // Pages are looked up by the tag equal to their class's simple name, so this works only
        // for fragments added under that tag.
        return shell.getSupportFragmentManager().findFragmentByTag(page.getSimpleName());
    }

    public static <T extends View> T find(View root, Class<T> type) {
        // This is a depth-first, pre-order search: the root is tested first, then each child
        // subtree in index order. The first match wins, and null means no view of that type exists
        // under root.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static RecyclerView list(Fragment page) {
        RecyclerView list = find(page.requireView(), RecyclerView.class);
        // The list is measured at exactly 480 px wide and at most 4000 px high, then laid out.
        // This makes the RecyclerView bind view holders for the rows that fit; rows past that
        // height get no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    public static View row(Fragment page, int position) {
        // The position must be a row bound by the layout in list. Otherwise
        // findViewHolderForAdapterPosition returns null and this line throws NullPointerException.
        return list(page).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The texts of a row's text views, joined by " | ".
     */
    public static String text(View row) {
        StringBuilder text = new StringBuilder();
        collect(row, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Only TextViews that are themselves VISIBLE and non-empty count; an ancestor's visibility
        // is not checked. For example, title "Ad blocking" and summary "Off: ads are shown" give
        // "Ad blocking | Off: ads are shown".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            // The separator is written only before the second and later texts, never at the start.
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * Taps the title-bar action with this title (its text, or its icon's description).
     */
    public static void action(Fragment page, String title) {
        ArrayList<View> found = new ArrayList<>();
        // A view matches on its text or its content description, and the first match is clicked.
        // If nothing matches, get(0) throws IndexOutOfBoundsException.
        page.requireView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        AppDriver.idle();
    }

    /**
     * Long-presses the row and picks the popup menu's item.
     */
    public static void menu(View anchor, String item) {
        // The long click must open the popup as an AlertDialog, because pick reads the latest one.
        anchor.performLongClick();
        pick(item);
    }

    /**
     * Picks an item of the popup menu on screen.
     */
    public static void pick(String item) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by the String.valueOf of each adapter item, so the label must
            // match exactly. With no match, the loop ends and the AssertionError below fails the
            // test.
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    public static AlertDialog dialog() {
        // Fails the test at once when no AlertDialog has been shown, instead of failing later with
        // a null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    public static EditText input() {
        return find(dialog().getWindow().getDecorView(), EditText.class);
    }

    public static void press(int button) {
        dialog().getButton(button).performClick();
        AppDriver.idle();
    }

    public static void choose(int item) {
        // The click is sent with no item view, and with position and id both set to the index.
        dialog().getListView().performItemClick(null, item, item);
        AppDriver.idle();
    }

    public static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first clip item. If nothing was copied, getPrimaryClip returns
        // null and this throws.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}

/*
 * Works the custom rules page as a user would: the add dialog, editing a row, the row popup's Copy
 * and Delete, and the undo bar. After each step it compares custom.txt with the expected lines and
 * asks the ad blocker about URLs. This shows that the file, the list and the live rules agree.
 */
package mark.via.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.adblock.AdBlocker;
import mark.via.AppDriver;
import mark.via.Screens;
import mark.via.Shell;
import mark.via.util.FileUtils;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class CustomFilterTest {

    private static List<String> saved(Shell shell) {
        // The saved rules are the lines of custom.txt in the app's filter directory.
        return FileUtils.readLines(FileUtils.getFilterFile(shell, "custom.txt"));
    }

    private static void undo(Shell shell) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window rather than the page, because the undo bar is not inside the
        // fragment's view.
        shell.getWindow().getDecorView().findViewsWithText(found, "Undo", View.FIND_VIEWS_WITH_TEXT);
        // The bar is the last view added to the screen.
        found.get(found.size() - 1).performClick();
        AppDriver.idle();
    }

    /** Rules are added several at a time, edited, deleted with undo and copied; custom.txt holds them and they apply. */
    @Test
    public void addEditDeleteUndoCopy() {
        Shell shell = Screens.launch();
        AdBlocker adBlocker = AppHolder.getAdBlocker();
        String page = "https://site.org/";
        CustomFilterFragment rules = Screens.open(shell, CustomFilterFragment.class);

        Screens.action(rules, "Add");
        // The blank line between the two rules is dropped: exactly two rules are saved, in input
        // order.
        Screens.input().setText("||ads.example^\n\n||track.example^");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("||ads.example^", "||track.example^"), saved(shell));
        // Row 1 holds the second rule, and the row view itself is the TextView.
        assertEquals("||track.example^", ((TextView) Screens.row(rules, 1)).getText().toString());
        // The new rule blocks immediately after saving, with no reload.
        assertTrue(adBlocker.shouldBlockUrl("https://track.example/t.gif", page));

        Screens.row(rules, 1).performClick();
        Screens.input().setText("||pixel.example^");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("||ads.example^", "||pixel.example^"), saved(shell));
        // The edit replaces the rule, so track.example is no longer blocked while pixel.example
        // is.
        assertFalse(adBlocker.shouldBlockUrl("https://track.example/t.gif", page));
        assertTrue(adBlocker.shouldBlockUrl("https://pixel.example/p.gif", page));

        Screens.menu(Screens.row(rules, 0), "Copy");
        assertEquals("||ads.example^", Screens.clipboard());
        Screens.menu(Screens.row(rules, 0), "Delete");
        assertEquals(List.of("||pixel.example^"), saved(shell));
        assertFalse(adBlocker.shouldBlockUrl("https://ads.example/a.js", page));
        undo(shell);
        // Undo puts the deleted rule back at row 0 and makes it block again.
        assertEquals("||ads.example^", ((TextView) Screens.row(rules, 0)).getText().toString());
        assertTrue(adBlocker.shouldBlockUrl("https://ads.example/a.js", page));
    }
}

/*
 * Serves a filter list from a local HTTP server and works the subscription page end to end. It
 * adds a built-in entry and a custom URL through the Add dialog, then toggles, long-presses,
 * updates, views the rules, edits, copies and deletes. Along the way it checks the row summaries,
 * the file on disk and what the blocker blocks. The server is stopped in finally, even when an
 * assertion fails.
 */
package mark.via.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import app.adblock.AdBlocker;
import app.adblock.rule.FilterRule;
import mark.via.AppDriver;
import mark.via.Screens;
import mark.via.Shell;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionListTest {

    private static HttpServer serve(String path, String body) throws IOException {
        // Binding port 0 on loopback picks a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count, so the whole
            // body is sent.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static void waitForUpdate(SubscriptionListFragment page, int row, String summary) {
        // The download finishes off the main thread, so this idles up to 50 times until the
        // summary appears. If it never appears, the loop just ends and later assertions fail. The
        // final idle runs work posted by the last update.
        for (int i = 0; i < 50 && !Screens.text(Screens.row(page, row)).contains(summary); i++) {
            AppDriver.idle();
        }
        AppDriver.idle();
    }

    /** A long press as a finger makes it: down, held past the long-press timeout, up. */
    private static void longPress(View row) {
        long down = SystemClock.uptimeMillis();
        // Real touch events are used instead of performLongClick, so the row also sees the
        // ACTION_UP that follows a long press. The test checks that this does not toggle it.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advances the main looper past the long-press timeout plus 100 ms, so the long-press
        // callback fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        AppDriver.idle();
    }

    /** A built-in and a custom list are added, downloaded from their URL, toggled, viewed, their URL edited and copied, deleted. */
    @Test
    public void addDownloadToggleViewEditDelete() throws IOException {
        // The body has a header line, a title line, one network rule and one hiding rule. That
        // gives 2 rules once downloaded and 4 lines in the rules view.
        HttpServer server = serve("/list.txt", "[Adblock Plus 2.0]\n! Title: Local ads\n||ads.example^\nexample.org##.promo\n");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.txt";
        try {
            Shell shell = Screens.launch();
            AdBlocker adBlocker = AppHolder.getAdBlocker();
            adBlocker.save();
            SubscriptionListFragment page = Screens.open(shell, SubscriptionListFragment.class);

            Screens.action(page, "Add");
            // The Add dialog offers 3 choices. Choice 0 adds the first built-in list here, and
            // choice 1 below asks for a URL.
            assertEquals(3, Screens.dialog().getListView().getCount());
            Screens.choose(0);
            // Clicking the new built-in row unchecks it, so only the custom list is enabled during
            // the download.
            Screens.row(page, 0).performClick();
            assertFalse(((CheckBox) Screens.row(page, 0).findViewById(mark.via.gip.R.id.checkbox)).isChecked());
            longPress(Screens.row(page, 0));
            Screens.pick("Copy address");
            assertFalse("a long press leaves the row as it was", ((CheckBox) Screens.row(page, 0).findViewById(mark.via.gip.R.id.checkbox)).isChecked());
            Screens.action(page, "Add");
            Screens.choose(1);
            Screens.input().setText(url);
            Screens.press(AlertDialog.BUTTON_POSITIVE);
            // Before any download, the summary shows the URL without its scheme and reports 0
            // rules.
            assertEquals("127.0.0.1:" + server.getAddress().getPort() + "/list.txt | 0 rules, not downloaded", Screens.text(Screens.row(page, 1)));

            Screens.action(page, "Update");
            waitForUpdate(page, 1, "2 rules");
            // After the download, the "! Title:" line replaces the address as the row's title.
            assertTrue(Screens.text(Screens.row(page, 1)).startsWith("Local ads | 2 rules, "));
            assertTrue(adBlocker.shouldBlockUrl("https://ads.example/a.js", "https://site.org/"));
            assertEquals("EasyList", adBlocker.getSubscriptions().get(0).getTitle());
            // The built-in list is still disabled from the click above, so the block seen above
            // comes from the downloaded list.
            assertFalse(adBlocker.getSubscriptions().get(0).isEnabled());

            Screens.menu(Screens.row(page, 1), "View rules");
            PathListFragment rules = (PathListFragment) Screens.shown(shell, PathListFragment.class);
            // The rules view lists every line of the downloaded file, header and title included,
            // so it shows 4 lines.
            assertEquals(4, Screens.list(rules).getAdapter().getItemCount());
            shell.onBackPressed();
            AppDriver.idle();

            Screens.menu(Screens.row(page, 1), "Edit");
            Screens.input().setText(url + "?v=2");
            Screens.press(AlertDialog.BUTTON_POSITIVE);
            Screens.menu(Screens.row(page, 1), "Copy address");
            assertEquals(url + "?v=2", Screens.clipboard());

            // The downloaded list is stored as a file; deleting the subscription must remove it.
            File file = new File(adBlocker.getSubscriptions().get(1).getPath());
            assertTrue(file.exists());
            Screens.menu(Screens.row(page, 1), "Delete");
            Screens.press(AlertDialog.BUTTON_POSITIVE);
            assertFalse(file.exists());
            // Leaving the page hands the deletion to the blocker. Only the built-in entry is left,
            // and the downloaded rule stops blocking.
            shell.onBackPressed();
            AppDriver.idle();
            List<FilterRule> left = adBlocker.getSubscriptions();
            assertEquals(1, left.size());
            assertEquals("EasyList", left.get(0).getTitle());
            assertFalse(adBlocker.shouldBlockUrl("https://ads.example/a.js", "https://site.org/"));
        } finally {
            server.stop(0);
        }
    }
}

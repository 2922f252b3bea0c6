/*
 * Robolectric tests for find-in-page and the page-info sheet. open() swaps the current web view's
 * private provider for a dynamic proxy. The proxy forwards every call to the real provider,
 * records each find or clearMatches call with its first argument into the caller's list, and
 * answers getCertificate with the given certificate. Find tests fire the view's stored find
 * listener by hand in place of engine results, then compare the count text and the recorded call
 * order. Page-info tests click through copy, share and certificate and check the clipboard, the
 * chooser intent and the dialog message.
 */
package mark.via.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.browser.tab.TabWebView;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.gip.R;
import mark.via.homepage.HomepageGenerator;

@RunWith(RobolectricTestRunner.class)
public class FindInfoTest {

    /**
     * Opens the URL in the browser and lets the test see the page's find calls and give it a
     * certificate (the host's WebView renders nothing).
     */
    private static Shell open(String url, SslCertificate certificate, List<String> calls) {
        AppDriver.installWebView();
        Shell shell = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
        TabWebView view = AppDriver.browser(shell).getCurrentTab().getCurrentTab();
        // The real provider is read before the swap, so the proxy can delegate to it.
        Object real = ReflectionHelpers.getField(view, "mProvider");
        ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewProvider.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("find") || name.equals("clearMatches")) {
                        // For example, findNext(true) is recorded as "findNext true"; a call with
                        // no arguments is recorded by its name alone.
                        calls.add(name + (args == null ? "" : " " + args[0]));
                    }
                    // Every method, the recorded ones included, goes on to the real provider
                    // except getCertificate, which is answered here and gives null when no
                    // certificate was passed.
                    return name.equals("getCertificate") ? certificate : method.invoke(real, args);
                }));
        return shell;
    }

    private static void back(Shell shell) {
        // Sends both key events, as a real press would, then idles so the close can run.
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
    }

    /** Typing searches the page, the count shows "n/m", next/previous move, back closes and clears. */
    @Test
    public void findInPageCountsMovesAndClearsOnClose() {
        List<String> calls = new ArrayList<>();
        Shell shell = open("https://example.com/find", null, calls);
        TabWebView view = AppDriver.browser(shell).getCurrentTab().getCurrentTab();
        AppDriver.browser(shell).onMenuItem(14, false);
        AppDriver.idle();

        ((EditText) shell.findViewById(R.id.input)).setText("cat");
        // Reads the listener the app registered on the view; calling it stands in for the engine's
        // result.
        WebView.FindListener pageListener = ReflectionHelpers.getField(view, "mFindListener");
        // The active match index is zero-based, so match 1 of 4 reads "2/4".
        pageListener.onFindResultReceived(1, 4, true);
        assertEquals("2/4", ((TextView) shell.findViewById(R.id.count)).getText().toString());
        shell.findViewById(R.id.next).performClick();
        shell.findViewById(R.id.previous).performClick();
        back(shell);

        assertNull(shell.findViewById(R.id.input));
        // The exact order: typing runs one findAllAsync, next and previous pass true and false to
        // findNext, and closing clears the matches.
        assertEquals(List.of("findAllAsync cat", "findNext true", "findNext false", "clearMatches"), calls);
    }

    /** The query comes back when the bar reopens; a count still being made, or for no text, is not shown. */
    @Test
    public void findQueryKeptAndCountRules() {
        List<String> calls = new ArrayList<>();
        Shell shell = open("https://example.com/again", null, calls);
        TabWebView view = AppDriver.browser(shell).getCurrentTab().getCurrentTab();
        AppDriver.browser(shell).showFind();
        AppDriver.idle();
        EditText input = shell.findViewById(R.id.input);
        input.setText("dog");
        // Closes the bar while it still holds a query.
        back(shell);

        AppDriver.browser(shell).showFind();
        AppDriver.idle();
        input = shell.findViewById(R.id.input);
        assertEquals("dog", input.getText().toString());
        // Reopening searches the kept query again, so that search must be the newest recorded
        // call.
        assertEquals("findAllAsync dog", calls.get(calls.size() - 1));
        WebView.FindListener pageListener = ReflectionHelpers.getField(view, "mFindListener");
        TextView count = shell.findViewById(R.id.count);
        // A finished search with no matches still shows "0/0".
        pageListener.onFindResultReceived(0, 0, true);
        assertEquals("0/0", count.getText().toString());
        // A result that is not done counting is ignored, so the text stays "0/0" even though 9
        // matches were reported.
        pageListener.onFindResultReceived(0, 9, false);
        assertEquals("0/0", count.getText().toString());
        // With an empty query, the count view is hidden even when a result arrives.
        input.setText("");
        pageListener.onFindResultReceived(0, 0, true);
        assertEquals(View.GONE, count.getVisibility());
    }

    /** The page icon opens the page info; copy, share and the certificate each act and close it. */
    @Test
    public void pageInfoCopiesSharesAndShowsCertificate() {
        // The certificate's subject and issuer names are what the dialog text must contain below.
        SslCertificate certificate = new SslCertificate("CN=example.com, O=Example", "CN=Test CA, O=Test",
                "2024-01-01 00:00:00+0000", "2030-01-01 00:00:00+0000");
        Shell shell = open("https://example.com/info", certificate, new ArrayList<>());
        shell.findViewById(R.id.browser_icon).performClick();
        AppDriver.idle();
        assertEquals("https://example.com/info", ((TextView) shell.findViewById(R.id.fn)).getText().toString());
        shell.findViewById(R.id.ff).performClick();
        AppDriver.idle();
        ClipboardManager clipboard = (ClipboardManager) shell.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/info", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After the copy, the fn view is gone because the sheet has closed.
        assertNull(shell.findViewById(R.id.fn));

        shell.findViewById(R.id.browser_icon).performClick();
        AppDriver.idle();
        shell.findViewById(R.id.cj).performClick();
        // Share starts a chooser, and its wrapped intent carries the page URL as EXTRA_TEXT.
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.com/info", send.getStringExtra(Intent.EXTRA_TEXT));

        // Idles so the previous sheet has finished closing before the icon is clicked again.
        AppDriver.idle();
        shell.findViewById(R.id.browser_icon).performClick();
        AppDriver.idle();
        shell.findViewById(R.id.fp).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String details = shadowOf(dialog).getMessage().toString();
        // The message is also passed as the failure text, so a mismatch shows what the dialog
        // said.
        assertTrue(details, details.contains("example.com") && details.contains("Test CA"));
    }

    /** The certificate button is only on secure pages; back closes the page info. */
    @Test
    public void pageInfoOpenOnlyWhenSecure() {
        // A plain http page with no certificate.
        Shell shell = open("http://plain.example/", null, new ArrayList<>());
        shell.findViewById(R.id.browser_icon).performClick();
        AppDriver.idle();
        assertEquals(View.GONE, shell.findViewById(R.id.fp).getVisibility());
        // On an insecure page, ff's text must be the string l5.
        assertEquals(shell.getString(R.string.l5), ((TextView) shell.findViewById(R.id.ff)).getText().toString());
        back(shell);
        assertNull(shell.findViewById(R.id.fk));

        // The generated home page is loaded next, and clicking the icon there must open no page
        // info at all.
        AppDriver.browser(shell).loadUrl(HomepageGenerator.generateHomepage(shell));
        AppDriver.idle();
        shell.findViewById(R.id.browser_icon).performClick();
        AppDriver.idle();
        assertNull(shell.findViewById(R.id.fk));
    }
}

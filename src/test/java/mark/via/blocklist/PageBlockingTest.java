/*
 * Checks ad blocking inside a loaded tab. The test adds a third-party network rule, an exception
 * and an element-hiding rule, then calls the tab's WebViewClient and WebChromeClient directly as
 * the WebView would during a load. Blocked sub-resources get the shared empty response and
 * excepted ones pass, and the page receives an injected CSS URL that the client serves itself. A
 * per-site setting then turns blocking off for one host.
 */
package mark.via.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import app.adblock.AdBlocker;
import app.browser.tab.TabWebView;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.browser.BrowserFragment;
import mark.via.gip.R;
import mark.via.model.ConfigValue;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class PageBlockingTest {

    static WebResourceRequest request(String url, Map<String, String> headers) {
        // A minimal sub-resource GET request: never the main frame, no redirect, no gesture,
        // carrying the given headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies the whole stream before the bytes are decoded as UTF-8.
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** With ad blocking on, a page's blocked request gets the empty answer, an excepted one passes, the page gets its hiding CSS. */
    @Test
    public void pageLoadBlocksRequestsAndHidesElements() throws IOException {
        AppDriver.installWebView();
        Shell shell = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example.com/a"))).get();
        BrowserFragment browser = AppDriver.browser(shell);
        browser.onMenuItem(5, false);
        AdBlocker adBlocker = AppHolder.getAdBlocker();
        // The request comes from a page on news.example.com, so ads.example.net is third-party and
        // this rule applies.
        adBlocker.addCustomFilter("||ads.example.net^$third-party");
        // The @@ prefix makes an exception, so anything under /allowed/ on that host passes
        // despite the rule above.
        adBlocker.addCustomFilter("@@||ads.example.net/allowed/");
        // A hiding rule for example.com, which also covers the news.example.com page.
        adBlocker.addCustomFilter("example.com##.banner");
        AppDriver.idle();

        TabWebView view = browser.getCurrentTab().getCurrentTab();
        // onPageStarted sets the page URL that the client matches the following requests against.
        view.getWebViewClient().onPageStarted(view, "https://news.example.com/a", null);
        Map<String, String> none = Collections.emptyMap();
        // assertSame checks that the blocker's shared EMPTY_RESPONSE instance is returned, not an
        // equal copy.
        assertSame(AdBlocker.EMPTY_RESPONSE, view.getWebViewClient().shouldInterceptRequest(view,
                request("https://ads.example.net/banner.js", none)));
        // null means the client does not intercept, so the WebView loads the request normally.
        assertNull(view.getWebViewClient().shouldInterceptRequest(view,
                request("https://ads.example.net/allowed/lib.js", none)));
        AppDriver.idle();
        // After a block, the address-bar icon gets a tint. The idle lets that posted update run
        // before the check.
        assertNotNull(((ImageView) shell.findViewById(R.id.browser_icon)).getImageTintList());

        view.getWebChromeClient().onProgressChanged(view, 50);
        // At progress 50 the page is sent a script referring to via_inject_blocker.css.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("via_inject_blocker.css"));
        // The client answers that CSS URL itself, on the page's own host.
        WebResourceResponse css = view.getWebViewClient().shouldInterceptRequest(view,
                request("https://news.example.com/via_inject_blocker.css", none));
        assertEquals("text/css", css.getMimeType());
        // The selector from "example.com##.banner" becomes a display: none !important rule.
        assertEquals(".banner{display: none !important}", read(css.getData()));

        // A site whose own settings turn ad blocking off.
        AppHolder.getDataStore().putSiteSetting("quiet.example.com", ConfigValue.parse("{\"enabled\":true,\"adBlock\":0}"));
        view.getWebViewClient().onPageStarted(view, "https://quiet.example.com/", null);
        assertNull(view.getWebViewClient().shouldInterceptRequest(view, request("https://ads.example.net/banner.js", none)));
    }
}

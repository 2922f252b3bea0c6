package mark.via.web.chrome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.browser.tab.TabWebView;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.gip.R;

@RunWith(RobolectricTestRunner.class)
public class WebDialogsTest {

    private Shell shell;
    private TabWebView view;
    /** What the page got back: "confirm", "confirm:text", "proceed", "cancel" (SSL), ... A JS
     * cancel is read from the host's record of the result. */
    private final List<String> answers = new ArrayList<>();

    private void open(String url) {
        AppDriver.installWebView();
        shell = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
        view = AppDriver.browser(shell).getCurrentTab().getCurrentTab();
    }

    private JsPromptResult result() {
        return new JsPromptResult(r -> answers.add("confirm"
                + (((JsPromptResult) r).getStringResult() == null ? "" : ":" + ((JsPromptResult) r).getStringResult())));
    }

    private SslErrorHandler sslHandler() {
        return new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
    }

    private static SslError sslError(String url) {
        return new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url);
    }

    /** Presses a button of the dialog on screen (null when none is open) and lets the looper run. */
    private static AlertDialog press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static <T extends View> T field(Class<T> type, int index) {
        ViewGroup content = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        List<T> found = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                found.add(type.cast(content.getChildAt(i)));
            }
        }
        return found.get(index);
    }

    /** A page's confirm, location request, sign-in, form resubmission and fullscreen video. */
    @Test
    public void pageDialogsAndFullscreen() {
        open("https://dialogs.example/");
        WebChromeClient chrome = view.getWebChromeClient();

        chrome.onJsConfirm(view, "https://dialogs.example/", "Delete?", result());
        press(AlertDialog.BUTTON_POSITIVE);
        chrome.onGeolocationPermissionsShowPrompt("https://dialogs.example", (origin, allow, retain) -> answers.add("geo:" + allow));
        press(AlertDialog.BUTTON_POSITIVE);
        view.getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add(user + "/" + password); }
        }, "dialogs.example", "realm");
        field(EditText.class, 0).setText("ann");
        field(EditText.class, 1).setText("secret");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field(EditText.class, 1).getInputType()
                & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
        press(AlertDialog.BUTTON_POSITIVE);
        Handler handler = new Handler(Looper.getMainLooper());
        view.getWebViewClient().onFormResubmission(view, Message.obtain(handler, () -> answers.add("dontResend")),
                Message.obtain(handler, () -> answers.add("resend")));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("confirm", "geo:true", "ann/secret", "dontResend"), answers);

        View video = new View(shell);
        chrome.onShowCustomView(video, () -> answers.add("hidden"));
        View fullscreen = shell.findViewById(R.id.browser_fullscreen);
        assertSame(fullscreen, video.getParent());
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertEquals("hidden", answers.get(answers.size() - 1));
    }

    /** Repeated alerts from one host get a "stop" box; once ticked that host is silenced, others are not. */
    @Test
    public void alertSpamLimitIsPerHost() {
        open("https://spam.example/");
        WebChromeClient chrome = view.getWebChromeClient();
        int shown = 0;
        while (shown < 10) {
            chrome.onJsAlert(view, "https://spam.example/", "hi", result());
            shown++;
            if (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() != null) {
                break;
            }
            press(AlertDialog.BUTTON_POSITIVE);
        }
        assertTrue("checkbox after " + shown, shown >= 2 && shown <= 3);
        field(CheckBox.class, 0).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);

        answers.clear();
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        JsPromptResult silenced = result();
        chrome.onJsAlert(view, "https://spam.example/other", "again", silenced);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(silenced).wasCancelled());
        chrome.onJsAlert(view, "https://quiet.example/", "hello", result());
        assertNotSame(last, ShadowAlertDialog.getLatestAlertDialog());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("confirm"), answers);
    }

    /** A remembered SSL choice answers later errors of that host alone; an unticked one asks again;
     * errors waiting on an open dialog are answered with it. */
    @Test
    public void sslDecisionRememberedPerHost() {
        open("https://bad.example/");
        view.getWebViewClient().onReceivedSslError(view, sslHandler(), sslError("https://bad.example/"));
        view.getWebViewClient().onReceivedSslError(view, sslHandler(), sslError("https://bad.example/x.css"));
        field(CheckBox.class, 0).setChecked(true);
        press(AlertDialog.BUTTON_NEGATIVE);
        view.getWebViewClient().onReceivedSslError(view, sslHandler(), sslError("https://bad.example/again"));
        assertEquals(List.of("cancel", "cancel", "cancel"), answers);

        answers.clear();
        AppDriver.browser(shell).loadUrl("https://odd.example/");
        view = AppDriver.browser(shell).getCurrentTab().getCurrentTab();
        view.getWebViewClient().onReceivedSslError(view, sslHandler(), sslError("https://odd.example/"));
        press(AlertDialog.BUTTON_POSITIVE);
        view.getWebViewClient().onReceivedSslError(view, sslHandler(), sslError("https://odd.example/"));
        assertEquals(List.of("proceed"), answers);
        assertTrue(press(AlertDialog.BUTTON_POSITIVE) != null);
        assertEquals(List.of("proceed", "proceed"), answers);
    }

    /** A prompt gets the typed text; empty text answers as a cancel (null to the page). */
    @Test
    public void jsPromptAnswered() {
        open("https://prompt.example/");
        WebChromeClient chrome = view.getWebChromeClient();
        chrome.onJsPrompt(view, "https://prompt.example/", "Name?", "bob", result());
        assertEquals("bob", field(EditText.class, 0).getText().toString());
        field(EditText.class, 0).setText("alice");
        press(AlertDialog.BUTTON_POSITIVE);
        JsPromptResult empty = result();
        chrome.onJsPrompt(view, "https://prompt.example/", "Name?", "", empty);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("confirm:alice"), answers);
        assertTrue(shadowOf(empty).wasCancelled());
    }

    /** The file chooser opens a document picker for the page's types and answers null on cancel. */
    @Test
    public void fileChooserAnsweredWithNullOnCancel() {
        open("https://upload.example/");
        List<Object> got = new ArrayList<>();
        ValueCallback<Uri[]> callback = uris -> got.add(uris == null ? "null" : uris[0]);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*", ".pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };

        view.getWebChromeClient().onShowFileChooser(view, callback, params);
        ShadowActivity activity = shadowOf(shell);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"image/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        activity.receiveResult(picker, Activity.RESULT_CANCELED, null);

        view.getWebChromeClient().onShowFileChooser(view, callback, params);
        picker = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(List.of("null", Uri.parse("content://files/1")), got);
    }
}

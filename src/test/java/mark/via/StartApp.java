/*
 * Runs the app like a command: it launches with a launcher or VIEW intent chosen by system
 * properties and prints the activity's fragment chain with the current tab's URL and title. It
 * then lays out the whole window at a fixed size and draws it into target/screenshot.png. The
 * printed lines and the image are its output; it asserts nothing.
 */
package mark.via;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.tabs.TabController;
import mark.via.browser.BrowserFragment;

/**
 * The start command (README): runs the app as the host does and reports what it shows. Run with
 * {@code mvn test -Dtest=StartApp [-Durl=...] [-Dnowebview=true]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the property is "true". Any other value installs
        // the WebView, while skipping it lets the run show the no-WebView error screen.
        if (!Boolean.getBoolean("nowebview")) {
            AppDriver.installWebView();
        }
        String url = System.getProperty("url", "");
        // An empty url means a plain launcher start; any other value is parsed and sent as a VIEW
        // intent.
        Intent launch = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        FragmentActivity shell = AppDriver.launch(launch).get();
        System.out.println("Screen: " + describe(shell));
        View root = shell.getWindow().getDecorView();
        // The fixed 1080x1920 measure and layout give the screenshot that exact size, matching the
        // bitmap created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName());
        // Fragments are appended in the fragment manager's order, each after " > ". An example is
        // "Shell > BrowserFragment | url: ... | title: ...".
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            sb.append(" > ").append(f.getClass().getSimpleName());
            if (f instanceof BrowserFragment) {
                TabController tab = ((BrowserFragment) f).getCurrentTab();
                // When the browser has no current tab, the literal "null" is printed for both URL
                // and title.
                sb.append(" | url: ").append(tab == null ? null : tab.getUrl())
                        .append(" | title: ").append(tab == null ? null : tab.getTitle());
            }
        }
        return sb.toString();
    }
}

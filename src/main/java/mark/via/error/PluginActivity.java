/*
 * Shows a plugins screen whose whole content is one centred TextView built in code, with no layout
 * file, holding the plugins_empty message.
 */
package mark.via.error;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import mark.via.gip.R;

/**
 * The plugins screen (Options, "plugins" row). The app has no plugin host, so it tells that no
 * plugin is installed.
 */
public class PluginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.h5);
        TextView text = new TextView(this);
        // Centring applies to the text inside the TextView, which fills the window as the content
        // view.
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.plugins_empty);
        setContentView(text);
    }
}

/*
 * Entry activity that rebuilds the incoming intent as an explicit intent for Shell and then
 * finishes. Only the action, data URI and MIME type are copied across; this happens both on first
 * creation and when the instance receives a new intent.
 */
package mark.via;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 入口用的Activity，将收到的intent转发给Shell。
 */
public class Trampoline extends Activity {

    /**
     * With a null intent, or one with no action or data, Shell is started with a bare explicit
     * intent.
     */
    private void forwardIntent(Intent intent) {
        Intent newIntent = new Intent(this, Shell.class);
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            newIntent.setAction(action);
        }

        if (intent != null && intent.getData() != null) {
            // setDataAndType is used because setting the data alone would clear the type.
            newIntent.setDataAndType(intent.getData(), intent.getType());
        }

        startActivity(newIntent);
        // Finishing at once keeps this activity off the back stack.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forwardIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance forwards the new intent the same way and finishes again.
        forwardIntent(intent);
    }
}

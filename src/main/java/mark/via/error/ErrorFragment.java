/*
 * Shows an error screen whose message and buttons depend on an integer code passed in the fragment
 * arguments. createArguments builds that Bundle, onCreateView inflates the layout, and
 * onViewCreated finds three text views before setupButtons attaches the click handlers. Code 1
 * swaps in different message and action texts and makes the action open an app's page. Any other
 * code keeps the layout's texts and makes the action open settings. The exit button closes the
 * screen and ends the process.
 */
package mark.via.error;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.fragment.BaseFragment;

import mark.via.gip.R;
import mark.via.util.AppUtils;

public class ErrorFragment extends BaseFragment {

    private TextView messageView;
    private TextView actionButton;
    private TextView exitButton;

    /**
     * Finishing the activity first lets it close normally; System.exit(0) then ends the whole
     * process, so nothing else of the app keeps running.
     */
    private void exitApp() {
        requireActivity().finish();
        System.exit(0);
    }

    private void installWebView(View v) {
        AppUtils.openAppPage(requireActivity(), "com.google.android.webview");
    }

    private void openAppSettings(View v) {
        AppUtils.openSettings(requireContext());
    }

    private void onCloseClicked(View v) {
        exitApp();
    }

    /**
     * onViewCreated reads this value back under the "code" key.
     */
    public static Bundle createArguments(int code) {
        Bundle args = new Bundle();
        args.putInt("code", code);
        return args;
    }

    /**
     * Only code 1 replaces the message and action label; for every other code the texts come from
     * the inflated layout. The exit button is wired in both cases.
     */
    private void setupButtons(int code) {
        if (code == 1) {
            messageView.setText(R.string.hv);
            actionButton.setText(R.string.gu);
            actionButton.setOnClickListener(this::installWebView);
        } else {
            actionButton.setOnClickListener(this::openAppSettings);
        }

        exitButton.setOnClickListener(this::onCloseClicked);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        messageView = v.findViewById(R.id.f2);
        actionButton = v.findViewById(R.id.em);
        exitButton = v.findViewById(R.id.ek);

        // Without arguments the code falls back to 0; getInt also returns 0 when the key is
        // absent, so both cases take the settings branch.
        setupButtons(getArguments() == null? 0 : getArguments().getInt("code"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.s, container, false);
    }
}

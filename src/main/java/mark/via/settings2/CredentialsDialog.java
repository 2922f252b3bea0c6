/*
 * Shows a dialog that collects two text values behind an agreement checkbox whose message holds
 * two tappable spans, one for terms and one for privacy. onViewCreated binds the views, fills the
 * first field from the app config and builds the span text. Tapping a span opens UrlDialogFragment
 * as a child dialog with the matching server address and label. OK validates, hands both values to
 * the listener set through setOnSubmitListener and then closes; the caller sets that listener
 * after newInstance.
 */
package mark.via.settings2;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.Dimens;

import mark.via.base.BaseDialogFragment;
import mark.via.gip.R;
import mark.via.backup2.AppConfig;
import mark.via.viewmodel.AppHolder;

public class CredentialsDialog extends BaseDialogFragment {

    private EditText keyInput;
    private EditText valueInput;
    private CheckBox agreeCheck;
    private TextView linkText;
    /**
     * Set only through setOnSubmitListener and held by this instance alone; when it is null, a
     * valid OK still closes the dialog without passing the values on.
     */
    private OnSubmitListener listener;

    public interface OnSubmitListener {
        void onSubmit(String userName, String password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.o, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        keyInput = view.findViewById(R.id.b_);
        valueInput = view.findViewById(R.id.b4);
        agreeCheck = view.findViewById(R.id.aq);
        linkText = view.findViewById(R.id.ej);

        keyInput.setText(AppHolder.getConfig().getUserName());

        // Make both link texts inside the message clickable
        String str = getString(R.string.jh, getString(R.string.m_), getString(R.string.ja));
        SpannableString ss = new SpannableString(str);

        String link1 = getString(R.string.m_);
        // Each span's bounds come from searching the formatted message for its label, so each span
        // covers the first place that label appears.
        int start1 = str.indexOf(link1);
        int end1 = start1 + link1.length();
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showTermsDialog(AppConfig.getServer().getTermsUrl(), getString(R.string.m_));
            }
        }, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // One color value serves both labels, and each is also underlined so they read as links.
        int color = ContextCompat.getColor(requireContext(), R.color.v);
        ss.setSpan(new ForegroundColorSpan(color), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String link2 = getString(R.string.ja);
        int start2 = str.indexOf(link2);
        int end2 = start2 + link2.length();

        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showTermsDialog(AppConfig.getServer().getPrivacyUrl(), getString(R.string.ja));
            }
        }, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(color), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        linkText.setText(ss);
        // LinkMovementMethod routes taps inside a span to its ClickableSpan; without it the spans
        // are drawn but do not respond.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());

        linkText.setOnClickListener(this::onTextClicked);
        view.findViewById(R.id.en).setOnClickListener(this::onCancelClicked);
        view.findViewById(R.id.es).setOnClickListener(this::onOkClicked);
    }

    private void onTextClicked(View v) {
        // Under LinkMovementMethod a tap on a span leaves that span's range selected, so start
        // differs from end and the box is left alone; a tap on plain text selects no range and
        // flips the checkbox.
        if (linkText.getSelectionStart() == linkText.getSelectionEnd()) {
            agreeCheck.setChecked(!agreeCheck.isChecked());
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onOkClicked(View v) {
        // Checks run in a fixed order (agreement, then first field, then second) and only the
        // first failure is shaken; the dialog stays open until all three pass.
        if (!agreeCheck.isChecked()) {
            Dimens.shake(agreeCheck);
            Dimens.shake(linkText);
            return;
        }
        String apiKey = keyInput.getText().toString();
        String userId = valueInput.getText().toString();
        if (apiKey.isEmpty()) {
            Dimens.shake(keyInput);
            return;
        }
        if (userId.isEmpty()) {
            Dimens.shake(valueInput);
            return;
        }
        // The first field's text is the first argument and the second field's the second, both
        // untrimmed.
        if (listener != null) {
            listener.onSubmit(apiKey, userId);
        }
        dismiss();
    }

    public static CredentialsDialog newInstance() {
        return new CredentialsDialog();
    }

    public void setOnSubmitListener(OnSubmitListener listener) {
        this.listener = listener;
    }

    private void showTermsDialog(String url, String title) {
        UrlDialogFragment dlg = UrlDialogFragment.newInstance(url, title);
        dlg.show(getChildFragmentManager(), null);
    }
}

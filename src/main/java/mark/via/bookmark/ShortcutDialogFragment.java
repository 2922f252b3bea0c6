package mark.via.bookmark;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.browser.util.UrlUtils;
import app.core.ui.util.ToastUtils;
import mark.via.Shell;
import mark.via.base.BaseDialogFragment;
import mark.via.base.shortcut.ShortcutSupport;
import mark.via.util.IconUtils;
import mark.via.gip.R;

import java.util.Collections;

public class ShortcutDialogFragment extends BaseDialogFragment {
    private EditText titleInput;

    private void onConfirmClick(String url, Bitmap icon, View view) {
        createShortcut(
                url,
                titleInput.getText().toString(),
                icon
        );

        // Runs even when createShortcut returns early on an empty name or URL.
        N2();
    }

    private void onCancelClick(View view) {
        N2();
    }

    /**
     * Keys must match those read in onViewCreated.
     */
    public static ShortcutDialogFragment newInstance(String url, String title) {
        Bundle args = new Bundle();

        ShortcutDialogFragment f = new ShortcutDialogFragment();

        args.putString("title", title);
        args.putString("url", url);

        f.x2(args);

        return f;
    }

    private void createShortcut(String siteUrl, String name, Bitmap icon) {
        if (name == null || name.isEmpty()) return;

        if (siteUrl == null || siteUrl.isEmpty()) return;

        Intent targetIntent = new Intent(T(), Shell.class);

        targetIntent.setData(Uri.parse(siteUrl));
        targetIntent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is required when the launcher starts Shell. CLEAR_TOP brings an existing
        // instance of it to the front.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String host = UrlUtils.getHost(siteUrl, false);
        // The same URL always yields the same id, which lets an existing shortcut be found again.
        // For example, host "a.b.com" gives "sc_a_b_com" plus the URL's hash code. That hash can
        // be negative, adding a "-".
        String shortId = "sc_" + host.replace('.', '_') + siteUrl.hashCode();

        ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(T(), shortId)
                .setIcon((icon == null) ?
                        IconCompat.createWithResource(T(), R.mipmap.ic_launcher) :
                        IconCompat.d(icon))
                .e(name)
                .setIntent(targetIntent)
                .build();

        // When a match exists, it is passed to g() instead of requesting a new pin. Each branch
        // shows a different toast.
        if (ShortcutSupport.hasShortcut(T(), shortcutInfo.c())) {
            ShortcutManagerCompat.g(T(), Collections.singletonList(shortcutInfo));
            ToastUtils.show(T(), R0(R.string.nf, host));
        }
        else {
            ShortcutManagerCompat.requestPinShortcut(T(), shortcutInfo, null);
            ToastUtils.show(T(), R0(R.string.cu, host));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleInput = view.findViewById(R.id.b6);

        ImageView iconView = view.findViewById(R.id.ca);

        TextView cancel = view.findViewById(R.id.en);
        TextView ok     = view.findViewById(R.id.es);

        String name = (p0() == null) ? "" : p0().getString("title", "");
        String url  = (p0() == null) ? "" : p0().getString("url", "");

        titleInput.setText(name);

        // Built once from the arguments and reused on confirm, so the preview and the shortcut
        // icon match. The title, however, is taken from the edited input.
        Bitmap icon = IconUtils.createIcon(T(), url, name);

        iconView.setImageDrawable(new BitmapDrawable(icon));

        ok.setOnClickListener((v) -> onConfirmClick(url, icon, v));

        cancel.setOnClickListener((v) -> onCancelClick(v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.m, container,  false);
    }
}

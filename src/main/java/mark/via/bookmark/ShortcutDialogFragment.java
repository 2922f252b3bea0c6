/*
 * Lets the user name a launcher shortcut for a URL and then pins or updates it. newInstance stores
 * the URL and title as arguments. onViewCreated prefills the name, draws an icon bitmap from the
 * URL and name, and wires both buttons. Confirming passes the edited name, the URL and that bitmap
 * to createShortcut and dismisses the dialog. createShortcut builds a VIEW intent for Shell
 * carrying the URL and derives a shortcut id from the host and the URL's hash. It then updates a
 * shortcut that already has that id, or asks the launcher to pin a new one.
 */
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
import app.resources.ToastUtils;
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

        // The dialog dismisses even when createShortcut returned early because the name or URL was
        // empty.
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    public static ShortcutDialogFragment newInstance(String url, String title) {
        Bundle args = new Bundle();

        ShortcutDialogFragment f = new ShortcutDialogFragment();

        args.putString("title", title);
        args.putString("url", url);

        f.setArguments(args);

        return f;
    }

    private void createShortcut(String siteUrl, String name, Bitmap icon) {
        if (name == null || name.isEmpty()) return;

        if (siteUrl == null || siteUrl.isEmpty()) return;

        Intent targetIntent = new Intent(requireContext(), Shell.class);

        targetIntent.setData(Uri.parse(siteUrl));
        targetIntent.setAction(Intent.ACTION_VIEW);
        // The shortcut starts Shell in a new task, and CLEAR_TOP clears activities above an
        // existing Shell instance there.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String host = UrlUtils.getHost(siteUrl, false);
        // Dots in the host become underscores, followed by the URL's hashCode, which may be
        // negative. For example, host "example.com" gives "sc_example_com" plus the hash digits.
        // The same URL always maps to the same id, so reopening this dialog for it updates rather
        // than duplicates.
        String shortId = "sc_" + host.replace('.', '_') + siteUrl.hashCode();

        ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(requireContext(), shortId)
                .setIcon((icon == null) ?
                        IconCompat.createWithResource(requireContext(), R.mipmap.ic_launcher) :
                        IconCompat.createWithBitmap(icon))
                .setShortLabel(name)
                .setIntent(targetIntent)
                .build();

        // When a match exists, it is passed to updateShortcuts() instead of requesting a new pin. Each branch
        // shows a different toast.
        if (ShortcutSupport.hasShortcut(requireContext(), shortcutInfo.getId())) {
            ShortcutManagerCompat.updateShortcuts(requireContext(), Collections.singletonList(shortcutInfo));
            ToastUtils.show(requireContext(), getString(R.string.nf, host));
        }
        else {
            ShortcutManagerCompat.requestPinShortcut(requireContext(), shortcutInfo, null);
            ToastUtils.show(requireContext(), getString(R.string.cu, host));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleInput = view.findViewById(R.id.b6);

        ImageView iconView = view.findViewById(R.id.ca);

        TextView cancel = view.findViewById(R.id.en);
        TextView ok     = view.findViewById(R.id.es);

        String name = (getArguments() == null) ? "" : getArguments().getString("title", "");
        String url  = (getArguments() == null) ? "" : getArguments().getString("url", "");

        titleInput.setText(name);

        Bitmap icon = IconUtils.createIcon(requireContext(), url, name);

        iconView.setImageDrawable(new BitmapDrawable(icon));

        // Both the URL and the icon are captured once here, so only the name can change before
        // confirming.
        ok.setOnClickListener((v) -> onConfirmClick(url, icon, v));

        cancel.setOnClickListener((v) -> onCancelClick(v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.m, container,  false);
    }
}

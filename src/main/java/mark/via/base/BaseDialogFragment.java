/*
 * Base dialog fragment that removes the title bar in onCreate and, on every resume, narrows the
 * dialog window and applies the Dimens window style when Dimens.needsWindowStyle returns true.
 * Subclasses that override onResume get this through super.
 */
package mark.via.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import app.resources.Dimens;
import mark.via.gip.R;

public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                int screenWidth = Dimens.getScreenWidth(requireContext());
                // Width is the smaller of 384dp and the screen less 72dp. At density 2 on a 1080px
                // screen that is min(768, 936) = 768; on a 720px screen it is min(768, 576) = 576.
                int width = Math.min(Dimens.dpToPx(requireContext(), 384), screenWidth - Dimens.dpToPx(requireContext(), 72));
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = width;
                // 应用新的布局参数
                window.setAttributes(params);
                if (Dimens.needsWindowStyle(requireContext())) {
                    Dimens.applyWindowStyle(window, true, true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置对话框的样式
        setStyle(STYLE_NO_TITLE, R.style.m);
    }
}

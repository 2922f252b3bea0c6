/*
 * Menu dialog that shows items in a five-column grid, anchored at the bottom or top of the screen
 * as set through the newInstance arguments. It opens on a main page of ids 1 to 10, where item 9
 * switches in place to a second page of ids 11 to 20 instead of closing. A tap, a long press or
 * the exit button records an id and whether it was a long press, then dismisses. onDestroy sends
 * these as a fragment result under "menu_result".
 */
package mark.via.menu;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mark.via.base.BaseDialogFragment;
import mark.via.util.FileSizeUtil;
import mark.via.model.HistoryItem;
import mark.via.backup2.AppConfig;
import mark.via.backup2.WebFlags;
import mark.via.data.page.PageUrls;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class MenuDialogFragment extends BaseDialogFragment {
    /**
     * -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so without a width argument the window spans
     * the screen.
     */
    private int width = -1;
    /**
     * Gravity also picks the layout and the animation, tested with masks. For example, BOTTOM 0x50
     * & TOP 0x30 = 0x10, which is not TOP, so a bottom menu is never taken as a top one.
     */
    private int gravity = Gravity.BOTTOM;
    private String title = null;
    private String url = null;
    /**
     * Stays 0 when the menu closes without a choice. The exit button sets 21, and a menu item
     * sets its own id, 1 to 20.
     */
    private int selectedId = 0;
    private boolean longPressed = false;
    private List<MenuItem> items;
    private MenuAdapter adapter;
    private AppConfig settings;

    /**
     * Resolves the icon and title from resources, so the fragment must be attached to a context.
     */
    private MenuItem createItem(int id, int iconResId, int titleResId, boolean enabled, boolean checked) {
        return new MenuItem(id, ContextCompat.getDrawable(requireContext(), iconResId), getString(titleResId), enabled, checked);
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onExitClicked(View view) {
        // 21 lies outside the 1 to 20 item id range, so the receiver can tell the exit button
        // apart from any menu item.
        selectedId = 21;
        longPressed = false;
        dismiss();
    }

    private void onItemClick(View view, int position) {
        MenuItem item = items.get(position);
        // Item 9 does not close the menu. The page-switch call gets the decor view and whether the
        // menu sits at the bottom, and then the list is refilled with page items.
        if (item.getId() == 9) {
            if (getDialog() != null && getDialog().getWindow() != null) {
                FileSizeUtil.animateSwitch(getDialog().getWindow().getDecorView(), (gravity & Gravity.BOTTOM) == Gravity.BOTTOM);
            }
            populatePageItems();
        } else {
            selectedId = item.getId();
            longPressed = false;
            dismiss();
        }
    }

    private boolean onItemLongClick(View view, int position) {
        // A long press closes the menu with the item's id on any item, including 9, and marks the
        // result as long-pressed.
        selectedId = items.get(position).getId();
        longPressed = true;
        dismiss();
        return true;
    }

    /**
     * Refills the shared list in place and notifies the adapter. Checked states mirror the current
     * settings, such as night mode for item 1 and ad blocking for item 5.
     */
    private void populateMainItems() {
        items.clear();
        items.add(createItem(1, R.drawable.c3,
                R.string.a1, true, settings.isNightMode()));
        items.add(createItem(2, R.drawable.b7,
                R.string.g, true, false));
        items.add(createItem(3, R.drawable.bw,
                R.string.u, true, false));
        items.add(createItem(4, R.drawable.bb,
                R.string.p, true, false));
        items.add(createItem(5, R.drawable.c4,
                R.string.v, true, settings.getWebFlags().isAdBlock()));
        items.add(createItem(6, R.drawable.cg,
                R.string.ae, true, false));

        HistoryItem historyItem = AppHolder.getDataStore().findEntry(url);
        // A stored entry with a non-negative id counts as starred, which switches both the title
        // and the checked state of item 7.
        boolean starred = historyItem != null && historyItem.getId() >= 0;
        items.add(createItem(7, R.drawable.b3,
                starred ? R.string.bw : R.string.a, true, starred));

        items.add(createItem(8, R.drawable.c6,
                R.string.a5, true, settings.getWebFlags().isDesktopSite()));
        items.add(createItem(9, R.drawable.cp,
                R.string.ag, true, false));
        items.add(createItem(10, R.drawable.cf,
                R.string.kq, true, false));
        adapter.notifyDataSetChanged();
    }

    private void populatePageItems() {
        items.clear();
        // Enable rules: item 12 is off for file URLs, item 14 is off for internal pages, and item
        // 15 is on for network URLs and, from Lollipop on, for file URLs too.
        boolean isNotCached = !PageUrls.isInternalPage(requireContext(), url);
        boolean isHttp = URLUtil.isNetworkUrl(url)
                || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && URLUtil.isFileUrl(url));
        boolean isNotFileScheme = !URLUtil.isFileUrl(url);
        items.add(createItem(11, R.drawable.a5,
                R.string.s, true, false));
        items.add(createItem(12, R.drawable.cc,
                R.string.ab, isNotFileScheme, false));
        items.add(createItem(13, R.drawable.c5,
                R.string.ac, true, false));
        items.add(createItem(14, R.drawable.cr,
                R.string.ah, isNotCached, false));
        items.add(createItem(15, R.drawable.b9,
                R.string.af, isHttp, false));
        items.add(createItem(16, R.drawable.bv,
                R.string.t, true, settings.isFullscreen()));

        WebFlags flags = settings.getWebFlags();
        // Checked when images are blocked or not loaded. The title is one of three strings:
        // blocked, not loaded or loaded.
        boolean flagCheck = flags.isNoImagesOnMobileData() || !flags.isImageLoadEnabled();
        // Example: with images on but blocked on mobile data, the item is checked with
        // R.string.gi. With images off and that flag clear, it gets R.string.gj. With both clear,
        // it is unchecked with R.string.gk.
        int flagTitle = flagCheck ? (flags.isNoImagesOnMobileData() ? R.string.gi : R.string.gj) : R.string.gk;
        items.add(createItem(17, R.drawable.c7,
                flagTitle, true, flagCheck));

        items.add(createItem(18, R.drawable.ca,
                R.string.jo, true, false));

        // Checked whenever a user agent id other than -1 is set.
        items.add(createItem(19, R.drawable.ct,
                R.string.au, true, settings.getUserAgentId() != -1));

        items.add(createItem(20, R.drawable.bz,
                R.string.i4, true, false));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;

        WindowManager.LayoutParams params = window.getAttributes();
        // Replaces the width that BaseDialogFragment's onResume set just before with the argument
        // width.
        params.width = width;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = gravity;
        params.dimAmount = 0.2f; // 设置背景遮罩的透明度
        // 设置进入和退出动画
        params.windowAnimations = (gravity & Gravity.TOP) == Gravity.TOP ? R.style.t : R.style.s;

        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        items = new ArrayList<>();

        RecyclerView recycler = view.findViewById(R.id.de);
        recycler.setItemAnimator(new DefaultItemAnimator()); // 使用默认动画库
        recycler.setLayoutManager(new GridLayoutManager(requireContext(), 5));
        // For a top menu, the grid is re-added as the parent's last child and the cancel view is
        // turned 180 degrees.
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            ViewGroup parent = (ViewGroup) view;
            parent.removeView(recycler);
            parent.addView(recycler);
            view.findViewById(R.id.c0).setRotation(180);
        }
        view.findViewById(R.id.c0).setOnClickListener(this::onCancelClicked);
        view.findViewById(R.id.c4).setOnClickListener(this::onExitClicked);
        // The adapter must exist before populateMainItems, which calls notifyDataSetChanged on it.
        // It shares the items list that both populate methods refill.
        adapter = new MenuAdapter(items);
        populateMainItems();
        // 设置适配器
        recycler.setAdapter(adapter);
        // 绑定点击事件
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemLongClickListener(this::onItemLongClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are read here, before onViewCreated first uses them to fill the list.
        settings = AppHolder.getConfig();
        if (getArguments() != null) {
            width = getArguments().getInt("width", width);
            gravity = getArguments().getInt("gravity", gravity);
            url = getArguments().getString("url", url); // 从参数中获取URL
            title = getArguments().getString("title", title); // 从参数中获取标题
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c, container, false);
    }

    @Override
    public void onDestroy() {
        // Sends the result on every destroy, so the listener also hears a close without a choice.
        sendResult();
        super.onDestroy();
    }

    private void sendResult() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", selectedId);
        bundle.putBoolean("long_pressed", longPressed);
        getParentFragmentManager().setFragmentResult("menu_result", bundle);
    }

    /**
     * Argument keys must match those read in onCreate; absent keys leave the field defaults in
     * place.
     */
    public static MenuDialogFragment newInstance(String url, String title, int width, int gravity) {
        Bundle bundle = new Bundle();
        MenuDialogFragment fragment = new MenuDialogFragment();
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putInt("width", width);
        bundle.putInt("gravity", gravity);
        fragment.setArguments(bundle);
        return fragment;
    }
}

/*
 * Browser menu panel built on FloatFragment. onCreate reads the page url and title from the
 * arguments and takes AppConfig. onViewCreated then sets up a five-column grid and fills it with
 * the first page, and those items read both url and settings, so this order is required. Taps,
 * long presses and the two buttons are routed to MenuListener, always calling onDismiss before the
 * choice is reported. setBusy(true) marks a listener as detached or replaced, and setBusy(false)
 * is sent once the grid exists.
 */
package mark.via.dialog;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mark.via.util.FileSizeUtil;
import mark.via.backup2.AppConfig;
import mark.via.backup2.WebFlags;
import mark.via.model.HistoryItem;
import mark.via.data.page.PageUrls;
import mark.via.gip.R;
import mark.via.menu.MenuAdapter;
import mark.via.menu.MenuItem;
import mark.via.viewmodel.AppHolder;

/**
 * Two-page grid menu. Item 9 swaps in the second page. Any other tap dismisses the menu and
 * reports the item id to MenuListener, and the exit button reports id 21.
 */
public class MenuFragment extends FloatFragment
{
    /**
     * Both stay null when the arguments lack them. url feeds the favorite lookup and the enabled
     * states on the second page.
     */
    private String url = null, title = null;
    private List<MenuItem> items;
    private MenuAdapter adapter;
    private MenuListener listener;
    /**
     * These hold the last chosen id and whether it came from a long press. They are set before the
     * listener is called.
     */
    private int selectedId = 0;
    private boolean longPressed = false;
    
    private AppConfig settings;
    
    /**
     * This loads the icon and title from resources, so it needs an attached context.
     */
    private MenuItem createItem(int id, int iconId, int titleId, boolean enabled, boolean checked)
    {
        return new MenuItem(id, ContextCompat.getDrawable(requireContext(), iconId), getString(titleId), enabled, checked);
    }
    
    private void onCloseClick(View view)
    {
        if (listener != null) listener.onDismiss();
    }
    
    private void onExitClick(View view)
    {
        // The exit button goes through onOptionSelected, the same path as a long press.
        selectedId = 21;
        longPressed = false;
        if (listener != null)
        {
            listener.onDismiss();
            listener.onOptionSelected(selectedId);
        }
    }
    
    private void onItemClick(View view, int pos)
    {
        final MenuItem item = items.get(pos);
        // Item 9 switches the grid to the second page instead of closing the menu
        if (item.getId() == 9)
        {
            final boolean isBottom = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
            // The switch animation starts first, and the same list and adapter are then refilled
            // in place with the second page.
            FileSizeUtil.animateSwitch(this.getView(), isBottom);
            buildSecondaryItems();
        }
        else
        {
            selectedId = item.getId();
            longPressed = false;
            if (listener != null)
            {
                listener.onDismiss();
                listener.onMenuItemClick(selectedId);
            }
        }
    }
    
    /**
     * A long press reports through onOptionSelected rather than onMenuItemClick and sets
     * longPressed. Returning true consumes the event.
     */
    private boolean onItemLongClick(View view, int pos)
    {
        // A long press reports the item's own id even for item 9, so it does not switch pages.
        selectedId = items.get(pos).getId();
        longPressed = true;
        if (listener != null)
        {
            listener.onDismiss();
            listener.onOptionSelected(selectedId);
        }
        return true;
    }
    
    private void buildPrimaryItems()
    {
        items.clear();
        // The checked flags mirror the current settings: night mode here, ad blocking for item 5
        // and desktop site for item 8.
        items.add(createItem(1, R.drawable.c3, R.string.a1, true, settings.isNightMode()));
        items.add(createItem(2, R.drawable.b7, R.string.g, true, false));
        items.add(createItem(3, R.drawable.bw, R.string.u, true, false));
        items.add(createItem(4, R.drawable.bb, R.string.p, true, false));
        items.add(createItem(5, R.drawable.c4, R.string.v, true, settings.getWebFlags().isAdBlock()));
        items.add(createItem(6, R.drawable.cg, R.string.ae, true, false));
        
        final HistoryItem historyItem = AppHolder.getDataStore().findEntry(url);
        // A page counts as a favorite when the data store has an entry for the url with a
        // non-negative id. The item then shows the other title and appears checked.
        final boolean isFavorite = historyItem != null && historyItem.getId() >= 0;
        items.add(createItem(7, R.drawable.b3, isFavorite ? R.string.bw : R.string.a, true, isFavorite));
        items.add(createItem(8, R.drawable.c6, R.string.a5, true, settings.getWebFlags().isDesktopSite()));
        
        items.add(createItem(9, R.drawable.cp, R.string.ag, true, false));
        items.add(createItem(10, R.drawable.cf, R.string.kq, true, false));
        adapter.notifyDataSetChanged();
    }
    
    private void buildSecondaryItems()
    {
        items.clear();
        // Item 14 is disabled on the app's internal pages. Item 15 is enabled for network URLs,
        // and for file URLs only on Lollipop or later. Item 12 is disabled for any file URL.
        final boolean isUrlNotHandled = !PageUrls.isInternalPage(requireContext(), url);
        final boolean hasContent = URLUtil.isNetworkUrl(url) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && URLUtil.isFileUrl(url));
        final boolean isNotFile = !URLUtil.isFileUrl(url);
        
        items.add(createItem(11, R.drawable.a5, R.string.s, true, false));
        items.add(createItem(12, R.drawable.cc, R.string.ab, isNotFile, false));
        items.add(createItem(13, R.drawable.c5, R.string.ac, true, false));
        items.add(createItem(14, R.drawable.cr, R.string.ah, isUrlNotHandled, false));
        items.add(createItem(15, R.drawable.b9, R.string.af, hasContent, false));
        items.add(createItem(16, R.drawable.bv, R.string.t, true, settings.isFullscreen()));
        
        final WebFlags flags = settings.getWebFlags();
        final boolean isClosed = flags.isNoImagesOnMobileData() || !flags.isImageLoadEnabled();
        // The no-images-on-mobile-data setting takes priority for the title. Image loading off is
        // second, and the third title covers images fully on. The item appears checked in either
        // of the first two cases.
        final int titleId = flags.isNoImagesOnMobileData() ? R.string.gi : (!flags.isImageLoadEnabled() ? R.string.gj : R.string.gk);
        items.add(createItem(17, R.drawable.c7, titleId, true, isClosed));
        
        items.add(createItem(18, R.drawable.ca, R.string.jo, true, false));
        // Checked for any user agent other than the WebView's own (-1).
        items.add(createItem(19, R.drawable.ct, R.string.au, true, settings.getUserAgentId() != -1));
        items.add(createItem(20, R.drawable.bz, R.string.i4, true, false));
        adapter.notifyDataSetChanged();
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.c, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The view with id co from the shared layout is not used by this menu.
        view.findViewById(R.id.co).setVisibility(View.GONE);
        
        items = new ArrayList<>();
        final RecyclerView recyclerView = view.findViewById(R.id.de);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 5));
        
        // For a top-anchored panel, the grid is moved to the end of the content's children, and
        // the close button is turned upside down to match the flipped layout.
        if ((gravity & Gravity.TOP) == Gravity.TOP)
        {
            ((ViewGroup) content).removeView(recyclerView);
            ((ViewGroup) content).addView(recyclerView);
            view.findViewById(R.id.c0).setRotation(180);
        }
        
        view.findViewById(R.id.c0).setOnClickListener(this::onCloseClick);
        view.findViewById(R.id.c4).setOnClickListener(this::onExitClick);
        
        // The adapter shares the items list, so the build methods only refill it and notify.
        adapter = new MenuAdapter(items);
        buildPrimaryItems();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemLongClickListener(this::onItemLongClick);
        // The grid is ready at this point, so a listener set earlier is told it is no longer busy.
        if (this.listener != null) listener.setBusy(false);
    }
    
    public void setListener(MenuListener listener)
    {
        // A replaced listener is marked busy. The new one is cleared of busy only if the grid
        // already exists, otherwise onViewCreated does it.
        if (this.listener != null) this.listener.setBusy(true);
        this.listener = listener;
        if (adapter != null && listener != null) listener.setBusy(false);
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settings = AppHolder.getConfig();
        if (this.getArguments() != null)
        {
            url = this.getArguments().getString("url", url);
            title = this.getArguments().getString("title", title);
        }
    }
    
    @Override
    public void onDestroyView()
    {
        // Once the view is gone, the listener is marked busy and dropped.
        if (this.listener != null)
        {
            this.listener.setBusy(true);
            this.listener = null;
        }
        super.onDestroyView();
    }
    
    public interface MenuListener
    {
        void onDismiss();
        
        boolean onOptionSelected(int id);
        
        void onMenuItemClick(int id);
        
        void setBusy(boolean busy);
    }
}

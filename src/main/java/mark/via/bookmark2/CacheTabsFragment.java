/*
 * Shows three pages in a ViewPager2 under a title bar that carries a back button and a VTabLayout,
 * and keeps a RecordViewModel scoped to this fragment in step with them. The tab ids in TAB_IDS
 * drive everything: TabPagerAdapter maps each id to its page fragment, tabTitle gives its label,
 * and the current page's id is posted through postPageCount on resume, on page change and when
 * shown, with 0 posted on pause or hide. The view model's count, reload and change streams switch
 * tabs, pop the back stack or show a toast. The window's soft input mode is overridden from attach
 * to detach, and the entries are returned as a fragment result on destroy.
 */
package mark.via.bookmark2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.resources.Dimens;
import app.resources.ResourceUtil;
import app.resources.ToastUtils;
import app.ui.fragment.TitleBarFragment;
import app.resources.ViewBuilder;

import com.valmeno.support.widget.SwipeBackLayout;
import com.valmeno.support.widget.TitleBar;
import com.valmeno.support.widget.VTabLayout;

import mark.via.bookmarks.UrlBundles;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

public class CacheTabsFragment extends TitleBarFragment {
    /**
     * Page order follows this array: position i shows tab id TAB_IDS[i], and 1, 2 and 3 are the
     * only ids tabTitle and TabPagerAdapter handle.
     */
    private static final int[] TAB_IDS = new int[] { 1, 2, 3 };
    private RecordViewModel viewModel;
    private SwipeBackLayout gestureLayout;
    private VTabLayout tabLayout;
    private ViewPager2 viewPager;
    private int savedSoftInputMode;

    /**
     * Linear search from tab id to pager position, for example 3 gives 2; an id not in TAB_IDS,
     * such as 0, gives -1, which callers treat as no tab.
     */
    private int indexOfTab(int tabId){
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == tabId) return i;
        }
        return -1;
    }

    /**
     * Returns null for an id other than 1, 2 or 3, so such an id would get no label.
     */
    private String tabTitle(int tabId){
        switch (tabId){
            case 1: return getString(R.string.g);
            case 2: return getString(R.string.u);
            case 3: return getString(R.string.ac);
            default: return null;
        }
    }

    /**
     * Observer for the view model's count: moves the pager with animation to the tab whose id was
     * emitted, and ignores ids not in TAB_IDS.
     */
    private void selectTab(Integer target){
        int index = indexOfTab(target);
        if (index < 0) return;
        viewPager.setCurrentItem(index, true);
    }

    /**
     * Observer for reload; the Void payload is unused and each emission closes this screen by
     * popping the activity's back stack.
     */
    private void navigateBack(Void none){
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void showMessage(Void none){
        ToastUtils.show(requireContext(), R.string.il);
    }

    /**
     * Run once, a second after the view is created, so the pager keeps one page on each side of
     * the current one alive.
     */
    private void limitOffscreenPages(){
        viewPager.setOffscreenPageLimit(1);
    }

    private void onBackButtonClicked(View v){
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Indicator colour 0 is fully transparent; the text colour attribute is resolved to a
     * colour-state-list resource id before it is loaded.
     */
    private void styleTabs(VTabLayout tabs){
        tabs.setIndicatorColor(0);
        int textColor = ResourceUtil.resolveAttribute(requireContext(), R.attr.b7);
        tabs.setTextColor(ContextCompat.getColorStateList(requireContext(), textColor));
        tabs.setTextSize(ResourceUtil.getDimension(requireContext(), R.dimen.a3));
        tabs.setAllCaps(false);
    }

    @NonNull
    public static Bundle createArguments(boolean draggable, int tabId){
        Bundle bundle = new Bundle();
        bundle.putBoolean("draggable", draggable);
        bundle.putInt("page", tabId);
        return bundle;
    }

    @Override
    public void onPause() {
        // Posts 0 here and the current tab id in onResume.
        viewModel.postPageCount(0);
        super.onPause();
    }

    @Override
    public void onResume() {
        // The pager position is turned back into a tab id, for example position 1 posts 2.
        viewModel.postPageCount(TAB_IDS[viewPager.getCurrentItem()]);
        super.onResume();
    }

    @Override
    protected boolean shouldPadContent() {
        // Missing arguments or a missing "draggable" key both count as true.
        return getArguments() == null || getArguments().getBoolean("draggable", true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // viewPager and tabLayout must already have been built by createContentView and
        // onConfigureTitleBar before this runs.
        gestureLayout = view.findViewById(Dimens.swipeLayoutId);

        Dimens.configurePager(viewPager);
        // The child fragment manager and the view lifecycle tie the pages to this fragment's view.
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), getViewLifecycleOwner().getLifecycle(), TAB_IDS));

        // The page listener exists only in the draggable case, so otherwise paging neither toggles
        // the swipe-back gesture nor posts the new tab id.
        if (shouldPadContent()) {
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int i) {
                    // disable draggable except the first position
                    gestureLayout.setEnableGesture(i == 0);
                    viewModel.postPageCount(TAB_IDS[i]);
                }
            });
        }

        // Titles are built in TAB_IDS order so label i matches pager position i.
        String[] titles = new String[TAB_IDS.length];
        for (int i = 0; i < TAB_IDS.length; i++) {
            titles[i] = tabTitle(TAB_IDS[i]);
        }
        tabLayout.setupWithViewPager(viewPager, titles);

        if (getArguments() != null){
            // A missing "page" reads as 0, which indexOfTab rejects, leaving the first tab; a
            // known id jumps there without animation, for example page 3 opens position 2.
            int tabId = getArguments().getInt("page", 0);
            int target = indexOfTab(tabId);
            if (target >= 0){
                viewPager.setCurrentItem(target, false);
            }
        }

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed and
        // are registered again with each new view.
        viewModel.count.observe(getViewLifecycleOwner(), this::selectTab);
        viewModel.reload.observe(getViewLifecycleOwner(), this::navigateBack);
        viewModel.change.observe(getViewLifecycleOwner(), this::showMessage);
        viewPager.postDelayed(this::limitOffscreenPages, 1000);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Sizes of -1 are MATCH_PARENT in both directions; the pager is kept in a field for
        // onViewCreated and the lifecycle callbacks.
        viewPager = (ViewPager2) new ViewBuilder<>(new ViewPager2(requireContext()))
                .size(-1, -1)
                .build();
        return viewPager;
    }

    @Override
    protected void onConfigureTitleBar(TitleBar bar) {
        super.onConfigureTitleBar(bar);
        bar.addIconButton(R.drawable.b4, R.string.i1, this::onBackButtonClicked);
        // Full width and wrap-content height (-1, -2), styled before it is added to the bar.
        tabLayout = (VTabLayout) new ViewBuilder<>(new VTabLayout(requireContext()))
                .width(-1)
                .height(-2)
                .apply(this::styleTabs)
                .build();
        bar.addCustomView(tabLayout);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Window window = requireActivity().getWindow();
        if (window == null){
            savedSoftInputMode = 0;
            return;
        }
        // The previous mode is saved so onDetach can restore it. A saved value of 0 means "nothing to
        // restore", and 0 is also stored when there is no window.
        savedSoftInputMode = window.getAttributes().softInputMode;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        this.viewModel = new ViewModelProvider(this, AppHolder.getViewModelFactory()).get(RecordViewModel.class);
    }

    @Override
    public void onDestroy() {
        // Published under key "result" in the activity's fragment manager each time this fragment
        // is destroyed, built from the view model's entries.
        requireActivity().getSupportFragmentManager().setFragmentResult("result", UrlBundles.toBundle(viewModel.getEntries()));
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Window window = requireActivity().getWindow();
        // Only a nonzero saved mode is restored, so when onAttach found no window the current mode
        // is left alone.
        if (savedSoftInputMode != 0 && window != null){
            window.setSoftInputMode(savedSoftInputMode);
        }
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Posts 0 when hidden, and the current tab id otherwise.
        viewModel.postPageCount(hidden ? 0 : TAB_IDS[viewPager.getCurrentItem()]);
    }

    /**
     * Builds page fragments from tab ids; the array is held as given and its length is the page
     * count.
     */
    private static class TabPagerAdapter extends FragmentStateAdapter {
        private final int[] tabIds;

        public TabPagerAdapter(FragmentManager fm, Lifecycle lifecycle, int[] tabIds) {
            super(fm, lifecycle);
            this.tabIds = tabIds;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The modulo keeps the index inside the array; with getItemCount equal to its length,
            // every position already lies in range and maps to itself. An id other than 1, 2 or 3
            // throws.
            int tabId = tabIds[position % tabIds.length];
            switch (tabId){
                case 1: return new BookmarkFragment();
                case 2: return new SearchHistoryFragment();
                case 3: return new OfflineCacheFragment();
                default:
                    throw new NullPointerException("DataPagerAdapater can not find a fragment for "+tabIds[position]);
            }
        }

        @Override
        public int getItemCount() {
            return tabIds.length;
        }
    }
}

/*
 * Builds the about screen: a header with an app-name view that opens the log report page, a
 * version label that toasts build details, and a list of link and action rows. onViewCreated
 * decides which rows appear from the locale, the restricted-build flag and two cloud switches, and
 * gives each row a numeric id. onItemClick later switches on that same id, so the ids assigned in
 * the two methods must stay in step. Every outbound address goes through openLink, which silently
 * drops empty ones.
 */
package mark.via.settings2;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.fragment.TitleBarFragment;
import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.recycler.SpringEdgeEffectFactory;
import app.resources.Navigator;
import app.resources.ToastUtils;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import mark.via.Shell;
import mark.via.util.AppUtils;
import mark.via.util.FileSizeUtil;
import mark.via.base.util.IntentUtils;
import mark.via.util.ProcessNameProvider;
import mark.via.util.TitleBarHelper;
import mark.via.config.CloudConfig;
import mark.via.backup2.AppConfig;
import mark.via.gip.R;

public class AboutFragment extends TitleBarFragment implements CheckableItemAdapter.OnItemClickListener {
    private void onAppNameClicked(View view) {
        openSubPage();
    }

    private void onVersionClicked(View view) {
        ToastUtils.show(requireContext(), AppUtils.getBuildInfo());
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing terms or privacy address from the
     * server config, or the empty string chosen for row 5, simply opens nothing.
     */
    private void openLink(String str) {
        if (!TextUtils.isEmpty(str)) {
            FileSizeUtil.openUrl(requireContext(), str);
        }
    }

    private void openSubPage() {
        Navigator.open(this, LogReportFragment.class);
    }

    /**
     * The OK button has no listener, so it only closes the dialog; row 7, which opens this dialog,
     * is listed only when the build is not restricted.
     */
    private void showAlert() {
        DialogBuilder.with(requireContext()).title(R.string.e4).message(R.string.e5).positiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The app-name view is a hidden entry to the log report page through openSubPage.
        view.findViewById(R.id.cf).setOnClickListener(view3 -> onAppNameClicked(view3));
        TextView textView = (TextView) view.findViewById(R.id.fo);
        textView.setText("4.4.1");
        textView.setOnClickListener(view3 -> onVersionClicked(view3));
        // The condensed family is requested only from API 16 up, and older devices keep the
        // default typeface; style 0 is Typeface.NORMAL.
        if (Build.VERSION.SDK_INT >= 16) {
            textView.setTypeface(Typeface.create("sans-serif-condensed", 0));
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.dd);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        recyclerView.setEdgeEffectFactory(new SpringEdgeEffectFactory());
        // 1 is View.OVER_SCROLL_IF_CONTENT_SCROLLS, so the spring edge effect set above shows only
        // when the list is taller than its view.
        recyclerView.setOverScrollMode(1);
        // Both flags are read once while the rows are built; row 5 reads them again at click time.
        boolean h = AppUtils.isChineseLocale();
        boolean d = ProcessNameProvider.isRestrictedBuild();
        // The order of the adds is the display order. For example, a Chinese locale, an
        // unrestricted build and both cloud switches on give ids 12, 5, 6, 13, 14, 9, 10, 7, 4, 2,
        // 3, 1; a restricted build in another locale with updates off gives 5, 13, 9, 4, 2, 3, 1.
        List<CheckableItem> arrayList = new ArrayList<>();
        if (CloudConfig.getInstance().isUpdateEnabled()) {
            arrayList.add(new CheckableItem(12, getString(R.string.c9)));
        }
        arrayList.add(new CheckableItem(5, getString(R.string.h3)));
        if (h) {
            arrayList.add(new CheckableItem(6, getString(R.string.h2)));
        }
        arrayList.add(new CheckableItem(13, getString(R.string.es)));
        if (h && CloudConfig.getInstance().isWechatEnabled()) {
            arrayList.add(new CheckableItem(14, getString(R.string.o1)));
        }
        arrayList.add(new CheckableItem(9, getString(R.string.fn)));
        if (h) {
            arrayList.add(new CheckableItem(10, getString(R.string.fo)));
        }
        if (!d) {
            arrayList.add(new CheckableItem(7, getString(R.string.e4)));
        }
        arrayList.add(new CheckableItem(4, getString(R.string.g7)));
        arrayList.add(new CheckableItem(2, getString(R.string.m_)));
        arrayList.add(new CheckableItem(3, getString(R.string.ja)));
        arrayList.add(new CheckableItem(1, getString(R.string.ij)));
        // The adapter keeps the rows built here; they stay fixed until the view is created again.
        CheckableItemAdapter checkableItemAdapter = new CheckableItemAdapter(arrayList);
        checkableItemAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(checkableItemAdapter);
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.p, viewGroup, false);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        TitleBarHelper.setTitle(titleBar, R.string.kr);
    }

    @Override
    public void onItemClick(View view, CheckableItem checkableItem, int i) {
        // The ids match those assigned in onViewCreated; any id without a case, such as 8 or 11,
        // falls to default and does nothing.
        switch (checkableItem.getId()) {
            case 1:
                Navigator.open(this, LicensesFragment.class);
                return;
            case 2:
                openLink(AppConfig.getServer().getTermsUrl());
                return;
            case 3:
                openLink(AppConfig.getServer().getPrivacyUrl());
                return;
            case 4:
                openLink("https://github.com/example-dev/project");
                return;
            case 5:
                // Row 5 is always listed, but for a restricted build outside the Chinese locale
                // the address becomes "", which openLink ignores, so tapping it has no effect.
                openLink((ProcessNameProvider.isRestrictedBuild() && !AppUtils.isChineseLocale()) ? "" : "http://browser.example/contact/telegram-zh/");
                return;
            case 6:
                openLink("http://browser.example/contact/qqgroup/");
                return;
            case 7:
                showAlert();
                return;
            case 9:
                openLink("https://twitter.com/example_dev");
                return;
            case 10:
                openLink("https://weibo.com/u/1000000001");
                return;
            case 12:
                // The update check needs the hosting activity to be Shell; under any other host
                // the tap shows nothing and starts nothing.
                FragmentActivity activity = getActivity();
                if (activity instanceof Shell) {
                    ToastUtils.showToast(requireContext(), R.string.ca);
                    ((Shell) activity).checkForUpdate();
                    return;
                }
                return;
            case 13:
                // Builds a mail intent through IntentUtils with the last three arguments empty,
                // and wraps it in a system chooser titled with the row's own label.
                startActivity(Intent.createChooser(IntentUtils.createEmailIntent("feedback@example.com", "", "", ""), getString(R.string.es)));
                return;
            case 14:
                openLink("http://browser.example/contact/wechat/");
                return;
            default:
                return;
        }
    }
}

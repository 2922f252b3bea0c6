/*
 * Shows setting rows (headers, switches and sliders) in a horizontal RecyclerView and drives one
 * shared SeekBar for whichever slider row is expanded. onCreate gets the DesignViewModel scoped to
 * the parent fragment and the app config, and onViewCreated then builds the adapter from the
 * subclass's buildItems and registers itself as the adapter's listener. Switch and header taps
 * first collapse any open slider, then report through onItemChanged, which subclasses override to
 * save values.
 */
package mark.via.settings.appearance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.fragment.BaseFragment;

import java.util.List;

import mark.via.backup2.AppConfig;
import mark.via.custom.children.view.LinearLayoutPagerManager;
import mark.via.gip.R;
import mark.via.home.DesignViewModel;
import mark.via.settings.appearance.adapter.OptionAdapter;
import mark.via.settings.appearance.model.option.HeaderItem;
import mark.via.settings.appearance.model.option.SeekItem;
import mark.via.settings.appearance.model.option.SettingItem;
import mark.via.settings.appearance.model.option.SwitchItem;
import mark.via.viewmodel.AppHolder;

public abstract class AbstractSettingsFragment extends BaseFragment implements OptionAdapter.Listener {
	protected DesignViewModel settingsModel;
	protected AppConfig preferenceStore;
	protected RecyclerView recyclerView;
	protected OptionAdapter adapter;
	protected SeekBar seekBar;

	@Override
	public void onSwitchToggled(SwitchItem item, int position) {
		// A negative expanded position means no slider is open; otherwise hide the SeekBar and
		// clear the mark so the bar no longer edits that row.
		if (adapter.getExpandedPosition() >= 0) {
			seekBar.setVisibility(View.GONE);
			adapter.setExpandedPosition(RecyclerView.NO_POSITION);
		}
		// The switch flips its own state before the hook runs, so onItemChanged sees the new
		// value.
		item.setChecked(!item.isChecked());
		adapter.notifyItemChanged(position);
		onItemChanged(item, position);
	}

	@Override
	public void onHeaderClicked(HeaderItem item, int position) {
		if (adapter.getExpandedPosition() >= 0) {
			seekBar.setVisibility(View.GONE);
			adapter.setExpandedPosition(RecyclerView.NO_POSITION);
		}
		onItemChanged(item, position);
	}

	/**
	 * Called once in onViewCreated to fill the adapter; subclasses call it again and pass the
	 * result to adapter.setItems to rebuild the rows.
	 */
	protected abstract List<SettingItem> buildItems();

	/**
	 * Empty hook, reached on each switch toggle and header tap, and each time a slider drag ends.
	 */
	protected void onItemChanged(SettingItem item, int position) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView = view.findViewById(R.id.df);
		// With no item animator, the frequent notifyItemChanged calls made while dragging redraw
		// rows without change animations.
		recyclerView.setItemAnimator(null);
		recyclerView.setLayoutManager(new LinearLayoutPagerManager(requireContext(), RecyclerView.HORIZONTAL, 5, false));
		adapter = new OptionAdapter(buildItems());
		adapter.setListener(this);
		recyclerView.setAdapter(adapter);
		seekBar = view.findViewById(R.id.dh);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.u, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scoping to the parent fragment lets sibling fragments share one DesignViewModel;
		// requireParentFragment throws IllegalStateException if this fragment has no parent
		// fragment.
		settingsModel = new ViewModelProvider(requireParentFragment()).get(DesignViewModel.class);
		preferenceStore = AppHolder.getConfig();
	}

	@Override
	public void onSeekItemSelected(SeekItem item, int position) {
		// Tapping the expanded slider again collapses it; tapping any other slider moves the
		// shared SeekBar to that row.
		if (adapter.getExpandedPosition() == position) {
			seekBar.setVisibility(View.GONE);
			adapter.setExpandedPosition(RecyclerView.NO_POSITION);
		} else {
			adapter.setExpandedPosition(position);
			seekBar.setVisibility(View.VISIBLE);
			// The listener is removed first so that setMax and setProgress below do not write back
			// into the item.
			seekBar.setOnSeekBarChangeListener(null);
			// The SeekBar starts at 0, so the item's range is shifted: for range 10..127, max is
			// 117, and a value of 80 gives progress 70.
			seekBar.setMax(item.getMax() - item.getMin());
			seekBar.setProgress(item.getValue() - item.getMin());
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Maps progress back, for example 70 + 10 = 80; the item updates on every
					// move, but subclasses hear of it only when the drag stops.
					item.setValue(progress + item.getMin());
					adapter.notifyItemChanged(position);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					onItemChanged(item, position);
				}
			});
		}
	}
}

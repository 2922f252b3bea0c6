/*
 * Lets the user choose how the home logo is shown and tune its size and style. A logo type in
 * AppConfig, stored with the logo markup string, selects the mode: 0 reset, 1 an imported image, 2
 * and 3 entered in an input dialog, and 4 a line break. The option dialog uses the current type as
 * its checked index, and its picked position selects the same type, so positions and types line
 * up. buildItems shows rows by type, and row changes write into the LogoInfo taken from the view
 * model, then push it with updateLogoInfo.
 */
package mark.via.settings.appearance;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import app.picker.DataChecker;
import app.picker.PickImageContract;
import app.resources.Lifecycles;
import app.resources.ResourceUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import com.valmeno.support.dialog.DialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import mark.via.gip.R;
import mark.via.settings.appearance.model.option.HeaderItem;
import mark.via.settings.appearance.model.option.SeekItem;
import mark.via.settings.appearance.model.option.SettingItem;
import mark.via.home.model.LogoInfo;
import mark.via.util.ImageSaver;

public class LogoSettingsFragment extends AbstractSettingsFragment {
	/**
	 * Taken from the view model in onCreate; edits are pushed back through updateLogoInfo.
	 */
	private LogoInfo logoSettings;
	// Opens the image picker for a custom logo
	private final ActivityResultLauncher<Void> pickLogoLauncher = registerForActivityResult(new PickImageContract(),
			this::importLogo);

	private void onLogoDialogResult(boolean override, View view, DialogBuilder.Result dialog) {

		// Reads the first input field; a null value ends the method without saving or notifying.
		String logo = dialog.values[0];
		if (logo == null) return;

		// For position 3, an entry that is a substring of the default asset logo markup is not
		// saved, and no type is set.
		if (override && !"<img class=\"smaller\" src=\"file:///android_asset/logo.svg\" />".contains(logo)) {
			preferenceStore.setLogo(logo);
			preferenceStore.setLogoType(3);
			adapter.setItems(buildItems());
		} else if (!override) {
			preferenceStore.setLogoType(2);
			preferenceStore.setLogo(logo);
			adapter.setItems(buildItems());
		}
		// Runs whether or not a value was saved above.
		DataChecker.getInstance().check(13);
		settingsModel.notifyHomeChanged();

	}

	private void onLogoOptionSelected(AdapterView parent, View view, int position, long id) {
		// Positions match the entries of R.array.h and the logo types 0 to 4.
		switch (position) {
			case 0:
				resetLogo();
				break;
			case 1:
				try {
					pickLogoLauncher.launch(null);
				} catch (ActivityNotFoundException e) {
					Timber.e(e);
				}
				break;
			case 2:
			case 3:
				// position > 2 is true only for 3, which stores type 3; position 2 stores type 2.
				showLogoDialog(position > 2);
				break;
			case 4:
				preferenceStore.setLogo("<br>");
				preferenceStore.setLogoType(4);
				adapter.setItems(buildItems());
				DataChecker.getInstance().check(13);
				settingsModel.notifyHomeChanged();
				break;
		}
	}

	private void applyLogoFile(String logoPath) {
		preferenceStore.setLogoType(1);
		preferenceStore.setLogo("<img class=\"smaller\" src=\"file://" + logoPath + "\" />");
		DataChecker.getInstance().check(13);
		// An imported image starts at 80 x 80 with the corner radius at the top of its 0..100 range.
		logoSettings.setHeight(80);
		logoSettings.setWidth(80);
		logoSettings.setRadius(100);
		adapter.setItems(buildItems());
		settingsModel.requestCacheClear();
		settingsModel.updateLogoInfo(logoSettings);
	}

	private void importLogo(Uri uri) {
		ImageSaver.save(requireContext(), uri, "logo", ".png").
				observeOn(AndroidSchedulers.mainThread()).
				to(Lifecycles.bindTo(getViewLifecycleOwner())).
				subscribe(
						this::applyLogoFile,
						Timber::e
				);
	}

	private void showLogoDialog(boolean random) {
		int type = preferenceStore.getLogoType();
		String logo = "";
		// The current logo is filled in only for types 2 and 3, or for type 1 when opened from
		// position 3; types 0 and 4 start empty.
		if (type != 0 && (type != 1 || random) && type != 4) logo = preferenceStore.getLogo();

		DialogBuilder.create(requireContext()).
				title(random ? R.string.gf : R.string.ma).
				input(0, logo, "", 4).
				positiveButton(android.R.string.ok, (view, dialog) -> onLogoDialogResult(random, view, dialog)).
				negativeButton(android.R.string.cancel, null).
				show();
	}

	private void showOptionDialog() {
		DialogBuilder.create(requireContext()).
				title(R.string.lg).
				singleChoiceItems(R.array.h, preferenceStore.getLogoType(), this::onLogoOptionSelected).
				show();
	}

	private void resetLogo() {
		preferenceStore.setLogoType(0);
		preferenceStore.setLogo("");
		DataChecker.getInstance().check(13);
		// After a reset, width 0 shows on the width slider as its special value 10.
		logoSettings.setHeight(72);
		logoSettings.setWidth(0);
		logoSettings.setRadius(0);
		adapter.setItems(buildItems());
		settingsModel.updateLogoInfo(logoSettings);
	}

	@Override
	protected List<SettingItem> buildItems() {
		int type = preferenceStore.getLogoType();
		List<SettingItem> items = new ArrayList<>();
		SettingItem optionItem = null;

		// Option
		items.add(SettingItem.headerBuilder(1).
				title(getString(R.string.lg)).
				icon(ContextCompat.getDrawable(requireContext(), R.drawable.c0)).
				summary(ResourceUtil.getStringArrayItem(requireContext(), R.array.h, preferenceStore.getLogoType())).
				build()
		);

		// Types 0 and 1 get width, height and corner radius rows. Type 2 gets text size and style rows.
		// Types 3 and 4 show only the option row.
		if (type != 0 && type != 1) {
			if (type == 2) {
				// Custom logo size
				items.add(SettingItem.seekBuilder(5).
						title(getString(R.string.l7)).
						icon(ContextCompat.getDrawable(requireContext(), R.drawable.bt)).
						range(10, 63).
						value(logoSettings.getTextSize()).
						format("%dpx").
						build()
				);

				String summary = null;
				// Lists the bold and italic labels; trim drops the spare space when only one
				// applies, and the summary stays null when neither does.
				if (logoSettings.isBold() || logoSettings.isItalic()) {
					String tells = logoSettings.isBold() ? getString(R.string.bv) : "";
					String random = logoSettings.isItalic() ? getString(R.string.gy) : "";
					summary = String.format(
							Locale.getDefault(),
							"%s %s",
							tells,
							random
					).trim();
				}

				optionItem = SettingItem.headerBuilder(6).
						title(getString(R.string.fr)).
						icon(ContextCompat.getDrawable(requireContext(), R.drawable.bu)).
						summary(summary).
						build();
			}
		} else {
			// A stored width of 0 is shown as 10, the slider's special value labelled R.string.am;
			// onItemChanged maps 10 back to 0.
			items.add(SettingItem.seekBuilder(3).
					title(getString(R.string.o3)).
					icon(ContextCompat.getDrawable(requireContext(), R.drawable.cu)).
					range(10, 127).
					value(logoSettings.getWidth() == 0 ? 10 : logoSettings.getWidth()).
					format("%dpx").
					specialValue(10, getString(R.string.am)).
					build()
			);

			items.add(SettingItem.seekBuilder(2).
					title(getString(R.string.g5)).
					icon(ContextCompat.getDrawable(requireContext(), R.drawable.a7)).
					range(10, 127).
					value(logoSettings.getHeight() == 0 ? 10 : logoSettings.getHeight()).
					format("%dpx").
					specialValue(10, getString(R.string.am)).
					build()
			);

			// Corner radius
			optionItem = SettingItem.seekBuilder(4).
					title(getString(R.string.cp)).
					icon(ContextCompat.getDrawable(requireContext(), R.drawable.c9)).
					range(0, 100).
					value(logoSettings.getRadius()).
					format("%d%%").
					specialValue(-1, null).
					build();
		}
		// The style header or the radius slider goes last; it is null for types 3 and 4, which
		// show only the option row.
		if (optionItem != null) items.add(optionItem);
		return items;
	}

	@Override
	protected void onItemChanged(SettingItem setting, int position) {
		super.onItemChanged(setting, position);
		int seekValue = 0;

		if (setting instanceof SeekItem) {
			SeekItem item = (SeekItem) setting;
			// A slider at its special value saves 0; for example, width at 10 saves 0 and width at
			// 11 saves 11. For non-slider rows, seekValue stays 0 and is unused.
			seekValue = item.getValue() == item.getSpecialValue() ? 0 : item.getValue();
		}

		switch (setting.getId()) {
			case 1:
				showOptionDialog();
				// Returns without updateLogoInfo; the chosen option saves its own changes.
				return;
			case 3:
				logoSettings.setWidth(seekValue);
				break;
			case 2:
				logoSettings.setHeight(seekValue);
				break;
			case 4:
				// The corner radius is stored as shown. Its special value of -1 lies outside 0..100, so no
				// slider position is special.
				logoSettings.setRadius(((SeekItem) setting).getValue());
				break;
			case 5:
				logoSettings.setTextSize(((SeekItem) setting).getValue());
				break;
			case 6:
				// Cycles through none, bold, italic and both
				int settings = (logoSettings.isBold() ? 1 : 0) +
						(logoSettings.isItalic() ? 2 : 0) + 1;
				if (settings > 3) settings = 0;
				logoSettings.setBold((settings & 1) != 0);
				logoSettings.setItalic((settings & 2) != 0);
				settingsModel.updateLogoInfo(logoSettings);
				String summary = null;
				if (logoSettings.isBold() || logoSettings.isItalic()) {
					String tells = logoSettings.isBold() ? getString(R.string.bv) : "";
					String random = logoSettings.isItalic() ? getString(R.string.gy) : "";
					summary = String.format(
							Locale.getDefault(),
							"%s %s",
							tells,
							random
					).trim();
				}

				// Only this header's summary changes, so the row is updated in place instead of
				// rebuilding the whole list.
				HeaderItem item = (HeaderItem) setting;
				item.setSummary(summary);
				adapter.notifyItemChanged(position);
				return;
			default:
				return;
		}
		// Saves the width, height, radius and text size changes made above.
		settingsModel.updateLogoInfo(logoSettings);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, which sets settingsModel.
		logoSettings = settingsModel.getLogoInfo();
	}
}

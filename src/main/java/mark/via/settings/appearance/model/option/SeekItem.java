/*
 * A setting row holding a range, a value, a format string and an optional special value with its
 * own label. getSummary turns the value into the row's text. The Builder sets these fields in
 * place and build returns that same item. Nothing clamps the value to min..max, so callers must
 * keep it within range.
 */
package mark.via.settings.appearance.model.option;

import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * A value in min..max, edited with the panel's seek bar. The value shows through format, or as
 * the special label when it equals the special value.
 */
public class SeekItem extends SettingItem {
    private int min;
    private int max;
    private int value;
    private String format = "%d";
    /**
     * Integer.MIN_VALUE when no special value is set, so any value a slider produces never equals
     * it.
     */
    private int specialValue = Integer.MIN_VALUE;
    private String specialLabel;

    SeekItem(int id) {
        super(id);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getSpecialValue() {
        return specialValue;
    }

    @Override
    public String getSummary() {
        // The label is used only when both the special value and the label are set. With 24 and
        // its label, a value of 24 shows the label, while 40 with "%dpx" shows "40px".
        if (value == specialValue && specialLabel != null) {
            return specialLabel;
        }
        return String.format(Locale.getDefault(), format, value);
    }

    public static class Builder {
        private final SeekItem item;

        Builder(SeekItem item) {
            this.item = item;
        }

        public Builder title(String title) {
            item.title = title;
            return this;
        }

        public Builder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        /**
         * Neither bound is checked against the other or against the value.
         */
        public Builder range(int min, int max) {
            item.min = min;
            item.max = max;
            return this;
        }

        public Builder value(int value) {
            item.value = value;
            return this;
        }

        public Builder format(String format) {
            item.format = format;
            return this;
        }

        public Builder specialValue(int value, String label) {
            item.specialValue = value;
            item.specialLabel = label;
            return this;
        }

        public SeekItem build() {
            return item;
        }
    }
}

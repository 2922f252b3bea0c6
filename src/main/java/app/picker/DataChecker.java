/*
 * Tracks, for each integer position, a checked flag and an optional string in two sparse maps.
 * Both maps live in one shared instance from getInstance, so every caller sees the same state.
 * serializeChecked and parseChecked turn the checked set into a comma-separated list of positions
 * and back, so a saved list can restore the flags.
 */
package app.picker;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

public class DataChecker {
    private final SparseBooleanArray booleanData;
    private final SparseArray<String> stringData;
    /**
     * Created lazily by getInstance on first use and then reused through this static field.
     */
    private static DataChecker instance;

    private DataChecker() {
        booleanData = new SparseBooleanArray();
        stringData = new SparseArray<>();
    }

    public static DataChecker getInstance() {
        if (instance == null) {
            instance = new DataChecker();
        }
        return instance;
    }

    /**
     * A position that was never stored reads as false, the default of SparseBooleanArray.get.
     */
    public boolean isChecked(int dataPos) {
        return booleanData.get(dataPos);
    }

    /**
     * 序列化当前选中的数据，逗号分隔
     */
    public String serializeChecked() {
        // Only true entries are written, in ascending key order because SparseBooleanArray keeps
        // its keys sorted. For entries 2→true, 4→false, 7→true the result is "2,7"; with nothing
        // checked it is the empty string.
        var ret = new StringBuilder();
        for (int i = 0, size = booleanData.size(); i < size; ++i) {
            if (booleanData.valueAt(i)) {
                ret.append(ret.length() > 0 ? "," : "")
                        .append(booleanData.keyAt(i));
            }
        }
        return ret.toString();
    }

    public String getString(int dataPos) {
        return stringData.get(dataPos);
    }

    public void uncheck(int dataPos) {
        booleanData.put(dataPos, false);
    }

    /**
     * <p>
     * 解析已选择的数据并存储，用逗号分隔
     * </p>
     *
     * @param data 已选择的数据
     */
    public void parseChecked(String data) {
        // A null or empty list clears every checked flag, while a non-empty one only adds flags to
        // those already stored.
        if (data == null || data.isEmpty()) {
            booleanData.clear();
            return;
        }

        int size = data.length();
        var tempData = new StringBuilder();
        for (int i = 0; i < size; ++i) {
            char ch = data.charAt(i);
            // Spaces are dropped anywhere, and a comma or the last character ends a token; only
            // tokens made of digits are kept. Tracing "3, 5,x": "3" is checked at the first comma,
            // "5" at the second, and "x" is discarded, so positions 3 and 5 become checked.
            if (ch != ' ') {
                if (ch != ',') {
                    tempData.append(ch);
                }
                if (ch == ',' || i == size - 1) {
                    if (tempData.length() > 0 && TextUtils.isDigitsOnly(tempData)) {
                        int dataPos = Integer.parseInt(tempData.toString());
                        if (!booleanData.get(dataPos)) {
                            booleanData.put(dataPos, true);
                        }
                    }
                    // The buffer is emptied after every token, rejected ones included, so a bad
                    // token never runs into the next.
                    tempData.delete(0, tempData.length());
                }
            }
        }
    }

    public void putString(int dataPos, String data) {
        // A null string removes the entry, so getString then returns null for that position.
        if (data == null) {
            stringData.remove(dataPos);
        } else {
            stringData.put(dataPos, data);
        }
    }

    public void check(int dataPos) {
        booleanData.put(dataPos, true);
    }

    /** The settings screens' name for check (158: the web settings changed). */
    public void notifyChanged(int dataPos) {
        check(dataPos);
    }

    /**
     * Called with no arguments it changes nothing.
     */
    public void checkAll(int... dataPosArr) {
        for (var dataPos : dataPosArr) {
            booleanData.put(dataPos, true);
        }
    }

    @Override
    public String toString() {
        return "DataChecker{" +
                "mBooleanData=" + booleanData +
                ", mStringData=" + stringData +
                '}';
    }
}

/*
 * Chooses one name from a colon-separated list using a matching list of integer weights and a
 * number from the caller. pick and pickFiltered lay the weights out over a scale of 10000 and walk
 * it with the number. pickSequential uses the number modulo the total weight. split and
 * parseWeights turn the config strings into these arrays. Weights that are zero, negative or
 * unparsable are skipped.
 */
package mark.via.config;

import java.util.ArrayList;
import java.util.List;

public class WeightedPicker {

    private static boolean contains(String[] array, String key) {
        if (key == null)
            return false;
        if (array != null && array.length > 0) {
            for (String item : array) {
                // The match ignores case, so "BD" matches "bd".
                if (key.equalsIgnoreCase(item))
                    return true;
            }
        }
        return false;
    }

    public static String pick(String keys, String values, int value) {
        int[] weight = parseWeights(values);
        return pickWeighted(split(keys), weight, value);
    }

    public static String pickFiltered(String keys, String values, int value, String only) {
        if (only == null || only.isEmpty()) {
            return pick(keys, values, value);
        }

        String[] array = split(only);
        if (array.length <= 0) {
            return pick(keys, values, value);
        }

        String[] key = split(keys);
        int[] weight = parseWeights(values);
        for (int i = 0; i < key.length; i++) {
            // Only keys that have a weight can be zeroed. Weights past the end of the key list are
            // left as they are.
            if (i < weight.length && !contains(array, key[i])) {
                weight[i] = 0;
            }
        }

        return pickWeighted(key, weight, value);
    }

    private static String pickWeighted(String[] array, int[] weight, int value) {
        if (array.length <= 0)
            return null;
        // One weight or none leaves nothing to choose between, so the first key is returned.
        if (weight.length <= 1)
            return array[0];

        int length = Math.min(array.length, weight.length);
        int total = 0;
        for (int i = 0; i < length; i++) {
            if (weight[i] > 0)
                total += weight[i];
        }

        if (total <= 0)
            return array[0];

        // Integer division is used. With weights 3:2 the unit is 2000: value 5000 minus 6000 goes
        // to 0 or below and picks the first key, while 7000 leaves 1000, which the second weight
        // (4000) covers. Values beyond the scaled sum return array[0].
        int unit = 10000 / total;
        for (int i = 0; i < weight.length; i++) {
            if (weight[i] <= 0)
                continue;
            value -= weight[i] * unit;
            if (value <= 0) {
                // Math.min keeps the index inside array when there are more weights than keys.
                return array[Math.min(i, array.length - 1)];
            }
        }

        return array[0];
    }

    public static String pickSequential(String keys, String values, int seq) {
        int[] weight = parseWeights(values);
        return pickByRemainder(split(keys), weight, seq);
    }

    private static String pickByRemainder(String[] array, int[] weight, int seq) {
        if (array.length <= 0)
            return null;
        if (weight.length <= 1)
            return array[0];

        int total = 0;
        for (int value : weight) {
            if (value > 0)
                total += value;
        }

        if (total <= 0)
            return array[0];

        // With 13:1 the total is 14. seq 14 gives 0, which picks the last key, and seq 13 uses up
        // the first weight exactly and picks the first key. A negative seq gives a value that is
        // already 0 or below, which picks the first positive weight.
        int value = seq % total;
        if (value == 0)
            return array[array.length - 1];

        for (int i = 0; i < weight.length; i++) {
            if (weight[i] <= 0)
                continue;
            value -= weight[i];
            if (value <= 0)
                return array[Math.min(i, array.length - 1)];
        }

        return array[0];
    }

    public static int[] parseWeights(String values) {
        String[] array = split(values);
        if (array.length <= 0)
            return new int[0];
        int[] result = new int[array.length];
        for (int i = 0; i < result.length; i++) {
            // A piece that does not parse counts as weight 0, and pickers skip it.
            int value = 0;
            try {
                value = Integer.parseInt(array[i]);
            } catch (NumberFormatException ignored) {}
            result[i] = value;
        }

        return result;
    }

    // Splits on ':' unless it is escaped as "\:".
    public static String[] split(String text) {
        if (text == null || text.isEmpty())
            return new String[0];

        List<String> array = new ArrayList<>();
        int start = 0;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int end;
            // A ':' right after a backslash is not a separator. For example "a\:b:c" splits into
            // "a:b" and "c".
            if (chars[i] == ':' && (i < 1 || chars[i - 1] != '\\')) {
                end = i;
            } else if (i == chars.length - 1) {
                end = chars.length;
            } else {
                continue;
            }

            // Empty pieces are dropped, so "a::b" gives "a" and "b". Pieces are trimmed only after
            // this check, so a piece of spaces is kept as "".
            if (end > start)
                array.add(text.substring(start, end).replace("\\:", ":").trim());
            start = end + 1;
        }

        return array.toArray(new String[0]);
    }

}

/*
 * Pairs a numeric id with the comma-separated patterns split from one string; a null or empty
 * string gives an empty array.
 */
package mark.via.model;

import app.resources.ViewDefaults;

import java.util.Arrays;

public class ScriptMeta {

    private final int id;
    private final String[] patterns;

    public ScriptMeta(int id, String pattern) {
        this.id = id;
        this.patterns = pattern != null && !pattern.isEmpty()
            ? ViewDefaults.split(pattern, ',').toArray(new String[0]) : new String[0];
    }

    public int getId() {
        return id;
    }

    public String[] getPatterns() {
        // Returns the held array itself, so callers share it.
        return patterns;
    }

    @Override
    public String toString() {
        return "ScriptMeta{" +
                "id=" + id +
                ", patterns=" + Arrays.toString(patterns) +
                '}';
    }
}

/*
 * Stores the engine's subscriptions and custom rules as plain line files. Both go through one
 * write helper that writes a temporary file and then moves it over the target. Subscriptions pass
 * through FilterRule.serialize and deserialize, while custom rules stay raw strings.
 */
package app.adblock.rule.engine.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import app.adblock.rule.FilterRule;
import mark.via.util.FileUtils;

/**
 * The engine's saved lists: the subscriptions in the save file (one FilterRule.serialize() line
 * each) and, next to it, the custom rules in custom.txt (one rule a line, newest last), which the
 * custom-rules screen reads too.
 */
public class RuleListSource {
    private final File saveFile;
    private final File customFile;

    public RuleListSource(String saveFile) {
        this.saveFile = new File(saveFile);
        // custom.txt is resolved against the save file's folder, so the two files always share a
        // directory.
        this.customFile = new File(this.saveFile.getParentFile(), "custom.txt");
    }

    public File getCustomFile() {
        return customFile;
    }

    public List<String> readCustomRules() {
        return FileUtils.readLines(customFile.getPath());
    }

    public void writeCustomRules(List<String> rules) {
        write(customFile, rules);
    }

    public boolean isSaved() {
        return saveFile.exists();
    }

    public List<FilterRule> readSubscriptions() {
        List<FilterRule> list = new ArrayList<>();
        for (String line : FileUtils.readLines(saveFile.getPath())) {
            // Lines that FilterRule.deserialize turns into null are dropped, so one unreadable
            // line loses only that subscription.
            FilterRule rule = FilterRule.deserialize(line);
            if (rule != null) {
                list.add(rule);
            }
        }
        return list;
    }

    public void writeSubscriptions(List<FilterRule> subscriptions) {
        List<String> lines = new ArrayList<>();
        for (FilterRule rule : subscriptions) {
            lines.add(rule.serialize());
        }
        write(saveFile, lines);
    }

    /**
     * Writes through a temporary file, so a failed write keeps the old list.
     */
    private static void write(File file, List<String> lines) {
        // The temporary file is the target's path plus ".tmp", in the same folder as the target,
        // which the replacing move below relies on.
        File temp = new File(file.getPath() + ".tmp");
        try {
            Files.write(temp.toPath(), lines, StandardCharsets.UTF_8);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The error is swallowed after the temporary file is removed: the caller gets no
            // signal, and the target keeps its earlier contents.
            temp.delete();
        }
    }
}

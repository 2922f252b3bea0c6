/*
 * Collects offline pages by listing each configured directory for saved .mht files, plus .pdf
 * files where the path contains "mark.via.gp", and returns them newest first. The constructor
 * drops null and empty paths once; scan skips directories that are missing, plain files or
 * unreadable.
 */
package mark.via.offline.scan;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mark.via.model.OfflinePage;

public class DirectoryPageScanner implements PageScanner {
    // 离线页面所在目录
    private String[] dirs;

    public DirectoryPageScanner(String[] dirs) {
        if (dirs == null || dirs.length == 0) {
            this.dirs = new String[0];
        } else {
            this.dirs = new String[dirs.length];
            int i = 0;
            for (String dir : dirs) {
                if (dir != null && !dir.isEmpty()) {
                    this.dirs[i++] = dir;
                }
            }
            // Non-empty paths are packed to the front and the array cut to their count, so {"a",
            // null, ""} becomes {"a"}.
            this.dirs = Arrays.copyOf(this.dirs, i);
        }
    }

    @Override
    public List<OfflinePage> scan() {

        List<OfflinePage> pages = new ArrayList<>();
        FilenameFilter nt = null;

        for (String p : dirs) {
            File d = new File(p);
            if (!d.exists() || d.isFile() || !d.canRead()) {
                continue;
            }

            if (p.contains("mark.via.gp")) {
                // 该目录下同时列出 pdf 文件
                nt = (dir, filename) ->
                        filename.endsWith(".mht") || filename.endsWith(".pdf");
            } else {
                nt = (dir, filename) -> filename.endsWith(".mht");
            }

            final File[] files = d.listFiles(nt);
            if (files == null || files.length == 0) {
                continue;
            }
            for (File f : files) {
                // Both extensions are four characters, so dropping the last four turns "notes.mht"
                // into the title "notes".
                OfflinePage vo = new OfflinePage(f.getPath(), f.getName().substring(0, f.getName().length() - 4), f.lastModified());
                pages.add(vo);
            }
        }

        // Newest modification time first; the sort is stable, so pages with equal times keep their
        // listing order.
        Collections.sort(pages, (o1, o2) -> {
            if (o1.getLastModified() == o2.getLastModified()) {
                return 0;
            } else if (o1.getLastModified() > o2.getLastModified()) {
                return -1;
            }
            return 1;
        });
        return pages;
    }
}

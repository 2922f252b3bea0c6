/*
 * Timber tree that writes log lines to rotating files through java.util.logging. The Builder
 * creates the directory, a fresh Logger and a FileHandler capped at 1 MiB per file with a set
 * number of generations, and it returns null if any of that fails. Each log call is filtered by
 * the minimum priority, formatted here into one text line and passed to the Logger, whose handler
 * writes only the message text. getLogFiles rebuilds the generation paths from the same pattern
 * and count, and lists the files that exist.
 */
package mark.via.base;

import android.util.Log;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import timber.log.Timber;

/**
 * 将日志输出到文件中
 */
public class FileLogTree extends Timber.Tree {
    private final FileHandler handler;
    private final Logger logger;
    private final String path;
    private final int fileCount;
    /**
     * Android priority below which calls are dropped in log. It is Log.DEBUG (3) by default, so
     * VERBOSE (2) is filtered out.
     */
    private final int minLevel;

    private FileLogTree(Logger logger, FileHandler handler, String path, int fileCount, int minLevel) {
        this.logger = logger;
        this.handler = handler;
        this.path = path;
        this.fileCount = fileCount;
        this.minLevel = minLevel;
    }


    /**
     * Builds one line as [timestamp] letter/tag(thread): message. For example, WARN with tag "Net"
     * and message "timeout" gives "[<time>] W/Net(<thread>): timeout", and a null tag leaves that
     * slot empty. Timestamp.toString prints local time with fractional seconds.
     */
    private String formatMessage(int priority, String tag, String message) {
        StringBuilder builder = new StringBuilder();
        Timestamp t = new Timestamp(System.currentTimeMillis());
        return builder.append('[').append(t.toString()).append(']')//
                .append(' ').append(priorityName(priority)).append('/').append(tag == null ? "" : tag).append('(').append(Thread.currentThread().toString()).append(')')//
                .append(":").append(' ')//
                .append(message).toString();
    }

    /**
     * Maps Android priorities onto java.util.logging levels. Since the Logger is set to Level.ALL,
     * the level only tags the record, and the real filtering is the minLevel check in log.
     */
    private Level toLevel(int priority) {
        switch (priority) {
            case Log.ERROR:
            case Log.ASSERT:
                return Level.SEVERE;
            case Log.WARN:
                return Level.WARNING;
            case Log.INFO:
                return Level.INFO;
            case Log.DEBUG:
                return Level.FINE;
            case Log.VERBOSE:
                return Level.FINER;
            default:
                return Level.FINEST;
        }
    }

    /**
     * ASSERT prints as WTF, and any unknown priority falls through to D.
     */
    private String priorityName(int priority) {
        switch (priority) {
            case Log.ASSERT:
                return "WTF";
            case Log.ERROR:
                return "E";
            case Log.WARN:
                return "W";
            case Log.INFO:
                return "I";
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
            default:
                return "D";
        }
    }

    /**
     * Rebuilds the rotation file names. A "%g" in the path is replaced by the generation index;
     * otherwise ".index" is appended, as FileHandler does only for more than one file.
     */
    private String pathFor(int index) {
        if (path.contains("%g")) {
            return path.replace("%g", String.valueOf(index));
        }
        return fileCount > 1 ? path + "." + index : path;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // 过滤等级
        if (priority < minLevel) return;
        // The message goes out as its own record, so a throwable follows as a second record at the
        // same level with an empty message.
        logger.log(toLevel(priority), formatMessage(priority, tag, message));
        // 记录异常
        if (t != null) {
            logger.log(toLevel(priority), "", t);
        }
    }


    /**
     * 获取所有日志文件
     */
    public List<File> getLogFiles() {
        List<File> files = new ArrayList<>();
        // Generations 0 to fileCount-1 are checked. With pattern "/x/log" and count 3 that is
        // /x/log.0, /x/log.1 and /x/log.2, and any not yet written are skipped.
        for (int i = 0; i < fileCount; i++) {
            File file = new File(pathFor(i));
            if (file.exists() && file.isFile()) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Each call builds a new Logger instead of looking one up by name, so every built tree starts
     * with its own empty handler list.
     */
    private static class NamedLogger extends Logger {
        private NamedLogger(String name) {
            super(name, null);
        }

        public static Logger getLogger(String name) {
            return new NamedLogger(name);
        }
    }

    private static class MessageFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            // Writes the message text, one record a line. Time, level, tag and thread are already
            // part of it from formatMessage.
            return record.getMessage() + System.lineSeparator();
        }
    }


    public static class Builder {
        private String fileName = "log";
        private String directory = "";
        private int minLevel = Log.DEBUG;
        /**
         * Number of rotated files. FileHandler rejects a count below 1; build catches that and
         * returns null.
         */
        private int fileCount = 3;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder setCount(int fileCount) {
            this.fileCount = fileCount;
            return this;
        }

        public Builder setPattern(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setMinLevel(int minLevel) {
            this.minLevel = minLevel;
            return this;
        }

        public FileLogTree build() {
            String logPath;
            File dir = new File(directory);
            if (!dir.isDirectory()) {
                //创建文件夹
                if (!dir.mkdirs()) {
                    Timber.w("The directory can not be make");
                    return null;
                }
            }
            File log = new File(dir, fileName);
            logPath = log.getAbsolutePath();
            Logger logger = NamedLogger.getLogger("FileLoggerTree");
            logger.setLevel(Level.ALL);
            // 设置处理器
            FileHandler handler = null;
            try {
                if (logger.getHandlers().length == 0) {
                    // 1 << 20 is 1048576 bytes per file before rotation. The final true appends to
                    // existing files instead of truncating them.
                    handler = new FileHandler(logPath, 1 << 20, fileCount, true);
                    handler.setFormatter(new MessageFormatter());
                    logger.addHandler(handler);
                } else {
                    handler = (FileHandler) logger.getHandlers()[0];
                }
            } catch (Exception e) {
                Timber.e(e);
            }
            // Callers must handle null, which is returned here and also when the directory cannot
            // be made.
            if (handler == null) return null;
            return new FileLogTree(logger, handler, logPath, fileCount, minLevel);
        }
    }
}

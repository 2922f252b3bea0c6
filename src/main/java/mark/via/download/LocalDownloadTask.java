package mark.via.download;

import app.download.db.model.DownloadTask;

/**
 * A file found in the downloads folder (DownloadFiles.DEFAULT_PATH) with no task of its own.
 */
public class LocalDownloadTask extends DownloadTask {
}

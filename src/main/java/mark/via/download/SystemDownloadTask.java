package mark.via.download;

import app.download.db.model.DownloadTask;

/**
 * A download the system DownloadManager runs for the app (see DownloadHelper); its id is the
 * system's download id.
 */
public class SystemDownloadTask extends DownloadTask {
}

package mark.via.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import app.common.download.DownloadManager;
import app.common.download.DownloadManagers;
import app.download.db.model.DownloadTask;
import mark.via.Trampoline;
import mark.via.service.DownloadService;
import mark.via.util.StorageUtils;

/**
 * The download service runs a task in the foreground; the task's notification actions go through
 * DownloadReceiver back to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private FileServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1; the null check turns a
     * missing started-service intent into a plain failure.
     */
    private static ServiceController<DownloadService> run(Intent intent) {
        assertNotNull(intent);
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Waits for the task's notification to offer this action, and presses it.
     */
    private static Intent press(long id, String label) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 500 times with 10 ms sleeps, about five seconds, because the download runs
        // on other threads and notification updates only land once idle() runs the main looper.
        // The id is 1000 plus the task id, so task 1 is read as notification 1001; only the first
        // action's title is compared.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(nm).getNotification(1000 + (int) id);
            if (n != null && n.actions != null && n.actions.length > 0 && label.contentEquals(n.actions[0].title)) {
                n.actions[0].actionIntent.send();
                shadowOf(Looper.getMainLooper()).idle();
                // The second idle lets the PendingIntent reach the receiver, and the service
                // intent that receiver started is then read back.
                return shadowOf(app).getNextStartedService();
            }
            Thread.sleep(10);
        }
        fail("no " + label + " action");
        return null;
    }

    @Test
    public void serviceRunsDownloadsWithNotifications() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        server = new FileServer(FileServer.bytes(2_000_000));
        boolean[] slow = {true};
        server.fault = exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (!slow[0] || range == null) {
                return false;
            }
            // a slow server: the download is still running when the test presses pause
            try (OutputStream out = exchange.getResponseBody()) {
                // Strips the six characters of "bytes=", so "bytes=4096-1999999" gives from 4096
                // and to 1999999.
                String[] ends = range.substring(6).split("-");
                int from = Integer.parseInt(ends[0]);
                int to = Integer.parseInt(ends[1]);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/2000000");
                exchange.sendResponseHeaders(206, to - from + 1);
                // Writes 4096-byte chunks with 20 ms between them: a full 2,000,000-byte range
                // takes about 489 chunks, roughly ten seconds.
                for (int at = from; at <= to; at += 4096) {
                    out.write(server.body, at, Math.min(4096, to - at + 1));
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ignored) {
            }
            // True tells FileServer the exchange is answered; with no Range, or once slow is
            // false, the normal handler serves it.
            return true;
        };
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = DownloadManagers.get(app);
        Uri target = StorageUtils.createDownloadUri(app, Environment.DIRECTORY_DOWNLOADS, "big.bin", "application/octet-stream");
        DownloadTask task = new DownloadTask();
        task.setName("big.bin");
        task.setUrl(server.url());
        task.setStatus(8);
        task.setUri(target);
        long id = manager.insert(task);
        DownloadController.start(app, id);

        // DownloadController.start only left a service intent behind; Robolectric does not start
        // services by itself, so the test does.
        ServiceController<DownloadService> service = run(shadowOf(app).getNextStartedService());

        // foreground, on the service channel; tapping it opens the downloads screen
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("mark.via.FORGROUND", foreground.getChannelId());
        Intent open = shadowOf(foreground.contentIntent).getSavedIntent();
        assertEquals("mark.via.DOWNLOADER", open.getAction());
        assertEquals(Trampoline.class.getName(), open.getComponent().getClassName());

        // Pause on the task's notification: the receiver hands it to the service; nothing is left
        // to run, so the service ends
        Intent pause = press(id, "Pause");
        assertEquals("mark.via.receiver.DownloadReceiver.PAUSE", pause.getAction());
        run(pause);
        // The status must settle at 80 after Pause before the service is checked for having
        // stopped itself.
        assertEquals(80, DownloadEngineTest.await(manager, id).getStatus());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Resume on the notification continues the download to its end
        slow[0] = false;
        Intent resume = press(id, "Resume");
        assertEquals("mark.via.receiver.DownloadReceiver.RESUME", resume.getAction());
        ServiceController<DownloadService> again = run(resume);
        assertEquals(100, DownloadEngineTest.await(manager, id).getStatus());
        assertArrayEquals(server.body, Files.readAllBytes(media.file(target).toPath()));
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Download complete", shadowOf(nm).getNotification(1000 + (int) id)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}

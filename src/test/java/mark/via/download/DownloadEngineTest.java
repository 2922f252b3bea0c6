/*
 * Runs the segmented downloader end to end against a local FileServer, mostly through the shared
 * DownloadManager. start inserts a task and resumes it. await then idles the Robolectric main
 * looper and polls the manager's task list until the task ends. The tests check its status, its
 * stored byte counts, the written file and the request log the server keeps. Each test may install
 * server.fault, a lambda that either answers an exchange itself and returns true, or returns false
 * so the server serves the body normally. The server field is shared by the helpers and stopped
 * after every test.
 */
package mark.via.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.common.download.DownloadManager;
import app.common.download.DownloadManagers;
import app.download.DownloadResult;
import app.download.SegmentedDownloader;
import app.download.core.DownloadConfig;
import app.download.db.CachedDownloadStore;
import app.download.db.DownloadStore;
import app.download.db.SqliteDownloadStore;
import app.download.db.entity.TaskStatus;
import app.download.db.model.DownloadChunk;
import app.download.db.model.DownloadTask;
import app.download.listener.ProgressListener;

/**
 * The downloader against a local server, through the app's download manager: chunks, retry,
 * resume with Range and If-Match, and failures.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    /**
     * Created by each test and read by start, the faults and rangedRequests; it stays null in a
     * test that never builds one, which tearDown allows for.
     */
    private FileServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts a download of the current server's base URL into target.
     */
    private long start(DownloadManager manager, File target) {
        return start(manager, target, server.url());
    }

    /**
     * Builds a task that writes to target through a file URI and sets status 8 before the insert.
     * insert returns the stored id, and resume queues the task for the downloader; the caller then
     * waits with await.
     */
    private long start(DownloadManager manager, File target, String url) {
        DownloadTask task = new DownloadTask();
        task.setName(target.getName());
        task.setUrl(url);
        task.setStatus(8);
        task.setUri(Uri.fromFile(target));
        long id = manager.insert(task);
        manager.resume(id);
        return id;
    }

    /**
     * Uses 1000 rounds, about ten seconds, and lets a pause end the wait.
     */
    static DownloadTask await(DownloadManager manager, long id) throws InterruptedException {
        return await(manager, id, 1000, true);
    }

    /**
     * Waits up to rounds × 10 ms for the task to end; a pause ends the wait only when paused is true.
     */
    static DownloadTask await(DownloadManager manager, long id, int rounds, boolean paused) throws InterruptedException {
        // Each round idles the main looper first so that status updates posted there are applied
        // before getAll is read.
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (DownloadTask task : manager.getAll()) {
                // Because && binds tighter than ||, this reads as terminal || (paused && status ==
                // 80), so status 80 ends the wait only when paused is true.
                if (task.getId() == id && (TaskStatus.isTerminal(task.getStatus()) || paused && task.getStatus() == 80)) {
                    // A second idle lets callbacks posted for the final status run before the
                    // caller asserts on the task.
                    shadowOf(Looper.getMainLooper()).idle();
                    return task;
                }
            }
            Thread.sleep(10);
        }
        // fail always throws, so the return after it only satisfies the compiler.
        fail("download did not end: " + manager.getAll());
        return null;
    }

    private File target() throws IOException {
        // Each call makes a new temporary directory, so no two downloads share an output file;
        // file.bin itself is not created here.
        return new File(Files.createTempDirectory("dl").toFile(), "file.bin");
    }

    @Test
    public void downloadsInChunks() throws Exception {
        // 2,100,000 bytes split three ways gives chunks of 700,000: 0-699999, 700000-1399999 and
        // 1400000-2099999.
        server = new FileServer(FileServer.bytes(2_100_000));
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());
        File file = target();

        DownloadTask task = await(manager, start(manager, file));

        assertEquals(100, task.getStatus());
        assertEquals(2_100_000, task.getTotalBytes());
        assertEquals(2_100_000, task.getDownloadedBytes());
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        // the info request, then one ranged request per chunk (3, the task's concurrency)
        assertEquals(4, server.requests.size());
        assertTrue(server.requests.contains("GET bytes=0-699999 null"));
        assertTrue(server.requests.contains("GET bytes=1400000-2099999 null"));
        // the queue lets the task go just after its final status is stored
        for (int i = 0; i < 300 && manager.hasPendingTasks(); i++) {
            Thread.sleep(10);
        }
        assertTrue(!manager.hasPendingTasks());
    }

    @Test
    public void retriesAChunk() throws Exception {
        server = new FileServer(FileServer.bytes(2_100_000));
        // A one-element array lets the lambda flip a flag it cannot reassign, so the 503 is sent
        // only on the first request for the range.
        boolean[] failed = new boolean[1];
        server.fault = exchange -> {
            // Only the last chunk's range is matched; the info request and the other chunks pass
            // through unchanged.
            if ("bytes=1400000-2099999".equals(exchange.getRequestHeaders().getFirst("Range")) && !failed[0]) {
                failed[0] = true;
                respond(exchange, 503);
                return true;
            }
            return false;
        };
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());
        File file = target();

        DownloadTask task = await(manager, start(manager, file));

        assertEquals(100, task.getStatus());
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        // One 503 and then one successful retry make exactly two requests for that range.
        assertEquals(2, server.requests.stream().filter(r -> r.equals("GET bytes=1400000-2099999 null")).count());
    }

    /**
     * A length of -1 sends the status with no body. An IOException is ignored because the exchange
     * is closed either way.
     */
    private static void respond(HttpExchange exchange, int code) {
        try {
            exchange.sendResponseHeaders(code, -1);
        } catch (IOException ignored) {
        }
        exchange.close();
    }

    /** A fault that answers every request with 404. */
    private static boolean notFound(HttpExchange exchange) {
        respond(exchange, 404);
        return true;
    }

    /**
     * The middle chunk's first answer stops halfway (the stream ends early): the task fails the
     * chunk check.
     */
    private DownloadTask cutMiddleChunk(DownloadManager manager, File file) throws Exception {
        boolean[] cut = new boolean[1];
        server.fault = exchange -> {
            // Matches only the middle chunk's range, and only on its first request.
            if ("bytes=700000-1399999".equals(exchange.getRequestHeaders().getFirst("Range")) && !cut[0]) {
                cut[0] = true;
                exchange.getResponseHeaders().add("Content-Range", "bytes 700000-1399999/2100000");
                try {
                    // Declares the full 700,000 bytes but writes only 350,000, up to offset
                    // 1,050,000. The client therefore sees the stream end early, and a resume
                    // needs bytes 1050000-1399999.
                    exchange.sendResponseHeaders(206, 700000);
                    exchange.getResponseBody().write(server.body, 700000, 350000);
                    exchange.getResponseBody().flush();
                } catch (IOException ignored) {
                }
                // Closing an exchange whose declared length was not met may throw; that exception
                // is swallowed so the server thread carries on.
                try {
                    exchange.close();
                } catch (RuntimeException ignored) {
                }
                return true;
            }
            return false;
        };
        DownloadTask task = await(manager, start(manager, file));
        assertEquals(200, task.getStatus());
        assertEquals("downloader.WorkerException: Chunk Verify Failed", task.getErrorMessage());
        return task;
    }

    @Test
    public void resumesWhereAChunkStopped() throws Exception {
        server = new FileServer(FileServer.bytes(2_100_000));
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());
        File file = target();
        DownloadTask task = cutMiddleChunk(manager, file);

        // Resumes the same failed task; its chunks keep their progress, so only the missing tail
        // should be requested.
        manager.resume(task.getId());
        task = await(manager, task.getId());

        assertEquals(100, task.getStatus());
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        // only the missing half is asked for, and only if the file is still the same
        assertTrue(server.requests.toString(), server.requests.contains("GET bytes=1050000-1399999 " + FileServer.ETAG));
    }

    @Test
    public void failsOnHttpErrorAndChangedFile() throws Exception {
        server = new FileServer(FileServer.bytes(100));
        server.fault = DownloadEngineTest::notFound;
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());

        DownloadTask task = await(manager, start(manager, target()));

        assertEquals(200, task.getStatus());
        assertEquals("downloader.HttpException: 404 Not Found", task.getErrorMessage());

        // a file that changed on the server is not resumed: If-Match fails (412)
        server.stop();
        // A fresh server holds the second scenario; cutMiddleChunk installs its own fault, which
        // the lambda below then replaces.
        server = new FileServer(FileServer.bytes(2_100_000));
        task = cutMiddleChunk(manager, target());
        // Every request that carries If-Match, that is each resumed chunk, gets 412 instead of the
        // body.
        server.fault = exchange -> {
            if (exchange.getRequestHeaders().getFirst("If-Match") != null) {
                respond(exchange, 412);
                return true;
            }
            return false;
        };
        manager.resume(task.getId());
        task = await(manager, task.getId());

        assertEquals(200, task.getStatus());
        assertEquals("downloader.HttpException: 412 Precondition Failed", task.getErrorMessage());
    }

    @Test
    public void aFailedRetryWithoutRefererEnds() throws Exception {
        server = new FileServer(FileServer.bytes(100));
        // the first answer is text, so the info request is sent once more without Referer: 404
        server.fault = exchange -> {
            // The log already holds the current request when the fault runs, so only the first
            // request (size 1) gets the text answer and every later one gets 404.
            if (server.requests.size() > 1) {
                respond(exchange, 404);
                return true;
            }
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            try {
                exchange.sendResponseHeaders(200, 100);
                exchange.getResponseBody().write(server.body);
            } catch (IOException ignored) {
            }
            exchange.close();
            return true;
        };
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());

        DownloadTask task = await(manager, start(manager, target()));

        assertEquals(200, task.getStatus());
        assertEquals("downloader.HttpException: 404 Not Found", task.getErrorMessage());
        // Two requests in total: the info request and its single retry without Referer.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void chunksLeftAfterTheLastRoundFailTheDownload() throws Exception {
        server = new FileServer(FileServer.bytes(2_100_000));
        // the first two chunks get 503 seven times, the last one six times: round 7 lowers the
        // limit to one connection, so round 8 runs the first chunk and holds the second back
        Map<String, Integer> asked = new ConcurrentHashMap<>();
        server.fault = exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // The last chunk fails six times and the first two fail seven times, which sets up the
            // connection limit described above.
            int failures = "bytes=1400000-2099999".equals(range) ? 6 : 7;
            // range != null leaves the info request alone, so only chunk requests count and fail.
            if (range != null && asked.merge(range, 1, Integer::sum) <= failures) {
                respond(exchange, 503);
                return true;
            }
            return false;
        };
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());

        DownloadTask task = await(manager, start(manager, target()));

        assertEquals(200, task.getStatus());
        assertEquals("downloader.HttpException: 503 Service Unavailable", task.getErrorMessage());
    }

    @Test
    public void aWorkerThatThrowsFailsTheDownload() throws Exception {
        server = new FileServer(FileServer.bytes(2_100_000));
        DownloadManagers.get(RuntimeEnvironment.getApplication());
        DownloadConfig config = DownloadConfig.getInstance();
        // the disk is full: storing a chunk's progress throws in the chunk worker
        DownloadStore store = new CachedDownloadStore(new SqliteDownloadStore(RuntimeEnvironment.getApplication())) {
            @Override
            public boolean updateChunk(DownloadChunk chunk) {
                throw new SQLiteFullException("database or disk is full");
            }
        };
        DownloadTask task = new DownloadTask();
        task.setName("file.bin");
        task.setUrl(server.url());
        task.setUri(Uri.fromFile(target()));
        // insertTask returns the stored id, which is set on the task so the downloader and the
        // store agree on it.
        task.setId(store.insertTask(task));

        // call runs the downloader on the test thread, outside the manager's queue, so both the
        // result and the task it changes can be checked directly.
        DownloadResult result = new SegmentedDownloader(config.getTaskExecutors(), task, store,
                config.getFileStore(), config.getNetworkMonitor(), new ProgressListener(store)).call();

        assertTrue(result.isError());
        // The downloader sets the failed status on the same task object it was given.
        assertEquals(200, task.getStatus());
    }

    @Test
    public void resumeWithoutRangesStartsFromZero() throws Exception {
        server = new FileServer(FileServer.bytes(100));
        server.fault = DownloadEngineTest::notFound;
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());
        File file = target();
        // A partial file holding the first 40 bytes, as a paused download would leave it.
        Files.write(file.toPath(), Arrays.copyOf(server.body, 40));
        // paused with 40 of 100 bytes from a server without ranges
        DownloadTask task = new DownloadTask();
        task.setName(file.getName());
        task.setUrl(server.url());
        task.setStatus(80);
        task.setUri(Uri.fromFile(file));
        // The info is marked fetched with 100 total bytes, so the resume works from the stored
        // chunk below.
        task.setInfoFetched(true);
        task.setTotalBytes(100);
        long id = manager.insert(task);
        // One chunk covers all 100 bytes with 40 done; it has no start offset set, as a server
        // without ranges would give.
        DownloadChunk chunk = new DownloadChunk();
        chunk.setTaskId(id);
        chunk.setLength(100);
        chunk.setDownloaded(40);
        DownloadConfig.getInstance().getDownloadStore().insertChunks(Collections.singletonList(chunk));

        manager.resume(id);
        task = await(manager, id);

        // Every request still gets 404, so the task fails, but only after the restart from zero
        // has taken effect.
        assertEquals(200, task.getStatus());
        // the file starts over, and so does its stored progress
        assertEquals(0, file.length());
        // A new SqliteDownloadStore reads the database directly, so the reset progress is seen as
        // stored, not as some cached copy.
        assertEquals(0, new SqliteDownloadStore(RuntimeEnvironment.getApplication()).getChunks(id).get(0).getDownloaded());
    }

    /**
     * Starts a download whose chunk requests wait until the returned latch opens, and waits until
     * its three chunks have asked.
     */
    private CountDownLatch holdChunks(DownloadManager manager, File file) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        server.fault = exchange -> {
            // Only chunk requests carry Range, so the info request is answered at once while chunk
            // requests block. The 20-second cap keeps server threads from hanging if a test never
            // opens the latch.
            if (exchange.getRequestHeaders().getFirst("Range") != null) {
                try {
                    latch.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // Returning false after the wait lets the server send the normal body.
            return false;
        };
        start(manager, file);
        // Polls for up to 500 × 10 ms until all three chunk requests have reached the server.
        for (int i = 0; i < 500 && rangedRequests() < 3; i++) {
            Thread.sleep(10);
        }
        assertEquals(3, rangedRequests());
        return latch;
    }

    /**
     * Counts log entries that carried a Range header, whether answered or still blocked.
     */
    private long rangedRequests() {
        return server.requests.stream().filter(r -> r.startsWith("GET bytes=")).count();
    }

    @Test
    public void restartsARunningDownload() throws Exception {
        server = new FileServer(FileServer.bytes(2_100_000));
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());
        File file = target();
        CountDownLatch latch = holdChunks(manager, file);
        // The held download is the only task in the list, so its id is read from the first entry.
        long id = manager.getAll().get(0).getId();

        // Restarts while the three chunk requests are blocked; opening the latch afterwards lets
        // the old run finish unwinding.
        manager.redownload(id);
        latch.countDown();
        // paused is false so that a pause on the way through the restart does not end the wait.
        DownloadTask task = await(manager, id, 1000, false);

        assertEquals(100, task.getStatus());
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        // started over, as one request for the whole file
        assertEquals("GET null null", server.requests.get(server.requests.size() - 1));
    }

    @Test
    public void redownloadsATaskThatFailedBeforeItsChunks() throws Exception {
        server = new FileServer(FileServer.bytes(100));
        server.fault = DownloadEngineTest::notFound;
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());
        File file = target();
        long id = start(manager, file);
        // The first run fails on the info request's 404, before any chunk exists.
        assertEquals(200, await(manager, id).getStatus());

        // A fault that never intercepts, so the server answers normally from now on.
        server.fault = exchange -> false;
        manager.redownload(id);
        DownloadTask task = await(manager, id);

        assertEquals(100, task.getStatus());
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resumeAfterPauseAllWaitsForTheCancelledDownload() throws Exception {
        server = new FileServer(FileServer.bytes(2_100_000));
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());
        File file = target();
        CountDownLatch latch = holdChunks(manager, file);
        long id = manager.getAll().get(0).getId();

        // Pauses while the three chunk requests are still blocked, then asks at once for a resume.
        manager.pauseAll();
        manager.resume(id);
        // 300 ms would give a second downloader time to send its own chunk requests if one had
        // been started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // no second downloader while the cancelled one still waits for its answers
        assertEquals(3, rangedRequests());
        latch.countDown();
        DownloadTask task = await(manager, id, 1000, false);

        assertEquals(100, task.getStatus());
        assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
        // Three blocked requests from the cancelled run plus three from the resumed one.
        assertEquals(6, rangedRequests());
    }

    @Test
    public void aTimeoutIsANetworkErrorNotACancel() throws Exception {
        server = new FileServer(FileServer.bytes(2_100_000));
        // no answer to the info request of the first task nor to the chunks of the second one,
        // until both time out (30 s)
        CountDownLatch latch = new CountDownLatch(1);
        server.fault = exchange -> {
            // Only the first task's URL has a query, which tells the two tasks apart.
            boolean first = exchange.getRequestURI().getQuery() != null;
            // For the first task this blocks the request without Range, its info request; for the
            // second it blocks those with Range, its chunks.
            if (first == (exchange.getRequestHeaders().getFirst("Range") == null)) {
                try {
                    latch.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                // When the latch opens, the exchange is closed without any answer.
                exchange.close();
                return true;
            }
            return false;
        };
        DownloadManager manager = DownloadManagers.get(RuntimeEnvironment.getApplication());
        long info = start(manager, target(), server.url() + "?first");
        long chunks = start(manager, target());

        // 6000 rounds, about 60 s, leave room for the 30-second timeout; by then the second task
        // has also been timing out, so 1000 rounds suffice for it.
        DownloadTask first = await(manager, info, 6000, true);
        DownloadTask second = await(manager, chunks, 1000, true);
        // Frees the server threads still waiting on the latch.
        latch.countDown();

        assertEquals(200, first.getStatus());
        assertEquals("downloader.WorkerException: Network Timeout", first.getErrorMessage());
        assertEquals(200, second.getStatus());
        assertEquals("downloader.WorkerException: Network Timeout", second.getErrorMessage());
    }
}

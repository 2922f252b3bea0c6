package mark.via.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.resources.Navigator;

import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.backup2.AppConfig;
import mark.via.config.CloudConfig;
import mark.via.settings2.AboutFragment;
import server.SyncServer;

/** The update row (Shell.checkForUpdate with FileLoader) and the remote config. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SyncServer server;
    private File data;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        data = tmp.newFolder("server");
        server = new SyncServer("127.0.0.1", 0, data);
        server.start();
        AppConfig.getInstance(app).setServerBase("http://127.0.0.1:" + server.getPort());
        // FileProvider keeps the paths of the first app it served in a static cache; each test has
        // its own app directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            AppDriver.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private ActivityController<Shell> launch() {
        AppDriver.installWebView();
        return AppDriver.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** A newer file on the server is fetched and handed to the app that installs it. */
    @Test
    public void updateRowFetchesNewerVersionAndOpensIt() throws Exception {
        byte[] apk = "new version".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(data, "updates/browser-20230101.apk").toPath(), apk);
        Shell shell = launch().get();
        shadowOf(app).clearNextStartedActivities();

        shell.checkForUpdate();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "browser-20230101.apk");
        assertEquals(FileProvider.getUriForFile(app, "mark.via.gp.provider", saved), open.getData());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    /** Without a newer version the update page itself opens in the browser. */
    @Test
    public void noNewerVersionOpensUpdatePage() throws Exception {
        Files.write(new File(data, "updates/browser-20220826.apk").toPath(), new byte[1]);
        ActivityController<Shell> controller = launch();
        Shell shell = controller.get();
        Navigator.open(AppDriver.browser(shell), AboutFragment.class);
        AppDriver.idle();
        shadowOf(app).clearNextStartedActivities();

        shell.checkForUpdate();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("http://127.0.0.1:" + server.getPort() + "/api/update"), open.getData());
        assertEquals(Shell.class.getName(), open.getComponent().getClassName());
        // Delivered to the running Shell: About closes and the browser shows the page.
        controller.newIntent(open);
        AppDriver.idle();
        assertTrue(AppDriver.browser(shell).isVisible());
        assertEquals(open.getDataString(), AppDriver.browser(shell).getCurrentTab().getUrl());
    }

    /** The server's config, loaded at start, decides the About rows; absent keys keep the defaults; a new tag keeps it. */
    @Test
    public void remoteConfigSetsFlagsAtStart() throws Exception {
        assertTrue(CloudConfig.getInstance().isUpdateEnabled());
        Files.write(new File(data, "config.json").toPath(), "{\"up\": 1, \"smk\": \"remote\"}".getBytes(StandardCharsets.UTF_8));

        launch();
        await(() -> CloudConfig.getInstance().isWechatEnabled());

        assertFalse(CloudConfig.getInstance().isUpdateEnabled());
        CloudConfig.getInstance().setTag(9999);
        assertEquals("remote", CloudConfig.getInstance().getShenmaPid());
        CloudConfig.getInstance().load(null);
    }
}

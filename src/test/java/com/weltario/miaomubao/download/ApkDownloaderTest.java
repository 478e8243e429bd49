package com.weltario.miaomubao.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The update file is fetched from the server the version check names, and only a whole file is handed on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the downloader needs nothing MyApp sets up
public class ApkDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private File handedOn;
    private boolean failed;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, which url() then reports.
        server = new StandInServer().start(0);
        com.weltario.miaomubao.net.cache.LRU.clearAll(); // cached replies outlive Robolectric's per-test app; a port may come again
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void download(String url, File dest) throws Exception {
        // A plain activity built and set up by Robolectric is the downloader's activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ApkDownloader(activity, R.mipmap.ic_launcher) {
            @Override
            public void onDownloadComplete(File downloadFile) {
                // Recorded in a field so that the polling loop below and the assertions can see
                // it.
                handedOn = downloadFile;
            }

            @Override
            public void onFailure(String msg) {
                // The base class's failure handling still runs before the flag is set.
                super.onFailure(msg);
                failed = true;
            }
        }.download(new DownloadRequest(url, dest), false);
        // Polls at most 500 rounds of 10 ms, about five seconds. The main looper is idled each
        // round so callbacks posted to it can run. On timeout it returns silently and the
        // assertions decide.
        for (int i = 0; i < 500 && handedOn == null && !failed; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savesTheServersFileAndHandsItOn() throws Exception {
        File dest = new File(tmp.getRoot(), "Download/miaomubao.apk");
        download(server.url() + "/download/miaomubao.apk", dest);
        // The expected bytes come from target/resources.ap_, which is what the server's file under
        // this name is compared with. If nothing was handed on, handedOn is null and this line
        // throws.
        assertArrayEquals(Files.readAllBytes(Paths.get("target/resources.ap_")), Files.readAllBytes(handedOn.toPath()));
    }

    @Test
    public void aFileTheServerDoesNotHaveIsNeitherKeptNorHandedOn() throws Exception {
        File dest = new File(tmp.getRoot(), "release-build9.apk");
        download(server.url() + "/download/release-build9.apk", dest);
        assertNull(handedOn);
        // A failed fetch leaves no file, partial or empty, at the destination.
        assertFalse(dest.exists());
    }
}

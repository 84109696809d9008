/*
 * Checks Downloader.downloadPois against PortalStub. It installs a URL handler factory that
 * reroutes https requests for bikeportal.example to the portal's local URL and refuses every other
 * https host. The first download must return true and write the stub's pois.png bytes to the path
 * Util gives. A second download, aimed at a port with no listener, must return false.
 */
package bg.torlevo.telemetry.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import bg.torlevo.telemetry.Util;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /** Where the test sends https://bikeportal.example; the app's URL stays as it is. */
    private static volatile String portalUrl;

    @BeforeClass
    public static void routePortalHost() {
        // URL.setURLStreamHandlerFactory can be set only once per JVM, hence @BeforeClass.
        // Returning null for any other protocol leaves that protocol's default handler in place.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Any other https host fails with an IOException, so the test never reaches the
                // network.
                if (!url.getHost().equals("bikeportal.example")) {
                    throw new IOException("No network but the portal stand-in: " + url);
                }
                // getFile keeps the path and query. portalUrl is read on each connection, so
                // changing it redirects later requests.
                return new URL(portalUrl + url.getFile()).openConnection();
            }
        });
    }

    @Test
    public void poisAreSavedInTheCacheFolderOrReportedAsFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String localPath = Util.getPoisLocalPath(app);
        PortalStub portal = new PortalStub(Files.createTempDirectory("bundles").toFile());
        portal.start(0);
        portalUrl = portal.getUrl();
        try {
            assertTrue(Downloader.downloadPois(localPath));
        } finally {
            portal.stop();
        }
        try (InputStream png = PortalStub.class.getResourceAsStream("pois.png")) {
            // The saved file must equal the stub's resource byte for byte.
            assertArrayEquals(png.readAllBytes(), Files.readAllBytes(new File(localPath).toPath()));
        }

        // The socket is closed at once, which frees a port that very likely has no listener. The
        // second download then fails to connect and returns false.
        try (ServerSocket socket = new ServerSocket(0)) {
            portalUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        assertFalse(Downloader.downloadPois(localPath));
    }
}

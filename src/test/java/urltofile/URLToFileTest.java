/*
 * Tests URLToFile's upgrade flow against a local HTTP server that serves a temporary site with
 * version and update lists. The server and site are built once for the class. Before each test the
 * working folder is emptied and refilled with base.txt, holding the server address, and an
 * old.txt. Because URLToFile keeps its state in static fields, each test resets or sets the fields
 * it relies on before calling into it.
 */
package urltofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs in surefire's working directory, target/test-app, which each test empties first.
class URLToFileTest {

    /**
     * Being static, this temporary directory is created once and shared by every test in the
     * class.
     */
    @TempDir
    static Path site;
    static HttpServer server;
    static String base;
    final Path app = new File("").getAbsoluteFile().toPath();

    @BeforeAll
    static void serveSite() throws Exception {
        Files.createDirectories(site.resolve("lib"));
        Files.createDirectories(site.resolve("broken"));
        Files.writeString(site.resolve("broken/version.txt"), "version=2\n");
        Files.writeString(site.resolve("broken/updates.txt"), "missing.txt\n");
        Files.writeString(site.resolve("version.txt"), "version=2\n");
        // The blank line and the ../escape.txt entry must be skipped, which leaves 3 of the 5
        // lines as downloads.
        Files.writeString(site.resolve("updates.txt"), "lib/a.txt\n\n../escape.txt\nold.txt\nversion.txt\n");
        Files.writeString(site.resolve("lib/a.txt"), "A");
        Files.writeString(site.resolve("old.txt"), "new");
        Files.writeString(site.resolve("escape.txt"), "out");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // serves "../escape.txt" too, so that an entry which is not skipped would land outside
            Path file = site.resolve(exchange.getRequestURI().getPath().substring(1).replace("../", ""));
            // Missing paths and directories both get a 404 with no body.
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 tells HttpServer that no response body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void freshApplicationFolder() throws Exception {
        FileUtils.cleanDirectory(app.toFile());
        Files.deleteIfExists(app.resolve("../escape.txt"));
        Files.writeString(app.resolve("base.txt"), base + "\n");
        Files.writeString(app.resolve("old.txt"), "old");
        // The chained assignment clears both static version strings so that no value carries over
        // from an earlier test.
        URLToFile.version_local = URLToFile.version_remote = "";
    }

    @Test
    void mainUpgradesListedFilesAndSkipsBlankAndOutsideEntries() throws Exception {
        Files.writeString(app.resolve("version.txt"), "version=1\n");
        URLToFile.main(new String[0]);
        assertEquals("A", Files.readString(app.resolve("lib/a.txt")));
        assertEquals("new", Files.readString(app.resolve("old.txt")));
        assertEquals("version=2\n", Files.readString(app.resolve("version.txt")));
        assertFalse(Files.exists(app.resolve("../escape.txt")));
        // Of lib/a.txt, a blank line, ../escape.txt, old.txt and version.txt, the three kept
        // entries give size 3.
        assertEquals(3, URLToFile.update_url.size());
    }

    @Test
    void mainDownloadsNothingWhenAlreadyLatest() throws Exception {
        Files.writeString(app.resolve("version.txt"), "version=2\n");
        URLToFile.main(new String[0]);
        // With local and remote both at version 2, no lib folder means nothing was downloaded.
        assertFalse(Files.exists(app.resolve("lib")));
        assertEquals("old", Files.readString(app.resolve("old.txt")));
    }

    @Test
    void doFullUpgradeReturnsFalseWhenAStepFails() throws Exception {
        // Nothing is served under /none, so every request gets a 404.
        URLToFile.base_url = base + "/none";
        assertFalse(URLToFile.doFullUpgrade());
        assertFalse(URLToFile.check_if_upgradable());
        // The version here is 2, but the listed missing.txt returns 404.
        URLToFile.base_url = base + "/broken";
        assertFalse(URLToFile.doFullUpgrade());
        // A local version 1 makes the upgrade proceed, so it fails on the missing.txt download
        // instead.
        Files.writeString(app.resolve("version.txt"), "version=1\n");
        assertFalse(URLToFile.doFullUpgrade());
    }

    @Test
    void checkIfUpgradableComparesVersionNumbers() throws Exception {
        new URLToFile();
        Files.writeString(app.resolve("version.txt"), "version=1\n");
        assertTrue(URLToFile.check_if_upgradable());
        Files.writeString(app.resolve("version.txt"), "version=2\n");
        assertFalse(URLToFile.check_if_upgradable());
    }

    @Test
    void failedDownloadsReturnFalseAndStopTheUpgrade() {
        URLToFile.dst = "x.txt";
        // Both the malformed link and the 404 link below must return false without creating x.txt.
        URLToFile.link = "not a url";
        assertFalse(URLToFile.downloadFile());
        URLToFile.link = base + "/missing.txt";
        assertFalse(URLToFile.downloadFile());
        assertFalse(Files.exists(app.resolve("x.txt")));

        URLToFile.update_url.clear();
        URLToFile.dst_lst.clear();
        URLToFile.update_url.add(base + "/missing.txt");
        URLToFile.dst_lst.add(app.resolve("x.txt").toFile());
        URLToFile.update_url.add(base + "/lib/a.txt");
        URLToFile.dst_lst.add(app.resolve("lib/a.txt").toFile());
        assertFalse(URLToFile.start_upgrade());
        assertFalse(Files.exists(app.resolve("lib/a.txt")));
    }
}

/*
 * Exercises PresetPackDownloader.fetchAndMerge against a throwaway HTTP server on loopback that
 * serves a zip built in memory. One test expects the pack to be unpacked below its single top
 * folder into the install folder: it replaces an existing file, skips hidden files and hidden
 * folders, reports byte progress and removes the work folder. The other expects an HTTP error, and
 * an archive whose only entry climbs out of its folder, to fail with a reason and leave neither a
 * work folder nor an escaped file.
 */
package com.cyvatix.plugins.projectm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresetPackDownloaderTest {

    @TempDir
    File tmp;

    /**
     * Each call of serve replaces this field, so only the latest server is reachable through it.
     */
    private HttpServer server;

    @AfterEach
    void stopServer() {
        // Stops only the most recent server; a test that serves twice must stop the earlier one
        // itself.
        if (server != null) server.stop(0);
    }

    /** Serves the body at /pack.zip on loopback with the given status; returns its URL. */
    private String serve(int status, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the URL; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pack.zip", exchange -> {
            // With an empty body, a length of 0 makes the server send a chunked response rather
            // than declare no body, which would be -1; in both cases no bytes follow.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pack.zip";
    }

    /** A zip of the given entry names, each holding its own name as content. */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String name : names) {
                z.putNextEntry(new ZipEntry(name));
                // Names ending in a slash are directory entries and get no content.
                if (!name.endsWith("/")) z.write(name.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void packIsMergedBelowItsTopFolderWithProgress() throws Exception {
        // Six entries: the top folder, two visible presets, a hidden file, a file under .git and
        // one under the hidden folder .cache. Only a.milk and sub/b.milk should be installed,
        // which is the count of 2 below.
        byte[] pack = zip("pack-0180/", "pack-0180/a.milk", "pack-0180/sub/b.milk",
                "pack-0180/.hidden.milk", "pack-0180/.git/config", "pack-0180/sub/.cache/c.milk");
        File install = new File(tmp, "presets");
        File work = new File(tmp, "work");
        Files.createDirectories(install.toPath());
        // A prior a.milk holding old shows that the pack's copy replaces an existing file.
        Files.writeString(new File(install, "a.milk").toPath(), "old");
        // Each progress callback is recorded as done and total bytes; the label is ignored.
        List<long[]> progress = new CopyOnWriteArrayList<>();

        PresetPackDownloader.PackResult r = PresetPackDownloader.fetchAndMerge(
                serve(200, pack), install, work, "presets",
                (label, done, total) -> progress.add(new long[] {done, total}));

        assertTrue(r.ok, r.error);
        assertEquals(2, r.filesInstalled);
        assertEquals("pack-0180/a.milk", Files.readString(new File(install, "a.milk").toPath()));
        assertEquals("pack-0180/sub/b.milk", Files.readString(new File(install, "sub/b.milk").toPath()));
        // Listing both levels shows that no top folder, no .git and no hidden files were copied;
        // File.list gives no set order, hence the sort.
        assertEquals(List.of("a.milk", "sub"), List.of(install.list()).stream().sorted().toList());
        assertEquals(List.of("b.milk"), List.of(new File(install, "sub").list()));
        long[] last = progress.get(progress.size() - 1);
        // The last report must cover the whole download: done and total both equal the zip's byte
        // length, which the server also sent as the response length.
        assertEquals(pack.length, last[0]);
        assertEquals(pack.length, last[1]);
        // The work folder is expected to be gone after a success as well as after a failure.
        assertFalse(work.exists());
    }

    @Test
    void httpErrorsAndEscapingEntriesFailWithTheReason() throws Exception {
        File install = new File(tmp, "presets");
        File work = new File(tmp, "work");

        PresetPackDownloader.PackResult missing = PresetPackDownloader.fetchAndMerge(
                serve(404, new byte[0]), install, work, "presets", (l, d, t) -> { });
        assertFalse(missing.ok);
        // Only the start of the reason, the status code, is fixed.
        assertTrue(missing.error.startsWith("HTTP 404"), missing.error);
        assertFalse(work.exists());
        // Stopped here because the next serve call overwrites the field and the AfterEach method
        // would stop only that second server.
        server.stop(0);

        // Unpacked unchecked into work, pack/../../escape.milk resolves to tmp/escape.milk, the
        // path checked below. Dropping that entry leaves nothing to install, hence the
        // empty-archive error.
        PresetPackDownloader.PackResult escaping = PresetPackDownloader.fetchAndMerge(
                serve(200, zip("pack/../../escape.milk")), install, work, "presets", (l, d, t) -> { });
        assertFalse(escaping.ok);
        assertEquals("archive contained no files", escaping.error);
        assertFalse(new File(tmp, "escape.milk").exists());
        assertFalse(work.exists());
    }
}

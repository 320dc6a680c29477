package com.cyvatix.plugins.projectm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Preset-pack acquisition.
 *
 * <p>Fetches fixed, pinned pack archives (the projectM preset repos at a pinned commit):
 * <ul>
 *   <li>the community {@code presets-cream-of-the-crop} pack ({@code .milk} presets), and</li>
 *   <li>the {@code presets-milkdrop-texture-pack} (the textures those presets reference).</li>
 * </ul>
 *
 * <p>Design notes:
 * <ul>
 *   <li>No extra dependency — the JDK's {@link HttpURLConnection} and {@code java.util.zip} are
 *       enough.</li>
 *   <li>Fail-soft: any network/zip error is reported in the {@link PackResult} rather than
 *       thrown.</li>
 *   <li>The archive is downloaded and extracted to a staging dir under the work dir, then its
 *       files are moved into the install dir, keeping their relative paths. The work dir is
 *       deleted afterwards, whether or not the fetch succeeded.</li>
 * </ul>
 */
final class PresetPackDownloader {

    /** The community preset pack (.milk presets) — the projectM presets repo at a pinned commit. */
    static final String PRESETS_URL =
            "https://github.com/projectM-visualizer/presets-cream-of-the-crop"
            + "/archive/0180df21f5e0bd39b9060cc5de420ed2f1f9e509.zip";

    /** The texture pack the presets reference. */
    static final String TEXTURES_URL =
            "https://github.com/projectM-visualizer/presets-milkdrop-texture-pack"
            + "/archive/b6e461010ffbb78939d5b3c2248bb98af77411c3.zip";

    /** Progress callback — total is -1 when the server sent no Content-Length. */
    interface Listener {
        void onProgress(String label, long downloaded, long total);
    }

    static final class PackResult {
        final boolean ok;
        final int filesInstalled;
        final String error;

        PackResult(final boolean ok, final int filesInstalled, final String error) {
            this.ok = ok;
            this.filesInstalled = filesInstalled;
            this.error = error;
        }
    }

    private PresetPackDownloader() { } // static helpers only

    /** Receives the bytes downloaded so far and the total (-1 if unknown). */
    private interface ByteProgress { void update(long done, long total); }

    /**
     * Downloads {@code url}, extracts the zip under {@code workDir}, and merges every entry (its
     * path below the archive's top-level directory) into {@code installDir}. {@code workDir} is
     * deleted when done.
     *
     * @param url   archive to fetch (one of the pinned pack URLs)
     * @param installDir install dir; created if missing, existing same-named files are overwritten
     * @param workDir scratch dir for the compressed file and the extracted staging tree
     * @param label short name passed to {@link Listener#onProgress}
     * @param listener progress sink
     */
    static PackResult fetchAndMerge(
            final String url,
            final File installDir,
            final File workDir,
            final String label,
            final Listener listener) {

        // Writing to a .part name keeps a partial download apart from finished files until it is
        // extracted.
        final File partFile = new File(workDir, "download.zip.part");
        final File staging = new File(workDir, "staging");
        try {
            workDir.mkdirs();
            // Leftovers from an earlier run are removed so a stale staging tree is never merged
            // into the install dir.
            deleteTree(staging);
            partFile.delete();

            // The listener is called after every chunk of up to 64 KiB; total is -1 when no
            // Content-Length was sent.
            downloadTo(url, partFile, (done, total) -> listener.onProgress(label, done, total));

            // Extract into a fresh staging dir, then move the files into place.
            staging.mkdirs();
            // A zip of only directories, or one whose files are all hidden or at top level, counts
            // as a failure rather than an empty install.
            if (extractZip(partFile, staging) == 0) {
                throw new IOException("archive contained no files");
            }
            installDir.mkdirs();

            final int installed = mergeInto(staging, installDir);

            return new PackResult(true, installed, null);
        } catch (final Exception e) {
            // Some exceptions carry no message, so the exception's string form is used and the
            // error is never null.
            final String why = e.getMessage() != null ? e.getMessage() : e.toString();
            return new PackResult(false, 0, why);
        } finally {
            // whether we succeed or not, delete the scratch dir
            deleteTree(workDir);
        }
    }

    /** Downloads {@code url} into {@code to}, reporting progress. */
    private static void downloadTo(final String url,final File to, final ByteProgress progress) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // Archive URLs may answer with a redirect; the status check below sees the status after
        // any redirects.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("User-Agent", "CyvaTix");
        try {
            final int status = connection.getResponseCode();
            // Any status outside 200..299 fails the fetch before a byte is written.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            final long total = connection.getContentLengthLong(); // -1 when not sent
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[1024 * 64];
                long done = 0;
                int n;
                // read returns -1 only at end of stream; zero-length reads simply loop.
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    progress.update(done, total);
                }
            }
        } finally {
            connection.disconnect();
        }

    }

    /**
     * Extracts {@code zip} into {@code destinationDirectory}, stripping the archive's top-level
     * directory. Returns the number of files written; throws if an entry would escape
     * {@code destinationDirectory} (zip-slip guard).
     */
    private static int extractZip(final File zip, final File destinationDirectory) throws IOException {
        final String destCanonical = destinationDirectory.getCanonicalPath();
        int files = 0;
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                final String name = entry.getName().replace('\\', '/');
                // Strip the top-level wrapper directory; skip hidden files and anything
                // under a hidden directory.
                final int slash = name.indexOf('/');
                // The first path segment is the archive's wrapper directory and is dropped, e.g.
                // "repo-abc/x/y.milk" becomes "x/y.milk". A top-level file with no slash keeps its
                // name.
                final String rel = slash >= 0 ? name.substring(slash + 1) : name;
                // Also skips names that become empty after stripping, such as the wrapper itself.
                if (rel.isEmpty() || rel.startsWith(".") || rel.contains("/.")) continue;
                final File out = new File(destinationDirectory, rel);
                final String outCanonical = out.getCanonicalPath();
                // Adding the separator stops a sibling like "staging2" from passing the prefix
                // test for "staging".
                if (!outCanonical.startsWith(destCanonical + File.separator)
                        && !outCanonical.equals(destCanonical)) {
                    throw new IOException("zip entry escaped target dir: " + name);
                }
                File parent = out.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    final byte[] buffer = new byte[1024 * 64];
                    int n;
                    // Reads only the current entry; -1 marks its end, not the end of the archive.
                    while ((n = zis.read(buffer)) >= 0) {
                        os.write(buffer, 0, n);
                    }
                }
                files++;
            }
        }
        return files;
    }

    /**
     * Moves everything under {@code source} into {@code dest}, preserving relative paths and
     * overwriting any same-named file. Returns the number of files moved.
     */
    private static int mergeInto(final File source, final File dest) throws IOException {
        int files = 0;

        // tree traversal with a stack
        final ArrayDeque<File> stack = new ArrayDeque<>();
        stack.push(source);
        while(!stack.isEmpty()) {
            // Depth-first order; it does not matter because only files are moved and each target
            // parent is created as needed.
            File f = stack.pop();
            File[] children = f.listFiles();
            if (children==null){
                continue;
            }
            for (File child : children){
                if (child.isDirectory()){
                    stack.push(child);
                }else{
                    // Relative paths are taken from the staging root, so the layout below it is
                    // kept under dest.
                    Path relative = source.toPath().relativize(child.toPath());
                    File target = new File(dest, relative.toString());
                    File targetParent = target.getParentFile();
                    if (targetParent != null){
                        targetParent.mkdirs();
                    }
                    // A same-named file already in dest is overwritten.
                    Files.move(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    files++;

                }
            }
        }

        return files;
    }

    /** Recursively deletes {@code dir} if it exists (best-effort). */
    static void deleteTree(final File dir) {
        // Tolerates null and missing dirs, so it can be called unconditionally, including from
        // finally blocks.
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null){
            for (final File f : files) {
                if (f.isDirectory()) {
                    deleteTree(f);
                } else {
                    // Delete results are ignored; a file that cannot be deleted is left in place,
                    // and so is its parent directory.
                    f.delete();
                }
            }
        }
        dir.delete();
    }

}

/*
 * Implements the host context for tests over a temporary data folder. It records the audio taps
 * the plug-in registers so tests can feed them, and answers the folder chooser from a field.
 * Helpers create preset files, start a plug-in and read projectm.properties back. The tap and
 * folder fields are volatile so that a write on one thread, such as the event thread in the panel
 * test, is seen by reads on another.
 */
package com.cyvatix.plugins.projectm;

import com.cyvatix.plugin.AudioTap;
import com.cyvatix.plugin.PluginContext;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Logger;

/** The context a host hands the plug-in, over a test's data folder. */
final class TestContext implements PluginContext {
    final File dataDir;
    volatile AudioTap karaoke;
    volatile AudioTap filler;
    /** What the folder chooser answers; null is a cancel. */
    volatile File chosenFolder;

    TestContext(File dataDir) {
        this.dataDir = dataDir;
    }

    static ProjectMPlugin startPlugin(TestContext ctx) {
        // Makes a new plug-in on each call; tests call this again over the same folder to see what
        // was saved.
        ProjectMPlugin plugin = new ProjectMPlugin();
        plugin.init(ctx);
        return plugin;
    }

    /** Writes an empty preset file under the data folder. */
    File preset(String relativePath) throws IOException {
        File f = new File(dataDir, relativePath);
        f.getParentFile().mkdirs();
        // Every preset gets the same one-line header, so presets differ only in name and path.
        Files.writeString(f.toPath(), "[preset00]\n");
        return f;
    }

    Properties savedConfig() throws IOException {
        Properties p = new Properties();
        // Throws FileNotFoundException if nothing has been saved yet.
        try (FileInputStream in = new FileInputStream(new File(dataDir, "projectm.properties"))) {
            p.load(in);
        }
        return p;
    }

    /**
     * Always hands out the logger named projectm-test, the one LibraryMissingTest adds its handler
     * to.
     */
    @Override public Logger getLogger() { return Logger.getLogger("projectm-test"); }
    @Override public File getPluginDataDir() { return dataDir; }
    @Override public void setKaraokeAudioTap(AudioTap tap) { karaoke = tap; }
    @Override public void setFillerAudioTap(AudioTap tap) { filler = tap; }
    /**
     * Ignores the parent, title and start folder, and answers only with chosenFolder.
     */
    @Override public File openFolder(Component parent, String title, String startDir) { return chosenFolder; }
}

/*
 * Tests the plug-in's preset and playlist state without rendering. It covers scanning a folder for
 * .milk files and restoring settings from projectm.properties in the data folder. It also checks
 * that the chosen preset is saved by name and that stepping wraps. Playlists are text files, and
 * the enabled ones narrow the pool that cycling draws from. Fresh plug-ins over the same data
 * folder check what persists.
 */
package com.cyvatix.plugins.projectm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectMPluginTest {

    @TempDir
    File dataDir;

    @Test
    void initScansPresetsRestoresConfigAndRegistersTaps() throws Exception {
        TestContext ctx = new TestContext(dataDir);
        ctx.preset("mine/a.milk");
        ctx.preset("mine/m/b.milk");
        // The upper-case suffix should still count, giving z, while readme.txt is left out; names
        // drop the suffix and keep the subfolder, as in m/b.
        ctx.preset("mine/z.MILK");
        Files.writeString(new File(dataDir, "mine/readme.txt").toPath(), "not a preset");
        Files.createDirectories(new File(dataDir, "playlists").toPath());
        // A playlist file with a name line that starts with # and a single entry, z.
        Files.writeString(new File(dataDir, "playlists/fav.txt").toPath(), "# name: fav\nz\n");
        Properties p = new Properties();
        p.setProperty("preset.dir", new File(dataDir, "mine").getPath());
        // The current preset is stored by name, so m/b is looked up in the scanned list and comes
        // back as index 1.
        p.setProperty("preset.current", "m/b");
        p.setProperty("shuffle", "false");
        p.setProperty("cycling", "false");
        p.setProperty("seconds", "12");
        // Enabled playlist names are joined by |; gone has no file, so only fav should come back
        // enabled.
        p.setProperty("playlists.enabled", "fav|gone");
        try (FileOutputStream out = new FileOutputStream(new File(dataDir, "projectm.properties"))) {
            p.store(out, null);
        }

        ProjectMPlugin plugin = TestContext.startPlugin(ctx);

        assertEquals(List.of("a", "m/b", "z"), plugin.getPresetNames());
        assertEquals(1, plugin.getCurrentPresetIndex());
        assertFalse(plugin.isShuffle());
        assertFalse(plugin.isCycling());
        assertEquals(12, plugin.getCycleSeconds());
        assertTrue(plugin.isPlaylistEnabled("fav"));
        assertFalse(plugin.isPlaylistEnabled("gone"));
        // A pool of 1: only the enabled playlist fav counts, and it lists z alone.
        assertEquals(1, plugin.getCyclePoolSize());
        assertNotNull(ctx.karaoke);
        assertNotNull(ctx.filler);

        // Shutdown is expected to unregister the karaoke tap by passing null; the filler tap is
        // not checked.
        plugin.shutdown();
        assertNull(ctx.karaoke);
    }

    @Test
    void presetChoiceIsSavedByNameAndSteppingWraps() throws Exception {
        TestContext ctx = new TestContext(dataDir);
        ctx.preset("presets/a.milk");
        ctx.preset("presets/b.milk");
        ctx.preset("presets/c.milk");
        ProjectMPlugin plugin = TestContext.startPlugin(ctx);

        // Selecting index 2 saves c straight away, with no shutdown needed.
        plugin.selectPreset(2);
        assertEquals("c", ctx.savedConfig().getProperty("preset.current"));
        // With three presets, 3 and -1 lie outside 0..2; the saved name stays c, so both calls are
        // expected to be ignored rather than wrapped.
        plugin.selectPreset(3);
        plugin.selectPreset(-1);
        assertEquals("c", ctx.savedConfig().getProperty("preset.current"));
        // A cycle time of 0 is expected to be raised to the floor of 1 second.
        plugin.setCycleSeconds(0);
        assertEquals(1, plugin.getCycleSeconds());

        ProjectMPlugin restarted = TestContext.startPlugin(ctx);
        assertEquals(2, restarted.getCurrentPresetIndex());
        // From c, the last of three presets, the next step wraps round to a.
        restarted.nextPreset();
        assertEquals("a", ctx.savedConfig().getProperty("preset.current"));
    }

    @Test
    void playlistsAreFilesAndEnabledOnesFormTheCyclePool() throws Exception {
        TestContext ctx = new TestContext(dataDir);
        ctx.preset("presets/a.milk");
        ctx.preset("presets/b.milk");
        ctx.preset("presets/sub/c.milk");
        ProjectMPlugin plugin = TestContext.startPlugin(ctx);
        File file = new File(dataDir, "playlists/a b c.txt");

        // The slash and the colon become spaces, and the result is the playlist name as well as
        // the stem of its file, a b c.txt.
        assertEquals("a b c", plugin.createPlaylist("a/b:c"));
        // A blank name and the name of an existing playlist both give null.
        assertNull(plugin.createPlaylist("  "));
        assertNull(plugin.createPlaylist("a b c"));
        // Entries are added by preset index: 0 is a, 2 is sub/c and 1 is b. Removal also takes a
        // preset index, because removing 1 drops b and leaves sub/c, which sits second in the
        // playlist.
        plugin.addToPlaylist("a b c", 0);
        plugin.addToPlaylist("a b c", 2);
        plugin.addToPlaylist("a b c", 1);
        plugin.removeFromPlaylist("a b c", 1);
        assertEquals(List.of("a", "sub/c"), plugin.getPlaylistContents("a b c"));
        // The file is expected to follow each change; lines are checked for presence, not for
        // exact layout, so a header line may also be there.
        assertTrue(Files.readAllLines(file.toPath()).containsAll(List.of("a", "sub/c")));
        assertFalse(Files.readAllLines(file.toPath()).contains("b"));

        // With no playlist enabled the pool holds all three presets; enabling a b c narrows it to
        // that playlist's two.
        assertEquals(3, plugin.getCyclePoolSize());
        plugin.setPlaylistEnabled("a b c", true);
        assertEquals(2, plugin.getCyclePoolSize());
        // b, index 1, is saved as current even though it lies outside the pool, which sets up the
        // step below.
        plugin.selectPreset(1);
        ProjectMPlugin restarted = TestContext.startPlugin(ctx);
        assertEquals(List.of("a b c"), restarted.getPlaylistNames());
        assertTrue(restarted.isPlaylistEnabled("a b c"));
        // From b, outside the pool, the next preset is the pool's first, not c.
        restarted.nextPreset();
        assertEquals("a", ctx.savedConfig().getProperty("preset.current"));

        // Deleting removes the file and the enabled mark, so the pool falls back to every preset.
        restarted.deletePlaylist("a b c");
        assertFalse(file.exists());
        assertEquals(3, restarted.getCyclePoolSize());
        assertTrue(restarted.getPlaylistNames().isEmpty());
    }
}

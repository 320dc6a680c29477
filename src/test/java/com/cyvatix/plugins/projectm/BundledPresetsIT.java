/*
 * Checks that a plug-in whose classes come from a jar fills the data folder with the presets
 * packed in that jar at init, and leaves a file the user already has at one of those paths as it
 * is.
 */
package com.cyvatix.plugins.projectm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs after packaging, with the plug-in loaded from its jar. */
class BundledPresetsIT {

    @TempDir
    File dataDir;

    @Test
    void initSeedsTheJarsPresetsWithoutOverwriting() throws Exception {
        // The test fails here rather than passing against classes read from a build folder, where
        // seeding from a jar cannot happen.
        assertTrue(ProjectMPlugin.class.getProtectionDomain().getCodeSource().getLocation()
                .getPath().endsWith(".jar"));
        TestContext ctx = new TestContext(dataDir);
        // Slow Tide is among the names the jar is expected to seed, so this pre-existing file is
        // the collision that seeding must leave alone.
        File edited = ctx.preset("presets/Slow Tide.milk");
        Files.writeString(edited.toPath(), "edited");

        ProjectMPlugin plugin = TestContext.startPlugin(ctx);

        // Only Slow Tide is written by the test, so the other two names can come only from the
        // jar; a name is the path under presets without .milk.
        assertEquals(List.of("Bass Pulse", "Slow Tide", "calm/Soft Ring"), plugin.getPresetNames());
        assertEquals("edited", Files.readString(edited.toPath()));
    }
}

/*
 * Points java.library.path at an empty temporary folder before the plug-in starts, so the native
 * library cannot be found. It then expects the plug-in to offer no content and to log a message
 * that starts with [projectM] unavailable and names projectM-4.
 */
package com.cyvatix.plugins.projectm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a JVM of its own (Surefire forks one a class): the library load is cached per process. */
class LibraryMissingTest {

    @TempDir
    File dataDir;

    @Test
    void withoutLibprojectMThePluginDeclinesAndLogsWhy() {
        System.setProperty("java.library.path", dataDir.getPath());
        TestContext ctx = new TestContext(dataDir);
        // A concurrent list, so messages published from a thread other than the test's are still
        // collected without locking.
        List<String> logged = new CopyOnWriteArrayList<>();
        // getMessage keeps the raw message text, so any parameters in a record are not filled in
        // before matching.
        ctx.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        ProjectMPlugin plugin = TestContext.startPlugin(ctx);

        assertFalse(plugin.hasContentFor("song"));
        // The collected messages are the failure message, so a miss shows what was logged instead.
        assertTrue(logged.stream().anyMatch(m -> m.startsWith("[projectM] unavailable") && m.contains("projectM-4")),
                logged.toString());
    }
}

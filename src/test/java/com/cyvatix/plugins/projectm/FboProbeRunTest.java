/*
 * Starts FboProbeTest's main in a child JVM that uses this JVM's java binary, native library path
 * and class path. The test passes only if the child exits with 0 and prints the line saying the
 * bound FBO is honoured.
 */
package com.cyvatix.plugins.projectm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Runs the FBO probe program as its users do, in a JVM of its own. */
class FboProbeRunTest {

    @Test
    void probeSeesTheBoundFboHonoured() throws Exception {
        Process p = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"),
                FboProbeTest.class.getName())
                .redirectErrorStream(true).start();
        // Stderr is merged into stdout and read in full before waitFor, so the child cannot stall
        // on a full pipe; that output is also each assertion's failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("projectM HONOURS the bound FBO."), out);
    }
}

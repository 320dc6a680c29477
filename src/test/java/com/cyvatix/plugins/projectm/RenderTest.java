/*
 * Runs the plug-in's renderer against a real OpenGL context and judges frames by sampling single
 * pixels. The offscreen tests start viewers and poll renderFrame until a frame passes a check.
 * They feed square-wave PCM through the context's taps and expect loud audio to change the picture
 * and silence to restore it. After the last viewer stops, nothing more should be drawn. Filler
 * audio that arrives just after karaoke audio should be ignored. Other tests cover resuming the
 * saved preset and timed cycling, a selection that races a rescan, and handing drawing over to a
 * GL context the host owns.
 */
package com.cyvatix.plugins.projectm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/** Runs under a display with OpenGL 3.3 (xvfb-run), against the libprojectM stand-in. */
class RenderTest {

    /**
     * 16-bit signed little-endian stereo at 44.1 kHz takes four bytes a frame, which is why 2048
     * frames take 2048 * 4 bytes throughout.
     */
    private static final AudioFormat STEREO = new AudioFormat(44100f, 16, 2, true, false);

    @TempDir
    File dataDir;

    /** 2048 stereo frames of a square wave at the given amplitude, little-endian. */
    private static byte[] pcm(int amplitude) {
        byte[] b = new byte[2048 * 4];
        // The loop steps one 16-bit sample at a time. i / 64 changes sign every 64 bytes, which is
        // 16 stereo frames, so both channels carry a square wave with a 32-frame period, about
        // 1378 Hz at 44.1 kHz. An amplitude of 20000 is roughly 61% of full scale.
        for (int i = 0; i < b.length; i += 2) {
            short v = (short) ((i / 64) % 2 == 0 ? amplitude : -amplitude);
            // Low byte first, then the high byte, to match the little-endian format.
            b[i] = (byte) v;
            b[i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    private static BufferedImage awaitFrame(ProjectMPlugin plugin, int w, int h,
                                            Predicate<BufferedImage> wanted) throws InterruptedException {
        // Frames come from the render thread, so this polls every 20 ms for up to 10 seconds and
        // skips null results.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            BufferedImage f = plugin.renderFrame(w, h, 0);
            if (f != null && wanted.test(f)) return f;
            Thread.sleep(20);
        }
        fail("no such frame within 10 s");
        // fail throws, so this return never runs; Java still needs the method to end in one.
        return null;
    }

    @Test
    void offscreenFramesFollowTheKaraokeAudioAndStopWithTheLastViewer() throws Exception {
        TestContext ctx = new TestContext(dataDir);
        ProjectMPlugin plugin = TestContext.startPlugin(ctx);
        assertTrue(plugin.hasContentFor("song"));
        // Two viewers are registered here; each onVisualizationStop below removes one, as
        // activeConsumers shows.
        plugin.onVisualizationStart(64, 48);
        plugin.onVisualizationStart(32, 24);

        // Two viewers at two sizes: drawn at the larger one.
        plugin.renderFrame(32, 24, 0);
        BufferedImage quiet = awaitFrame(plugin, 64, 48, f -> f.getWidth() == 64 && f.getHeight() == 48);
        // Sampled near GL's origin (bottom left): under Mesa's software GL the hidden window's
        // framebuffer does not grow when the renderer resizes it.
        int silence = quiet.getRGB(2, 45);
        // Loud audio goes in through the karaoke tap, and the sampled pixel is then expected to
        // leave its quiet colour.
        ctx.karaoke.onAudio(pcm(20000), 0, 2048 * 4, STEREO);
        awaitFrame(plugin, 64, 48, f -> f.getRGB(2, 45) != silence);

        plugin.onVisualizationStop();
        // With one viewer left, rendering goes on, so silent audio is expected to bring back the
        // quiet colour.
        assertEquals(1, plugin.activeConsumers());
        ctx.karaoke.onAudio(pcm(0), 0, 2048 * 4, STEREO);
        awaitFrame(plugin, 64, 48, f -> f.getRGB(2, 45) == silence);
        plugin.onVisualizationStop();
        assertEquals(0, plugin.activeConsumers());
        // After the last viewer stops, loud audio fed between pauses must leave the pixel at the
        // quiet colour, so drawing has stopped; renderFrame still hands back the last frame, not
        // null.
        Thread.sleep(200);
        ctx.karaoke.onAudio(pcm(20000), 0, 2048 * 4, STEREO);
        Thread.sleep(300);
        assertEquals(silence, plugin.renderFrame(64, 48, 0).getRGB(2, 45));
    }

    @Test
    void fillerAudioIsDroppedWhileKaraokeAudioIsRecent() throws Exception {
        TestContext ctx = new TestContext(dataDir);
        ProjectMPlugin plugin = TestContext.startPlugin(ctx);
        plugin.onVisualizationStart(32, 32);
        // Any first frame gives the reference colour for silence.
        int silence = awaitFrame(plugin, 32, 32, f -> true).getRGB(5, 5);

        // Silent karaoke audio arrives just before loud filler audio; 200 ms later the pixel is
        // still quiet, so that filler chunk was dropped.
        ctx.karaoke.onAudio(pcm(0), 0, 2048 * 4, STEREO);
        ctx.filler.onAudio(pcm(20000), 0, 2048 * 4, STEREO);
        Thread.sleep(200);
        assertEquals(silence, plugin.renderFrame(32, 32, 0).getRGB(5, 5));

        // About 300 ms after the karaoke audio, a new filler chunk is expected to reach the
        // picture, so the karaoke window has closed by then.
        Thread.sleep(100);
        ctx.filler.onAudio(pcm(20000), 0, 2048 * 4, STEREO);
        awaitFrame(plugin, 32, 32, f -> f.getRGB(5, 5) != silence);
        plugin.onVisualizationStop();
    }

    private static void awaitIndex(ProjectMPlugin plugin, int index) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Polls the current index every 20 ms for up to 10 seconds, since the render thread
        // applies changes.
        while (plugin.getCurrentPresetIndex() != index) {
            if (System.currentTimeMillis() > end) fail("preset " + index + " never came");
            Thread.sleep(20);
        }
    }

    @Test
    void renderThreadResumesTheSavedPresetThenCyclesOnTheTimer() throws Exception {
        TestContext ctx = new TestContext(dataDir);
        ctx.preset("presets/a.milk");
        ctx.preset("presets/b.milk");
        ctx.preset("presets/c.milk");
        // Presets in order, a one-second cycle and c to resume; cycling is left at its default,
        // which the timing below needs to be on.
        Files.writeString(new File(dataDir, "projectm.properties").toPath(),
                "shuffle=false\nseconds=1\npreset.current=c\n");
        ProjectMPlugin plugin = TestContext.startPlugin(ctx);
        plugin.onVisualizationStart(32, 32);

        // Resumes at c, index 2. After at least 900 ms, which allows for timer slack under one
        // second, it wraps to a, index 0, and the picture changes.
        awaitIndex(plugin, 2);
        int shownC = awaitFrame(plugin, 32, 32, f -> true).getRGB(5, 5);
        long switched = System.currentTimeMillis();
        awaitIndex(plugin, 0);
        assertTrue(System.currentTimeMillis() - switched >= 900);
        awaitFrame(plugin, 32, 32, f -> f.getRGB(5, 5) != shownC);

        // With cycling off, a manual choice of b must still be current after more than one cycle
        // period.
        plugin.setCycling(false);
        plugin.selectPreset(1);
        awaitIndex(plugin, 1);
        Thread.sleep(1200);
        assertEquals(1, plugin.getCurrentPresetIndex());
        plugin.onVisualizationStop();
    }

    @Test
    void aPresetChosenJustBeforeARescanLoadsOnceTheRescanEnds() throws Exception {
        TestContext ctx = new TestContext(dataDir);
        // Enough presets that a rescan outlasts a render frame.
        for (int i = 0; i < 4000; i++) ctx.preset(String.format("presets/p%04d.milk", i));
        // Cycling is off, so the index changes only through the selections below.
        Files.writeString(new File(dataDir, "projectm.properties").toPath(),
                "cycling=false\npreset.current=p0000\n");
        ProjectMPlugin plugin = TestContext.startPlugin(ctx);
        plugin.onVisualizationStart(32, 32);
        awaitFrame(plugin, 32, 32, f -> true);

        // Three rounds select 3999, 3998 and 3997, each followed at once by a rescan; each
        // selection must still become current once its rescan ends.
        for (int last = 3999; last > 3996; last--) {
            plugin.selectPreset(last);
            plugin.rescanPresets();
            awaitIndex(plugin, last);
        }
        plugin.onVisualizationStop();
    }

    private static int pixel() {
        // Reads one RGBA pixel at (4, 4) from the current framebuffer and packs its four bytes
        // into an int that is used only for comparison.
        ByteBuffer px = BufferUtils.createByteBuffer(4);
        GL11.glReadPixels(4, 4, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        return px.getInt(0);
    }

    private static int drawnOverBlack(ProjectMPlugin plugin) {
        // Clears to opaque black and lets the plug-in draw straight into the current context.
        // glFinish waits until the drawing is done before the read, so an unchanged black pixel
        // means nothing was drawn.
        GL11.glClearColor(0f, 0f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        plugin.glRenderFrame(32, 32, 0);
        GL11.glFinish();
        return pixel();
    }

    @Test
    void directGlDrawsIntoTheHostsContextAfterTheOffscreenRendererStandsDown() throws Exception {
        TestContext ctx = new TestContext(dataDir);
        ProjectMPlugin plugin = TestContext.startPlugin(ctx);
        plugin.onVisualizationStart(32, 32);
        // Waits for an offscreen frame so the plug-in's own renderer is running before the
        // handover.
        awaitFrame(plugin, 32, 32, f -> true);

        // The host's own context, current on the host's thread.
        assertTrue(GLFW.glfwInit());
        GLFW.glfwDefaultWindowHints();
        // A hidden 3.3 core-profile window; making it current and creating capabilities points
        // LWJGL's GL calls on this thread at it.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        long window = GLFW.glfwCreateWindow(32, 32, "host", 0L, 0L);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        // Before adoption, a direct draw is expected to leave the pixel black.
        int black = drawnOverBlack(plugin);

        assertTrue(plugin.supportsDirectGl());
        // Once the host's context is adopted at 32 x 32, renderFrame returns null and
        // glRenderFrame is expected to draw over the black.
        assertTrue(plugin.glAdopt(32, 32));
        assertNull(plugin.renderFrame(32, 32, 0));
        assertNotEquals(black, drawnOverBlack(plugin));
        BufferedImage hostFrame = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        // A frame that the host publishes is handed back by renderFrame as the same object.
        plugin.publishHostFrame(hostFrame);
        assertSame(hostFrame, plugin.renderFrame(32, 32, 0));

        // After release, a direct draw should again leave black, and renderFrame should return
        // something other than the host's frame.
        plugin.glRelease();
        assertEquals(black, drawnOverBlack(plugin));
        assertNotSame(hostFrame, plugin.renderFrame(32, 32, 0));
        GLFW.glfwDestroyWindow(window);
    }
}

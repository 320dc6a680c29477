package com.cyvatix.plugins.projectm;

import com.sun.jna.Pointer;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_BGRA;
import static org.lwjgl.opengl.GL12.GL_UNSIGNED_INT_8_8_8_8_REV;
import static org.lwjgl.opengl.GL30.*;

/**
 * Answers whether libprojectM draws into the OpenGL framebuffer bound at the time
 * {@code projectm_opengl_render_frame()} is called, or renders to framebuffer 0.
 *
 * <h3>Method</h3>
 * An FBO backed by an RGBA8 colour attachment is cleared to <b>blue</b>, and
 * framebuffer 0 is cleared to <b>red</b>. PCM is fed and a handful of frames are
 * rendered with the FBO bound, then both are read back:
 * <ul>
 *   <li>If only the FBO changed → projectM <b>honours</b> the binding.</li>
 *   <li>If only framebuffer 0 changed → projectM <b>ignores</b> the binding and
 *       renders to the backbuffer.</li>
 *   <li>If both changed, the binding is treated as unreliable.</li>
 * </ul>
 * If neither changed, no draw happened, and that is reported as inconclusive,
 * not as "FBO honoured". The framebuffer binding left behind by projectM is
 * reported as well.
 */
public final class FboProbeTest {

    /**
     * Used for the window, the FBO texture, the viewports and the read-back, so all sizes agree;
     * the read-back buffer is W*H*4 bytes.
     */
    private static final int W = 512, H = 512;

    /** What we cleared the bound FBO to — a colour projectM would have to overwrite. */
    private static final float[] FBO_CLEAR = {0f, 0f, 1f};
    /** What we cleared the default framebuffer to — the control. */
    private static final float[] FB0_CLEAR = {1f, 0f, 0f};

    public static void main(final String[] args) {
        System.out.println("=== projectM FBO honour probe ===");

        if (!ProjectMNative.load()) {
            System.out.println("FATAL: libprojectM not available: "
                    + ProjectMNative.loadError());
            System.exit(2);
        }

        // ---- GLFW context -----------------------------------------------------
        if (!GLFW.glfwInit()) {
            System.out.println("FATAL: glfwInit failed");
            System.exit(2);
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);       // hidden window
        GLFW.glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);

        final long window = GLFW.glfwCreateWindow(W, H, "qup-fbo-probe", 0, 0);
        if (window == 0) {
            System.out.println("FATAL: no GL context");
            System.exit(2);
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();

        // Must run after glfwMakeContextCurrent, since glewInit needs a current context; returns 0
        // off Windows.
        final int glew = ProjectMNative.initGlewOnCurrentContext();
        if (glew != 0) {
            System.out.println("FATAL: glewInit returned " + glew);
            System.exit(2);
        }
        System.out.println("context: " + GL11.glGetString(GL11.GL_VERSION)
                + " on " + GL11.glGetString(GL11.GL_RENDERER));

        final ProjectMNative.PM pm = ProjectMNative.pm();
        final Pointer instance = pm.projectm_create();
        if (instance == null) {
            System.out.println("FATAL: projectm_create returned null");
            System.exit(2);
        }
        pm.projectm_set_window_size(instance, W, H);
        // Failures from this call are swallowed and the probe goes on without a frame rate set.
        try { pm.projectm_set_fps(instance, 30); } catch (final Throwable ignored) { }

        // A PCM signal is fed so the render is plausible; with no preset it may
        // draw nothing at all, which is why FB0 is the control.
        final short[] pcm = new short[512 * 2];
        // 512 stereo frames of a sine at 0.2 rad per sample, about 31 samples per cycle; amplitude
        // 12000 stays inside the int16 range of ±32767.
        for (int i = 0; i < 512; i++) {
            final short v = (short) (Math.sin(i * 0.2) * 12000);
            // Interleaved L,R: frame i fills slots 2i and 2i+1, so the buffer holds 1024 shorts
            // for a count of 512 per channel.
            pcm[i * 2] = v;
            pcm[i * 2 + 1] = v;
        }

        // ---- The FBO under test ----------------------------------------------
        // A plain RGBA8 colour attachment, no depth/stencil.
        final int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        // A null buffer allocates storage without uploading data; contents stay undefined until
        // the blue clear.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, W, H, 0, GL_RGBA, GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

        final int fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
        final int status = GL30.glCheckFramebufferStatus(GL_FRAMEBUFFER);
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            System.out.println("FATAL: FBO incomplete, status=0x" + Integer.toHexString(status));
            System.exit(2);
        }
        // Unbinding lets the red clear below land on framebuffer 0, not on the FBO.
        GL30.glBindFramebuffer(GL_FRAMEBUFFER, 0);

        // ---- Prime both framebuffers differently ------------------------------
        // FB 0 red first, so it is a known colour before projectM ever sees it.
        glViewport(0, 0, W, H);
        glClearColor(FB0_CLEAR[0], FB0_CLEAR[1], FB0_CLEAR[2], 1f);
        glClear(GL_COLOR_BUFFER_BIT);

        // The FBO blue, right before we hand control to projectM.
        GL30.glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glViewport(0, 0, W, H);
        glClearColor(FBO_CLEAR[0], FBO_CLEAR[1], FBO_CLEAR[2], 1f);
        glClear(GL_COLOR_BUFFER_BIT);

        // ---- Render a few frames with the FBO bound ---------------------------
        for (int frame = 0; frame < 5; frame++) {
            // Count is samples per channel (512), not the array length (1024); passing 1024 would
            // read past the end of the buffer.
            pm.projectm_pcm_add_int16(instance, pcm, 512, 2);

            // Re-bind the FBO every frame: this is the condition under test.
            GL30.glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            glViewport(0, 0, W, H);
            pm.projectm_opengl_render_frame(instance);
        }

        // Read the binding projectM left behind before any further GL calls.
        final int afterBinding = glGetInteger(GL_FRAMEBUFFER_BINDING);
        // Forces all queued rendering to complete before the pixels are read back.
        glFinish();

        // ---- Read back both ---------------------------------------------------
        GL30.glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glReadBuffer(GL_COLOR_ATTACHMENT0);
        final Stats fboStats = sample();

        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        // The window is double-buffered and nothing swaps, so projectM's output to framebuffer 0
        // sits in the back buffer.
        glReadBuffer(GL_BACK);
        final Stats fb0Stats = sample();

        System.out.println();
        System.out.println("  FBO   (cleared BLUE): " + fboStats);
        System.out.println("  FB 0  (cleared RED ): " + fb0Stats);
        System.out.println("  GL_FRAMEBUFFER_BINDING after render = " + afterBinding
                + "  (our FBO id = " + fbo + ")");
        System.out.println();

        final boolean fboChanged = fboStats.changedFrom(FBO_CLEAR);
        final boolean fb0Changed = fb0Stats.changedFrom(FB0_CLEAR);

        System.out.println("=== verdict ===");
        if (fboChanged && !fb0Changed) {
            System.out.println("  projectM HONOURS the bound FBO.");
            System.out.println("  -> stage 1 may render the visualizer into a right-sized texture");
            System.out.println("     directly; the resolution cap costs nothing.");
        } else if (fb0Changed && !fboChanged) {
            System.out.println("  projectM FORCES framebuffer 0 (ignores the binding).");
            System.out.println("  -> the design is unaffected: it renders to the backbuffer anyway.");
            System.out.println("     A resolution cap, IF stage 3 measurement demands one, needs the");
            System.out.println("     viewport-corner + glCopyTexSubImage2D path, not a bound FBO.");
        } else if (fboChanged) {
            System.out.println("  BOTH changed — projectM drew into the FBO and also touched FB 0.");
            System.out.println("  -> treat the binding as unreliable; stage 1 restores it every frame.");
        } else {
            System.out.println("  NEITHER changed — projectM rendered nothing here.");
            System.out.println("  -> INCONCLUSIVE. Do not read this as 'honours FBO'; the probe needs");
            System.out.println("     a preset loaded before the answer means anything.");
        }

        // ---- Finding recorded for stage 1 -------------------------------------
        if (afterBinding != fbo) {
            System.out.println("  NOTE: projectM left GL_FRAMEBUFFER_BINDING at " + afterBinding
                    + ", not the " + fbo + " we bound — stage 1 must re-establish it per frame.");
        }

        // Exit code 0 for every verdict, including inconclusive; only setup failures exit with 2.
        pm.projectm_destroy(instance);
        System.exit(0);
    }

    /** Mean colour and a coarse variation count over a low-res grid of the current read buffer. */
    private static Stats sample() {
        final java.nio.ByteBuffer buf = java.nio.ByteBuffer
                .allocateDirect(W * H * 4)
                .order(java.nio.ByteOrder.nativeOrder());
        glPixelStorei(GL_PACK_ALIGNMENT, 1);
        // BGRA with 8_8_8_8_REV puts bytes in memory as B, G, R, A whatever the host byte order;
        // pack alignment 1 keeps rows tightly packed (512*4 bytes).
        glReadPixels(0, 0, W, H, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, buf);

        long r = 0, g = 0, b = 0;
        final java.util.Set<Integer> distinct = new java.util.HashSet<>();
        int samples = 0;
        // Every fourth pixel in each axis: 128 x 128 = 16384 samples out of 262144.
        for (int y = 0; y < H; y += 4) {
            for (int x = 0; x < W; x += 4) {
                final int o = (y * W + x) * 4;
                // Bytes are laid out B, G, R, A.
                final int pb = buf.get(o) & 0xFF;
                final int pg = buf.get(o + 1) & 0xFF;
                final int pr = buf.get(o + 2) & 0xFF;
                r += pr; g += pg; b += pb;
                // Packs a sample into 0xRRGGBB so identical colours collapse in the set; alpha is
                // ignored.
                distinct.add((pr << 16) | (pg << 8) | pb);
                samples++;
            }
        }
        // Means are normalised to 0..1 to match the clear arrays; samples is never zero because W
        // and H are positive.
        return new Stats(r / (double) samples / 255.0,
                         g / (double) samples / 255.0,
                         b / (double) samples / 255.0,
                         distinct.size());
    }

    private record Stats(double r, double g, double b, int distinctColours) {
        /** A framebuffer "changed" if it no longer holds its clear colour or shows real variation. */
        boolean changedFrom(final float[] clear) {
            // More than one colour means something drew, even if the mean stays near the clear
            // colour.
            if (distinctColours > 1) return true;
            // A tolerance of 0.02 is about 5 of 255 levels, enough to absorb rounding of the
            // cleared float colour to 8 bits.
            return Math.abs(r - clear[0]) > 0.02
                    || Math.abs(g - clear[1]) > 0.02
                    || Math.abs(b - clear[2]) > 0.02;
        }

        @Override
        public String toString() {
            return String.format("mean rgb=(%.3f, %.3f, %.3f), %d distinct colours",
                    r, g, b, distinctColours);
        }
    }

    private FboProbeTest() { }
}

package com.cyvatix.plugins.projectm;

import com.sun.jna.Pointer;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.Configuration;

/**
 * Renders projectM either to an offscreen {@link BufferedImage} on its own render thread, or
 * directly into a host-owned GL context that has been adopted. The offscreen GLFW window + GL
 * context and the projectM instance are created lazily on first render and reused; all GL work
 * stays on the thread that owns the context.
 *
 * <p>The renderer is shared between consumers: it renders once at the largest recently
 * requested size and every consumer scales the published image.
 */
final class ProjectMRenderer {

    private static final Logger LOG = Logger.getLogger("QUP.ProjectM");

    // Lazily-created, session-scoped (NOT per song).
    private long window;
    private Pointer pm;
    private int w;
    private int h;

    // Double-buffered readback: frame N+1 renders into one int[] while frame N's BufferedImage
    // may still be in use by a consumer.
    private final BufferedImage[] buf = new BufferedImage[2];
    private final int[][] bufPixels = new int[2][];
    private int backBuffer;                    // index of the buffer being written this frame
    private ByteBuffer readback;
    private int[] rowSwap;
    private static final long FRAME_INTERVAL_MS = 28;   // ~35 fps

    /**
     * Directories projectM searches for texture images that presets reference by name.
     * Applied whenever a new instance is created.
     */
    private volatile String[] textureSearchPaths = new String[0];

    void setTextureSearchPaths(String[] paths) {
        this.textureSearchPaths = paths != null ? paths : new String[0];
    }

    /**
     * True once this renderer is driving the HOST app's GL context instead of its own
     * offscreen one.
     */
    private volatile boolean adopted;

    /** True while the host's GL context is adopted. */
    boolean isAdopted() { return adopted; }

    /** Set once on any fatal error; the renderer stays disabled afterwards. */
    private volatile boolean failed;
    private String failReason;

    boolean isFailed() { return failed; }
    String getFailReason() { return failReason; }

    /** Create window + projectM once; afterwards only re-dimension when the frame size changes. */
    private boolean ensureStarted(int width, int height) {
        // Once failed, nothing is ever recreated; this check comes before any GL call.
        if (failed) return false;
        if (pm != null && width == w && height == h) return true;

        // Context methods must run on the thread that owns the GL context.
        if (ownerThread != null && ownerThread != Thread.currentThread()) {
            fail("GL context belongs to " + ownerThread.getName()
                    + " but render was called from " + Thread.currentThread().getName());
            return false;
        }

        if (pm != null) {
            // Same context + instance, just re-dimension — debounced.
            long now = System.currentTimeMillis();
            // Returning true without resizing keeps rendering at the old w/h; the new size is
            // applied on a later call once 500 ms have passed since the last applied resize.
            if (now - lastResizeMs < RESIZE_MIN_INTERVAL_MS) return true;
            lastResizeMs = now;
            w = width;
            h = height;
            // Only the projectM size and the readback buffers must match w/h; a failing window
            // resize is tolerated.
            try { GLFW.glfwSetWindowSize(window, w, h); } catch (Throwable ignored) {}
            ProjectMNative.pm().projectm_set_window_size(pm, w, h);
            // Buffers must be reallocated after w/h change, otherwise glReadPixels would write
            // past the old readback size.
            allocBuffers();
            return true;
        }

        if (!ProjectMNative.load()) {
            fail("libprojectM not available: " + ProjectMNative.loadError());
            return false;
        }
        // Recorded before any GLFW call so every later context method can be checked against this
        // thread.
        ownerThread = Thread.currentThread();
        w = width;
        h = height;
        // Must run before glfwInit: the GLFW library name is read when GLFW first loads.
        prepareForPlatform();

        if (!GLFW.glfwInit()) { fail("glfwInit() failed"); return false; }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);   // offscreen
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        window = GLFW.glfwCreateWindow(w, h, "qup-projectm-offscreen", 0L, 0L);
        if (window == 0L) { fail("could not create an offscreen GL context"); return false; }
        GLFW.glfwMakeContextCurrent(window);
        // Needs the context made current on the previous line; LWJGL binds its function pointers
        // to the current context.
        GL.createCapabilities();   // LWJGL gets its own GL loader

        // projectM's GLEW must be initialised on the now-current context.
        int gr = ProjectMNative.initGlewOnCurrentContext();
        if (gr != 0) { fail("glewInit() returned " + gr); return false; }

        pm = ProjectMNative.pm().projectm_create();
        if (pm == null) { fail("projectm_create() returned null"); return false; }
        // a brand-new instance — tell any listener to rediscover cached state
        announceFreshInstance();
        String[] tsp = textureSearchPaths;
        if (tsp.length > 0) {
            try {
                ProjectMNative.pm().projectm_set_texture_search_paths(pm, tsp, tsp.length);
                LOG.info("[projectM] texture search path: " + String.join(", ", tsp));
            } catch (Throwable t) {
                LOG.warning("[projectM] texture search paths unavailable: " + t);
            }
        }
        ProjectMNative.pm().projectm_set_window_size(pm, w, h);
        // projectm_set_fps may be absent from the loaded library; a failure here is not fatal.
        try { ProjectMNative.pm().projectm_set_fps(pm, 30); } catch (Throwable ignored) {}
        allocBuffers();
        LOG.info("[projectM] offscreen context up: " + GL11.glGetString(GL11.GL_VERSION)
                + " on " + GL11.glGetString(GL11.GL_RENDERER));
        return true;
    }

    /** Minimum time between two applied resizes. */
    private static final long RESIZE_MIN_INTERVAL_MS = 500;

    /** Wall-clock time of the last applied resize; used by the resize debounce. */
    private long lastResizeMs;

    /** The thread that owns the GL context — all context work must happen here. */
    private Thread ownerThread;

    /** macOS: initialise AWT first and switch to the async GLFW library. */
    private void prepareForPlatform() {
        // An empty default keeps a missing os.name from throwing; non-mac platforms skip the
        // pre-init.
        if (!System.getProperty("os.name", "").toLowerCase().contains("mac")) return;
        try {
            Toolkit.getDefaultToolkit();
            Configuration.GLFW_LIBRARY_NAME.set("glfw_async");
            LOG.info("[projectM] macOS: AWT initialised first, using glfw_async");
        } catch (Throwable t) {
            LOG.warning("[projectM] macOS pre-init failed: " + t);
        }
    }

    private void allocBuffers() {
        for (int i = 0; i < 2; i++) {
            buf[i] = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            bufPixels[i] = ((DataBufferInt) buf[i].getRaster().getDataBuffer()).getData();
        }
        // Reset so the first frame after a resize writes buf[0]; both images are new, so no
        // consumer holds either.
        backBuffer = 0;   // render frame 0 into buf[0]; frame 1 into buf[1]; frame 2 overwrites buf[0]
        readback = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        readbackInts = readback.asIntBuffer();
        rowSwap = new int[w];
    }

    // Pre-wrapped IntBuffer over the readback bytes, avoiding an allocation per frame.
    private IntBuffer readbackInts;

    /** Feed audio to projectM's internal FFT; later renders visualise it. */
    void feed(short[] data, int samples) {
        // Calls made before the first render, or after a failure, drop the audio.
        if (pm == null || failed) return;
        try {
            // The last argument selects two interleaved channels, so samples counts per-channel
            // frames: 512 frames fill the 1024-short scratch.
            ProjectMNative.pm().projectm_pcm_add_int16(pm, data, samples, 2);
        } catch (Throwable t) { fail("projectm_pcm_add_int16: " + t); }
    }

    /** Load a preset file into the existing instance. */
    void loadPreset(File preset, boolean smooth) {
        if (pm == null || failed || preset == null) return;
        try {
            ProjectMNative.pm().projectm_load_preset_file(pm, preset.getAbsolutePath(), smooth);
            LOG.info("[projectM] preset: " + preset.getName());
        } catch (Throwable t) {
            LOG.warning("[projectM] could not load " + preset.getName() + ": " + t);
        }
    }

    // ===== persistent render thread =====
    //    Single thread that owns the offscreen GL context, renders at ~35 fps and publishes
    //    the latest frame for consumers to read.

    /** Latest requested frame size; used when no fresh request is tracked. */
    private volatile int reqW = 300, reqH = 216;
    /** Latest published frame. */
    private volatile BufferedImage published;
    /** Sources pulled by the render iteration. */
    private PcmSource pcmSource;
    private PresetSource presetSource;
    /** Keeps the render loop alive. */
    private volatile boolean running;
    /** Whether frames are currently wanted; the loop idles while false. */
    private volatile boolean active;
    /** The offscreen render thread. */
    private Thread renderThread;

    /** Supplies the next preset when a switch is due, otherwise null. */
    interface PresetSource { File nextIfDue(); }

    /** Pulls PCM for the next render iteration. */
    interface PcmSource { int drain(short[] dst, int max); }

    /**
     * Starts the render thread. Idempotent — calling again just swaps the current sources and
     * reactivates rendering; the thread keeps running.
     */
    synchronized void startThread(PcmSource pcm, PresetSource presets) {
        this.pcmSource = pcm;
        this.presetSource = presets;
        // Adopted path: the host drives projectM on its own render pass via renderAdopted, so
        // there is no dedicated render thread to start.
        if (adopted) {
            active = true;
            return;
        }
        active = true;
        // active is set first so an idling but live thread resumes rendering without a restart.
        if (renderThread != null && renderThread.isAlive()) return;   // already running
        running = true;
        renderThread = new Thread(this::renderLoop, "projectM-render");
        renderThread.setDaemon(true);
        renderThread.start();
    }

    private void renderLoop() {
        short[] scratch = new short[1024];   // 512 stereo int16 samples per drain
        long nextFrameAt = System.currentTimeMillis();
        while (running && !failed) {
            // Idle while nobody wants frames.
            if (!active) {
                // Idle polling at 120 ms; an interrupt, for example from shutdownOffscreenAndWait,
                // leaves the loop so the teardown below can run.
                try { Thread.sleep(120); continue; } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); break;
                }
            }
            try {
                int[] size = targetSize();
                if (!ensureStarted(size[0], size[1])) break;
                File due = presetSource != null ? presetSource.nextIfDue() : null;
                // The first preset loads without a smooth transition because nothing has been
                // published yet.
                if (due != null) loadPreset(due, published != null);
                int got = pcmSource != null ? pcmSource.drain(scratch, 512) : 0;
                if (got > 0) feed(scratch, got);
                BufferedImage img = renderOnce();
                if (img != null) published = img;
            } catch (Throwable t) {
                fail("render loop: " + t);
                break;
            }
            // Tick at the frame interval.
            nextFrameAt += FRAME_INTERVAL_MS;
            long now = System.currentTimeMillis();
            long sleep = nextFrameAt - now;
            // Behind schedule: reset the clock instead of firing frames back to back to catch up.
            if (sleep <= 0) { nextFrameAt = now; continue; }
            try { Thread.sleep(sleep); } catch (InterruptedException ie) {
                Thread.currentThread().interrupt(); break;
            }
        }
        // A requested stand-down, or a failure on the thread that owns the offscreen context,
        // releases that context here.
        if (teardownRequested || (failed && ownerThread == Thread.currentThread())) {
            teardownRequested = false;
            tearDownOffscreenOnOwnThread();
        }
    }

    // ===== direct-draw canvas path =====
    //    The host owns the GL context. These drive the same projectM instance against THAT
    //    context, on the host's render thread.

    /**
     * Adopt the HOST's currently-current GL context: create the projectM instance against it,
     * with GLEW initialised on this context. From then on the host calls
     * {@link #renderAdopted} each pass. Returns true when the instance is ready to render.
     */
    synchronized boolean adoptCurrentContext(int width, int height) {
        if (failed) return false;
        if (adopted && pm != null) {
            if (ownerThread != Thread.currentThread()) {
                fail("adopted context belongs to " + ownerThread.getName()
                    + " but adopt was called from " + Thread.currentThread().getName());
                return false;
            }
            return true;
        }
        if (!ProjectMNative.load()) { fail("libprojectM not available: " + ProjectMNative.loadError()); return false; }
        // Stand the offscreen renderer down first and wait (bounded); refuse the adopt if it won't.
        if (window != 0L && !shutdownOffscreenAndWait(2000)) {
            fail("the offscreen renderer would not stand down for the host context");
            return false;
        }
        ownerThread = Thread.currentThread();
        // Sizes are clamped to at least 16 pixels on the adopted path.
        w = Math.max(16, width);
        h = Math.max(16, height);
        int gr = ProjectMNative.initGlewOnCurrentContext();
        if (gr != 0) { fail("glewInit() on the host context returned " + gr); return false; }
        pm = ProjectMNative.pm().projectm_create();
        if (pm == null) { fail("projectm_create() returned null"); return false; }
        // a brand-new instance — tell any listener to rediscover cached state
        announceFreshInstance();
        String[] tsp = textureSearchPaths;
        if (tsp.length > 0) {
            try { ProjectMNative.pm().projectm_set_texture_search_paths(pm, tsp, tsp.length); }
            catch (Throwable t) { LOG.warning("[projectM] texture search paths unavailable: " + t); }
        }
        ProjectMNative.pm().projectm_set_window_size(pm, w, h);
        // The host pass is driven at 60 fps here, unlike the 30 used offscreen.
        try { ProjectMNative.pm().projectm_set_fps(pm, 60); } catch (Throwable ignored) {}
        adopted = true;
        active = true;
        LOG.info("[projectM] ADOPTED host context on " + ownerThread.getName() + " at "
            + w + "x" + h + " -- " + GL11.glGetString(GL11.GL_VERSION));
        return true;
    }

    /** Scratch PCM for the adopted-path feed. */
    private final short[] adoptedFeed = new short[1024];

    /**
     * Render one frame into the HOST's context. Must be called on the thread that adopted the
     * context. Advances the preset and feeds queued PCM like the offscreen loop, then draws into
     * the current framebuffer.
     *
     * @param width  the canvas's current pixel width
     * @param height the canvas's current pixel height
     * @param dt     frame delta in seconds (not used)
     */
    void renderAdopted(int width, int height, double dt) {
        if (!adopted || pm == null || failed) return;
        if (ownerThread != Thread.currentThread()) {
            fail("renderAdopted called from " + Thread.currentThread().getName()
                + ", not the owner " + ownerThread.getName());
            return;
        }
        try {
            // Debounced resize (same cooldown as the offscreen path).
            if (width != w || height != h) {
                long now = System.currentTimeMillis();
                // Unlike the offscreen path, a skipped resize is retried on the next frame, since
                // w/h still differ from the canvas size.
                if (now - lastResizeMs >= RESIZE_MIN_INTERVAL_MS) {
                    lastResizeMs = now;
                    w = Math.max(16, width);
                    h = Math.max(16, height);
                    ProjectMNative.pm().projectm_set_window_size(pm, w, h);
                }
            }
            File due = presetSource != null ? presetSource.nextIfDue() : null;
            if (due != null) loadPreset(due, true);
            // Feed queued PCM before rendering.
            if (pcmSource != null) {
                int got = pcmSource.drain(adoptedFeed, 512);
                if (got > 0) feed(adoptedFeed, got);
            }
            // Draws into whatever framebuffer the host has bound; there is no readback on this
            // path.
            ProjectMNative.pm().projectm_opengl_render_frame(pm);
        } catch (Throwable t) {
            fail("adopted render: " + t);
        }
    }

    /** Replace the PCM and preset sources. */
    synchronized void setSources(PcmSource pcm, PresetSource presets) {
        this.pcmSource = pcm;
        this.presetSource = presets;
    }

    /**
     * Destroy the projectM instance created on the adopted host context and leave the adopted
     * mode. Only the thread that adopted the context may do this.
     */
    synchronized void releaseAdopted() {
        if (!adopted) return;
        if (ownerThread != null && ownerThread != Thread.currentThread()) {
            LOG.warning("[projectM] releaseAdopted from the wrong thread; refusing");
            return;
        }
        // pm is cleared even when destroy throws, so it is never destroyed twice.
        try { if (pm != null) ProjectMNative.pm().projectm_destroy(pm); } catch (Throwable t) {
            LOG.warning("[projectM] destroy on release: " + t);
        }
        pm = null;
        // Clearing `adopted` makes a later renderAdopted a no-op.
        adopted = false;
        active = false;
        ownerThread = null;
    }

    /** Hook run whenever a new projectM instance has been created. */
    private volatile Runnable onFreshInstance;

    void setOnFreshInstance(Runnable hook) { onFreshInstance = hook; }

    private void announceFreshInstance() {
        Runnable hook = onFreshInstance;
        if (hook != null) {
            try { hook.run(); } catch (Throwable t) { LOG.warning("[projectM] fresh-instance hook: " + t); }
        }
    }

    /** Stand the offscreen renderer down before an adopted (host-context) instance takes over.
     *  Stops the render thread and waits up to the timeout for it to exit; the thread releases
     *  its context on its way out. Returns true only when the thread has exited and no offscreen
     *  context or instance remains. */
    private boolean shutdownOffscreenAndWait(long timeoutMs) {
        Thread t = renderThread;
        if (t != null && t.isAlive()) {
            // Joining the current thread would wait out the full timeout.
            if (t == Thread.currentThread()) return false;   // can't join ourself
            teardownRequested = true;
            active = false;
            running = false;
            t.interrupt();
            try { t.join(timeoutMs); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            // A live thread may still be inside the loop using window and pm, so they are not
            // touched from here.
            if (t.isAlive()) return false;                   // a wedged thread still owns the context
            renderThread = null;
            // The exited thread cleared both if teardown ran, as it does when asked or after a
            // failure on that thread; otherwise this check holds only when nothing was created.
            return window == 0L && pm == null;
        }
        return window == 0L;
    }

    /** Offscreen stand-down — runs at the end of the render loop, on the thread that owns the
     *  offscreen context. */
    private void tearDownOffscreenOnOwnThread() {
        try { if (pm != null) ProjectMNative.pm().projectm_destroy(pm); } catch (Throwable t) {
            LOG.warning("[projectM] destroy during offscreen stand-down: " + t);
        }
        pm = null;
        try {
            if (window != 0L) {
                // The context is released before its window is destroyed.
                GLFW.glfwMakeContextCurrent(0L);
                GLFW.glfwDestroyWindow(window);
            }
        } catch (Throwable t) { LOG.warning("[projectM] window destroy during stand-down: " + t); }
        window = 0L;
        // Drop the frame from the destroyed instance.
        published = null;
        ownerThread = null;
        // Resets the debounce so the first resize on a later context applies at once.
        lastResizeMs = 0L;
        LOG.info("[projectM] offscreen renderer stood down");
    }
    /** Set when the render thread should release its offscreen context on exit. */
    private volatile boolean teardownRequested;

    /** Stop drawing; the render thread idles until rendering is started again. */
    void stop() {
        active = false;
    }

    /** Returns the most-recent published frame, recording the caller's requested size so the
     *  render loop can honour it. */
    BufferedImage latestFrame(int width, int height) {
        noteRequestedSize(width, height);
        // Fallback size for the render loop when no fresh request is tracked.
        reqW = width;
        reqH = height;
        return published;
    }

    /** Number of times the requested size changed between calls — diagnostic only. */
    private volatile int sizeAlternations;

    /** Size last chosen by {@link #targetSize()}. */
    private volatile int chosenW, chosenH;

    /** Most-recent request time per (w,h) pair. Entries older than {@link #REQUEST_TTL_MS}
     *  are dropped. */
    private final Map<Long, Long> recentRequests = new ConcurrentHashMap<>();
    private static final long REQUEST_TTL_MS = 2000;

    /** Previous requested size, used to count size alternations. */
    private volatile int lastReqW, lastReqH;
    private volatile long lastSizeLogMs;   // time of the last "N consumers at different sizes" log

    /** Record a request size and count it as an alternation if it differs from the previous one. */
    private void noteRequestedSize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        // Packs the pair into one key: width in the high 32 bits, height in the low 32. For
        // 640x360 the key is 640<<32 | 360; the mask stops a sign extension of height from
        // clobbering the width bits.
        recentRequests.put((long) width << 32 | (height & 0xffffffffL), System.currentTimeMillis());
        if (width != lastReqW || height != lastReqH) {
            // The first request ever is not counted; lastReqW is zero only before it.
            if (lastReqW != 0) sizeAlternations++;
            lastReqW = width;
            lastReqH = height;
        }
    }

    /** Pick the single size the render pass should draw at. Sweeps {@link #recentRequests},
     *  expires entries older than {@link #REQUEST_TTL_MS}, and returns the largest surviving
     *  request by area. Falls back to {@link #reqW}/{@link #reqH} when no fresh request is
     *  present. */
    private int[] targetSize() {
        long now = System.currentTimeMillis();
        int bestW = 0, bestH = 0;
        long bestArea = -1;
        Iterator<Map.Entry<Long,Long>> it = recentRequests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long,Long> e = it.next();
            // Expired entries are removed during the sweep, so a consumer that stops asking stops
            // forcing a larger size after 2 s.
            if (now - e.getValue() > REQUEST_TTL_MS) { it.remove(); continue; }
            // Unpacks the key built in noteRequestedSize; the arithmetic shift returns width and
            // the mask returns height.
            int entryW = (int) (e.getKey() >> 32);
            int entryH = (int) (e.getKey() & 0xffffffffL);
            long area = (long) entryW * entryH;
            // Strictly greater keeps the first of two equal-area sizes found during iteration,
            // which follows ConcurrentHashMap order rather than request order.
            if (area > bestArea) {
                bestArea = area;
                bestW = entryW;
                bestH = entryH;
            }
        }
        // No fresh request survived the TTL, so fall back to the last size asked for, clamped to
        // at least 1 so window and buffers are never zero-sized.
        if (bestArea < 0) { bestW = Math.max(1, reqW); bestH = Math.max(1, reqH); }
        if (bestW != chosenW || bestH != chosenH) {
            chosenW = bestW; chosenH = bestH;
            // Logs at most once every 3 s, and only when more than one distinct size is live.
            if (now - lastSizeLogMs > 3000) {
                lastSizeLogMs = now;
                if (recentRequests.size() > 1) {
                    LOG.info("[projectM] " + recentRequests.size() + " consumers at different sizes; "
                         + "rendering at the largest (" + bestW + "x" + bestH + ") and letting the "
                         + "rest scale down.");
                }
            }
        }
        return new int[]{ bestW, bestH };
    }
    /** Diagnostic accessors. */
    int sizeAlternations() { return sizeAlternations; }
    int chosenWidth() { return chosenW; }
    int chosenHeight() { return chosenH; }

    /** Renders one frame and reads it back, flipped, into the back buffer. Returns that image,
     *  or null when no instance is ready or rendering failed. */
    private BufferedImage renderOnce() {
        if (pm == null || failed) return null;
        try {
            ProjectMNative.pm().projectm_opengl_render_frame(pm);
            readback.rewind();
            // Reads the bottom-left-origin framebuffer as BGRA with the 8_8_8_8_REV packing, so
            // each native-order int lands as 0xAARRGGBB, the layout TYPE_INT_RGB expects; alpha is
            // ignored by that image type.
            GL11.glReadPixels(0, 0, w, h, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, readback);
            // Write flipped directly into the back buffer, not the one last published.
            int dst = backBuffer;
            int[] pix = bufPixels[dst];
            readbackInts.rewind();
            // GL rows run bottom-up, the image top-down: source row y goes to destination row
            // h-1-y. With h = 216, row 0 lands at row 215 and row 215 at row 0.
            for (int y = 0; y < h; y++) {
                // The position is in ints, not bytes, so row y starts at y*w; the readback buffer
                // holds exactly w*h ints, sized by allocBuffers for the current w and h.
                readbackInts.position(y * w);
                readbackInts.get(rowSwap, 0, w);
                System.arraycopy(rowSwap, 0, pix, (h - 1 - y) * w, w);
            }
            // Flip: the buffer we just wrote becomes the published frame;
            // the other one is written next.
            backBuffer = 1 - dst;
            return buf[dst];
        } catch (Throwable t) {
            fail("render: " + t);
            return null;
        }
    }

    private void fail(String why) {
        // failed is volatile and is written first, so other threads see the renderer as disabled
        // at once; failReason is informational only.
        failed = true;
        failReason = why;
        LOG.warning("[projectM] disabled: " + why);
    }

}

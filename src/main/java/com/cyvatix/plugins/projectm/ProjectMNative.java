package com.cyvatix.plugins.projectm;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.File;

/**
 * Thin JNA binding over the libprojectM-4 C API: a small {@link Library}
 * interface loaded with {@link Native#load}.
 *
 * <p>The library is <b>not</b> loaded statically — {@link #load()} does it once,
 * in a try/catch, and anything that needs the library has to be able to cope
 * with it not being there. Callers check {@link #load()}'s return and decline to
 * start rather than let an {@link UnsatisfiedLinkError} escape into the render path.
 */
final class ProjectMNative {

    /** The libprojectM functions in use; each takes the handle returned by {@code projectm_create}. */
    interface PM extends Library {
        /**
         * Returns null if no instance could be created; callers must check before use.
         */
        Pointer projectm_create();
        void projectm_destroy(Pointer instance);
        void projectm_set_window_size(Pointer instance, int w, int h);
        void projectm_set_mesh_size(Pointer instance, int w, int h);
        void projectm_set_fps(Pointer instance, int fps);
        void projectm_set_texture_search_paths(Pointer instance, String[] paths, int count);

        void projectm_load_preset_file(Pointer instance, String file, boolean smooth);

        void projectm_set_beat_sensitivity(Pointer instance, float sensitivity);

        /** Feeds interleaved {@code int16} PCM; {@code count} is samples per channel. */
        void projectm_pcm_add_int16(Pointer instance, short[] samples, int count, int channels);

        /** Renders one frame with the current GL context. */
        void projectm_opengl_render_frame(Pointer instance);

        Pointer projectm_get_version_string();
    }

    /**
     * GLEW, loaded only on Windows, where GL entry points beyond 1.1 must be
     * resolved at runtime from the driver.
     */
    interface GLEW extends Library {
        /** Returns GLEW_OK (0) on success. Requires a current GL context. */
        int glewInit();
    }

    // Cache both the handle *and* the failure, so a failed Native.load is not
    // repeated on every call where the library is absent.
    private static volatile PM pm;
    private static volatile GLEW glew;
    private static volatile String loadError;

    private ProjectMNative() { }

    static String loadError() {
        return loadError;
    }

    /**
     * Any os.name containing "win" counts; a missing property yields "" and no GLEW.
     */
    private static final boolean NEEDS_GLEW =
            System.getProperty("os.name", "").toLowerCase().contains("win");

    /** Loads libprojectM (and glew32 where the platform needs it). Idempotent; a failure is remembered. */
    static synchronized boolean load() {
        // A loaded handle wins before the error check, so success is returned without reloading.
        if (pm != null) {
            return true;
        }
        if (loadError != null) {
            return false;
        }
        try {
            // JNA searches jna.library.path, not java.library.path, so that directory is put first
            // unless it already appears.
            final String dir = System.getProperty("java.library.path", "");
            if (!dir.isEmpty()) {
                final String jnaPath = System.getProperty("jna.library.path", "");
                if (!jnaPath.contains(dir)) {
                    System.setProperty(
                            "jna.library.path",
                            jnaPath.isEmpty() ? dir : dir + File.pathSeparator + jnaPath);
                }
            }
            // GLEW is loaded first; if it fails, libprojectM is not loaded and the GLEW failure is
            // remembered.
            if (NEEDS_GLEW) {
                glew = Native.load("glew32", GLEW.class);
            }
            pm = Native.load("projectM-4", PM.class);
            return true;
        } catch (final Throwable t) {
            // Once set, load() returns false on every later call without trying again.
            loadError = String.valueOf(t);
            return false;
        }
    }

    static PM pm() {
        return pm;
    }

    static GLEW glew() {
        return glew;
    }

    /**
     * Initialises the GL function table. No-op where GLEW is not needed.
     *
     * <p>Must be called with a context <b>current on the calling thread</b>.
     */
    static int initGlewOnCurrentContext() {
        // Returns 0, GLEW_OK, both where GLEW is not needed and where it never loaded, so callers
        // take both as success.
        if (!NEEDS_GLEW || glew == null) {
            return 0;
        }
        // Set glewExperimental before glewInit so that core-profile entry points
        // are resolved as well.
        try {
            final NativeLibrary g = NativeLibrary.getInstance("glew32");
            // Writes 1 into the byte at the exported glewExperimental symbol.
            g.getGlobalVariableAddress("glewExperimental").setByte(0, (byte) 1);
        } catch (final Throwable ignored) {
            // A GLEW build without glewExperimental: carry on with glewInit.
        }
        return glew.glewInit();
    }
}

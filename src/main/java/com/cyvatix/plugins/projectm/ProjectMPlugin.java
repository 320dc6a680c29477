package com.cyvatix.plugins.projectm;

import com.cyvatix.plugin.AudioTap;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.VisualizationPlugin;
import com.cyvatix.plugin.VisualizationPresetPlaylists;
import com.cyvatix.plugin.VisualizationPresets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * QUP plugin: MilkDrop visualization via projectM. Shows real .milk presets
 * behind the lyrics, with the QUP visualization controls (preset
 * selection, cycling, shuffle, playlists) plus a config panel for the preset folder.
 *
 * Preset files live in a folder the user can change (default: "presets" in
 * the plugin's data dir).
 */
public class ProjectMPlugin implements VisualizationPlugin, VisualizationPresets,
                                       VisualizationPresetPlaylists {

    private static final String CONFIG_FILE = "projectm.properties";
    private static final int FEED_FRAMES = 512;

    private PluginContext ctx;
    private Logger log;

    // --- engine -------------------------------------------------------------

    private final ProjectMRenderer renderer = new ProjectMRenderer();
    private final PcmRing ring = new PcmRing();

    //Karaoke audio takes priority: the filler-audio tap only feeds projectM
    //after 250ms without karaoke audio.
    private static final long KARAOKE_SILENCE_MS = 250;
    private volatile long lastKaraokeMs = 0;
    private final AudioTap karaokeTap = new AudioTap() {
        @Override
        public void onAudio(byte[] pcmData, int offset, int length, AudioFormat format) {
            // Stamped before writing so the filler tap yields from this batch on.
            lastKaraokeMs = System.currentTimeMillis();
            ring.onAudio(pcmData, offset, length, format);
        }
    };
    private final AudioTap fillerTap = new AudioTap() {
        @Override
        public void onAudio(byte[] pcmData, int offset, int length, AudioFormat format) {
            // Filler audio is discarded while karaoke audio arrived in the last 250 ms, so the two
            // streams never interleave in the ring.
            if (System.currentTimeMillis() - lastKaraokeMs < KARAOKE_SILENCE_MS) return;
            ring.onAudio(pcmData, offset, length, format);
        }
    };

    /** Interleaved frame scratch for the audio feed (frames = samples / 2). */
    private final short[] feedBuf = new short[FEED_FRAMES * 2];

    // --- preset state -------------------------------------------------------

    private final List<File> presets = new ArrayList<>(); // flat list (or pool source)
    private volatile int presetIndex = -1;
    private volatile boolean shuffle = true;        // default on: the cycle picks randomly
    private volatile boolean cycling = true;       // advance on a timer
    private volatile int secondsPerPreset = 30;
    private volatile long lastSwitchMs = 0;
    private final AtomicInteger pendingIndex = new AtomicInteger(-1);
    /** Active viewers of this plugin; the engine stops with the last one. */
    private final AtomicInteger consumers = new AtomicInteger();

    /** Name -> member preset names (relative path, no extension), insertion
     *  ordered. Each playlist is one text file in plugin-data/playlists. */
    private final LinkedHashMap<String, LinkedHashSet<String>> playlists = new LinkedHashMap<>();
    /** Enabled playlists; their union is the cycle pool. Saved by name. */
    private final LinkedHashSet<String> enabledPlaylists = new LinkedHashSet<>();
    /** Sorted preset indices in the union (binary-searched); null = no pool. */
    private volatile int[] cyclePool = null;
    /** The preset to start on (relative name), persisted in the config. */
    private volatile String savedPresetName = "";
    private String pendingEnabled = "";

    // --- config UI ----------------------------------------------------------

    private JTextField tfPresetDir;
    private JLabel lblStatus;
    private volatile String customPresetDir = ""; // "" = default plugin-data/presets

    /** Latest frame published by the host while it owns the GL context. */
    private volatile java.awt.image.BufferedImage hostFrame;

    @Override public String getId()          { return "com.cyvatix.projectm"; }
    @Override public String getName()        { return "MilkDrop (projectM)"; }
    @Override public String getVersion()     { return "1.0.0"; }
    @Override public String getAuthor()      { return "QUP Karaoke"; }
    @Override public String getDescription() { return "MilkDrop visuals via projectM, running real .milk presets behind the lyrics."; }

    @Override
    public void init(PluginContext ctx) {
        this.ctx = ctx;
        this.log = ctx.getLogger();
        //A fresh engine instance re-applies the current preset immediately.
        renderer.setOnFreshInstance(() -> {
            // Runs on a fresh engine instance; queues the current preset again so the new instance
            // does not start blank.
            int idx = presetIndex;
            if (idx >= 0) pendingIndex.set(idx);
            else lastSwitchMs = 0; // no preset yet: re-trigger the initial pick
        });
        loadConfig();
        //Seed the bundled .milk presets into the presets folder on every
        //launch. Only missing files are copied (not updates to changed bundled
        //presets), so user-customized or user-added files are never clobbered.
        seedBundledPresets();
        scanPresets();
        loadPlaylists();
        // Enabled playlist names are restored only after the playlists are loaded, and names whose
        // playlist file is gone are dropped.
        for (String n : pendingEnabled.split("\\|")) {
            n = n.trim();
            if (!n.isEmpty() && playlists.containsKey(n)) enabledPlaylists.add(n);
        }
        // The pool depends on both presets and enabled playlists, so it is built after both are
        // loaded.
        rebuildCyclePool();
        //Register BOTH streams: karaoke priority, filler where nothing sings.
        try { ctx.setKaraokeAudioTap(karaokeTap); } catch (Throwable t) {
            log.warning("[projectM] could not register karaoke tap: " + t);
        }
        try { ctx.setFillerAudioTap(fillerTap); } catch (Throwable t) {
            log.warning("[projectM] could not register filler tap: " + t);
        }
    }

    @Override
    public void onVisualizationStart(int width, int height) {
        // Counted before starting so a matching stop always has a count to release.
        consumers.incrementAndGet();
        //Set the texture search paths before the render thread starts.
        renderer.setTextureSearchPaths(textureSearchPaths());
        // The renderer pulls audio and preset choices from this plugin through these callbacks on
        // its own thread.
        renderer.startThread(ring::drainInto, this::presetIfDue);
    }

    /** Existing "textures" dirs for projectM's preset search paths: the
     *  configured preset dir (and its parent, where sibling texture packs
     *  sit) plus the plugin's own textures dir (where the in-app download
     *  lands). Deduplicated, order-preserving. */
    private String[] textureSearchPaths() {
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        // The preset dir comes first so its textures win over the plugin's own textures dir when
        // names clash.
        File pd = presetDir();
        if (pd != null) {
            addIfDir(out, new File(pd, "textures"));
            File parent = pd.getParentFile();
            if (parent != null) addIfDir(out, new File(parent, "textures"));
        }
        // A failing plugin data dir lookup only drops that one search path.
        try { addIfDir(out, new File(ctx.getPluginDataDir(), "textures")); }
        catch (Throwable ignore) {}
        return out.toArray(new String[0]);
    }

    private static void addIfDir(java.util.Set<String> out, File f) {
        if (f != null && f.isDirectory()) out.add(f.getAbsolutePath());
    }

    @Override
    public java.awt.image.BufferedImage renderFrame(int width, int height, double time) {
        //In adopted mode return the frame the host published, if any.
        if (renderer.isAdopted()) {
            // Read once into a local because glRelease may clear the field concurrently; with no
            // published frame the renderer's own frame is used.
            java.awt.image.BufferedImage f = hostFrame;
            if (f != null) return f;
        }
        return renderer.latestFrame(width, height);
    }

    @Override
    public boolean supportsDirectGl() { return true; }

    @Override
    public int activeConsumers() { return consumers.get(); }

    @Override
    public boolean glAdopt(int width, int height) {
        renderer.setTextureSearchPaths(textureSearchPaths());
        // Adoption re-registers the same audio and preset sources used by the render thread.
        renderer.setSources(ring::drainInto, this::presetIfDue);
        boolean ok = renderer.adoptCurrentContext(width, height);
        if (!ok) log.warning("[projectM] host context adoption failed: " + renderer.getFailReason());
        return ok;
    }

    @Override
    public void glRenderFrame(int width, int height, double time) {
        renderer.renderAdopted(width, height, time);
    }

    @Override
    public void glRelease() {
        renderer.releaseAdopted();
        hostFrame = null;
    }

    @Override
    public void publishHostFrame(java.awt.image.BufferedImage frame) {
        // A null frame is ignored so the last good frame stays on screen; only glRelease clears
        // it.
        if (frame != null) hostFrame = frame;
    }

    @Override
    public void onVisualizationStop() {
        //Stopping is per viewer; the engine only tears down with the
        //last one. Overshoot clamps to zero.
        if (consumers.decrementAndGet() <= 0) {
            consumers.set(0);
            renderer.stop();
        }
    }

    /** Render-thread scheduler: external override first, then auto-cycle /
     *  shuffle. Returns the file to load now, or null. Synchronized with
     *  scanPresets, which rebuilds the list on the UI thread. */
    private synchronized File presetIfDue() {
        if (presets.isEmpty()) return null;
        // getAndSet consumes the override exactly once, even if the UI thread sets it again
        // concurrently. An out-of-range index (the list shrank after a rescan) is dropped and
        // falls through to the normal schedule.
        int pending = pendingIndex.getAndSet(-1);
        if (pending >= 0 && pending < presets.size()) {
            presetIndex = pending;
            lastSwitchMs = System.currentTimeMillis();
            return announce(presets.get(pending));
        }
        // lastSwitchMs == 0 means "no preset picked yet"; applyAndRescan and the fresh-instance
        // hook reset it to force this branch.
        if (lastSwitchMs == 0) {
            //Initial pick: resume the remembered preset; fall back to a
            //random (or the first) preset, taken from the cycle pool when
            //there is one, when it is gone or outside the pool.
            int idx = indexOfName(savedPresetName);
            int[] pool = cyclePool;
            // A remembered preset outside an active pool is replaced, so startup respects the
            // enabled playlists.
            if (idx < 0 || (pool != null && java.util.Arrays.binarySearch(pool, idx) < 0)) {
                idx = pool != null && pool.length > 0
                        ? pool[shuffle ? (int) (Math.random() * pool.length) : 0]
                        : (shuffle ? (int) (Math.random() * presets.size()) : 0);
            }
            presetIndex = idx;
            lastSwitchMs = System.currentTimeMillis();
            return announce(presets.get(idx));
        }
        // secondsPerPreset may be zero or negative only when loaded from the config file
        // (setCycleSeconds clamps to 1); that case disables timed switching.
        if (!cycling || secondsPerPreset <= 0) return null;
        long now = System.currentTimeMillis();
        // Widened to long before multiplying so large seconds values cannot overflow int.
        if (now - lastSwitchMs < (long) secondsPerPreset * 1000L) return null;
        lastSwitchMs = now;
        presetIndex = advance(presetIndex);
        return announce(presets.get(presetIndex));
    }

    /** Shows the loaded preset on the config panel status line. */
    private File announce(File preset) {
        if (lblStatus != null)
            SwingUtilities.invokeLater(() -> lblStatus.setText("Now showing: " + preset.getName()));
        return preset;
    }

    /** Random preset index other than `current`, uniformly over the rest. */
    private int randomIndexOtherThan(int current) {
        int n = presets.size();
        // With one preset or none this returns 0; callers guard against the empty list.
        if (n <= 1) return 0;
        // Picks from n-1 slots and shifts past `current`. For n=5, current=2: i in 0..3 maps to
        // 0,1,3,4. A current of -1 makes every i shift up by one, so index 0 is never chosen.
        int i = (int) (Math.random() * (n - 1));
        return i >= current ? i + 1 : i;
    }

    // --- playlists ----------------------------------------------------------

    /** Recompute the cycle pool from the enabled playlists (sorted indices
     *  of presets present in the folder; unknown names skipped). Called
     *  after library changes (add/remove/rescan). */
    private void rebuildCyclePool() {
        // A null pool means "cycle over all presets"; an empty pool is never stored, so callers
        // only need to test for null.
        if (enabledPlaylists.isEmpty()) { cyclePool = null; return; }
        java.util.TreeSet<Integer> set = new java.util.TreeSet<>();
        for (String name : enabledPlaylists) {
            LinkedHashSet<String> members = playlists.get(name);
            if (members == null) continue;
            for (String m : members) {
                int idx = indexOfName(m);
                if (idx >= 0) set.add(idx);
            }
        }
        if (set.isEmpty()) { cyclePool = null; return; }
        int[] a = new int[set.size()];
        int k = 0;
        // TreeSet iteration is ascending, which keeps the array sorted as binarySearch requires.
        for (int v : set) a[k++] = v;
        cyclePool = a;
    }

    /** Next pool member after `current` (current outside the pool starts
     *  at the first). */
    private int poolNext(int[] pool, int current) {
        int pos = java.util.Arrays.binarySearch(pool, current);
        // The pool is sorted, so a negative binarySearch result means current is not a member;
        // cycling restarts at the smallest pool index.
        if (pos < 0) return pool[0];
        // Wraps to the first member after the last: pool [3,7,9] with current 9 gives 3.
        return pool[(pos + 1) % pool.length];
    }

    /** Random pool member other than `current`, uniformly over the rest. */
    private int poolRandom(int[] pool, int current) {
        if (pool.length == 1) return pool[0];
        int pos = java.util.Arrays.binarySearch(pool, current);
        if (pos < 0) return pool[(int) (Math.random() * pool.length)];
        int i = (int) (Math.random() * (pool.length - 1));
        // Same skip trick as randomIndexOtherThan, but over pool positions. Pool [3,7,9] with
        // current 7 (pos 1): i in 0..1 gives 3 or 9.
        return pool[i >= pos ? i + 1 : i];
    }

    private int advance(int current) {
        int[] pool = cyclePool;
        if (pool != null && pool.length != 0)
            return shuffle ? poolRandom(pool, current) : poolNext(pool, current);
        // Without a pool, sequential advance wraps over all presets. presets is non-empty here
        // because presetIfDue checked it.
        return shuffle ? randomIndexOtherThan(current) : (current + 1) % presets.size();
    }

    /** Current index of a remembered relative path (or bare name), -1 when
     *  it's gone. */
    private int indexOfName(String name) {
        if (name == null || name.trim().isEmpty()) return -1;
        for (int i = 0; i < presets.size(); i++)
            if (relativeName(presets.get(i)).equals(name)) return i;
        //Fallback: a bare base name match.
        for (int i = 0; i < presets.size(); i++)
            if (stripExtension(presets.get(i).getName()).equals(name)) return i;
        return -1;
    }

    // --- VisualizationPresets -----------------------------------------------

    @Override public List<String> getPresetNames() {
        //Snapshot the list: a rescan may rebuild it (scanPresets) while the
        //panel enumerates.
        List<File> snap = new ArrayList<>(presets);
        List<String> out = new ArrayList<>(snap.size());
        for (File f : snap) out.add(relativeName(f));
        return out;
    }

    @Override public int getCurrentPresetIndex() { return presetIndex; }

    @Override public void selectPreset(int index) {
        if (index < 0 || index >= presets.size()) return;
        //Load it on the next frame and persist it as the current preset.
        pendingIndex.set(index);
        // Stored by relative name rather than index, because indices shift when the folder
        // changes.
        savedPresetName = relativeName(presets.get(index));
        saveConfig();
    }

    @Override public void nextPreset() {
        if (presets.isEmpty()) return;
        int[] pool = cyclePool;
        // Manual next ignores shuffle; it always steps in order, wrapping. A presetIndex of -1
        // moves to index 0.
        selectPreset(pool == null ? (presetIndex + 1) % presets.size()
                                  : poolNext(pool, presetIndex));
    }

    @Override public void randomPreset() {
        if (presets.isEmpty()) return;
        int[] pool = cyclePool;
        selectPreset(pool == null ? randomIndexOtherThan(presetIndex)
                                  : poolRandom(pool, presetIndex));
    }

    @Override public boolean isCycling() { return cycling; }
    @Override public void setCycling(boolean c) {
        this.cycling = c;
        //A fresh cycle gets a fresh dwell window.
        if (c) lastSwitchMs = System.currentTimeMillis();
        saveConfig();
    }

    @Override public int getCycleSeconds() { return secondsPerPreset; }
    /**
     * Values below 1 second are raised to 1.
     */
    @Override public void setCycleSeconds(int s) { this.secondsPerPreset = Math.max(1, s); saveConfig(); }

    @Override public boolean isShuffle() { return shuffle; }
    @Override public void setShuffle(boolean s) { this.shuffle = s; saveConfig(); }
    /** Re-scan the preset folder. */
    public void rescanPresets() { scanPresets(); }

    // --- VisualizationPresetPlaylists -----------------------------------------

    @Override public List<String> getPlaylistNames() {
        return new ArrayList<>(playlists.keySet());
    }

    @Override public boolean isPlaylistEnabled(String name) {
        return enabledPlaylists.contains(name);
    }

    @Override public void setPlaylistEnabled(String name, boolean enabled) {
        // Unknown names are ignored so the saved enabled set never holds a missing playlist.
        if (name == null || !playlists.containsKey(name)) return;
        if (enabled) enabledPlaylists.add(name); else enabledPlaylists.remove(name);
        rebuildCyclePool();
        saveConfig(); // enabled set is saved BY NAME
    }

    @Override public String createPlaylist(String name) {
        name = sanitizeName(name);
        // Returns null for unusable or duplicate names; callers must use the returned, sanitized
        // name.
        if (name == null || playlists.containsKey(name)) return null;
        playlists.put(name, new LinkedHashSet<>());
        writePlaylist(name);
        return name;
    }

    @Override public void deletePlaylist(String name) {
        if (name == null || !playlists.containsKey(name)) return;
        playlists.remove(name);
        enabledPlaylists.remove(name);
        File f = playlistFile(name);
        if (f.isFile() && !f.delete()) log.warning("[projectM] could not delete " + f);
        rebuildCyclePool();
        saveConfig();
    }

    @Override public void addToPlaylist(String name, int presetIndex) {
        LinkedHashSet<String> members = playlists.get(name);
        if (members == null || presetIndex < 0 || presetIndex >= presets.size()) return;
        // The playlist file is rewritten only when membership actually changed.
        if (members.add(relativeName(presets.get(presetIndex)))) {
            writePlaylist(name);
            rebuildCyclePool();
        }
    }

    @Override public void removeFromPlaylist(String name, int presetIndex) {
        LinkedHashSet<String> members = playlists.get(name);
        if (members == null || presetIndex < 0 || presetIndex >= presets.size()) return;
        if (members.remove(relativeName(presets.get(presetIndex)))) {
            writePlaylist(name);
            rebuildCyclePool();
        }
    }

    @Override public List<String> getPlaylistContents(String name) {
        LinkedHashSet<String> members = playlists.get(name);
        return members == null ? new ArrayList<>() : new ArrayList<>(members);
    }

    @Override public int getCyclePoolSize() {
        int[] pool = cyclePool;
        // Without a pool the cycle covers every preset.
        return pool == null ? presets.size() : pool.length;
    }

    private File playlistDir() {
        File dir = new File(ctx.getPluginDataDir(), "playlists");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }

    /** Path-safe, short display name: strips separators / Windows-illegal
     *  characters and control characters, collapses whitespace, drops
     *  trailing dots and caps the length.
     *  Returns null when nothing usable remains. */
    private String sanitizeName(String name) {
        if (name == null) return null;
        // Replaces path separators, characters illegal on Windows and control whitespace with
        // spaces, so the name can serve as a file name.
        name = name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", " ")
                   .replaceAll("\\s+", " ").trim();
        while (name.endsWith(".")) name = name.substring(0, name.length() - 1).trim();
        // Capped at 60 characters, then trimmed again in case the cut lands on a space.
        if (name.length() > 60) name = name.substring(0, 60).trim();
        return name.isEmpty() ? null : name;
    }

    private File playlistFile(String name) {
        // The sanitized name maps straight to the file name, so renaming a playlist implies a new
        // file.
        return new File(playlistDir(), name + ".txt");
    }

    private void writePlaylist(String name) {
        LinkedHashSet<String> members = playlists.get(name);
        if (members == null) return;
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(playlistFile(name)), "UTF-8"))) {
            pw.println("# QUP MilkDrop preset playlist");
            pw.println("# name: " + name);
            for (String m : members) pw.println(m);
        } catch (Exception e) {
            log.warning("[projectM] could not save playlist " + name + ": " + e);
        }
    }

    private void loadPlaylists() {
        playlists.clear();
        File dir = playlistDir();
        File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".txt"));
        if (files == null) return;
        // Sorted for a stable playlist order; a later file whose header names an existing playlist
        // replaces it.
        java.util.Arrays.sort(files);
        for (File f : files) {
            String name = stripExtension(f.getName());
            LinkedHashSet<String> members = new LinkedHashSet<>();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (line.startsWith("#")) {
                        //A "# name:" header overrides the file name.
                        if (line.toLowerCase().startsWith("# name:")) {
                            // substring(7) skips the seven characters of "# name:"; the match
                            // ignores case.
                            String n = sanitizeName(line.substring(7));
                            if (n != null) name = n;
                        }
                        continue;
                    }
                    members.add(line);
                }
            } catch (Exception e) {
                log.warning("[projectM] skipping unreadable playlist " + f.getName() + ": " + e);
                // A playlist that fails to read is skipped whole, never loaded partially.
                continue;
            }
            playlists.put(name, members);
        }
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps dot-files such as ".milk" whole instead of returning an empty name.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // --- VisualizationPlugin: capability + config ---------------------------

    @Override
    public boolean hasContentFor(String bundleName) {
        //Available whenever the native library loads and the renderer
        //hasn't failed.
        if (renderer.isFailed()) return false;
        // Load failures are logged on every query, not just once.
        if (!ProjectMNative.load()) {
            log.warning("[projectM] unavailable on this platform: " + ProjectMNative.loadError());
            return false;
        }
        return true;
    }

    /** Extract .milk presets bundled under presets/ in the plugin jar into the plugin's
     *  presets dir so projectM has something to render on first install. Only copies files that don't already exist
     *  (keeps user additions and edited bundled presets). */
    private void seedBundledPresets() {
        try {
            File presetsDir = new File(ctx.getPluginDataDir(), "presets");
            if (!presetsDir.isDirectory() && !presetsDir.mkdirs()) return;
            java.net.URL loc = getClass().getProtectionDomain().getCodeSource().getLocation();
            File jar = new File(loc.toURI());
            // When classes load from a directory there is no jar to read.
            if (!jar.isFile()) return; //running from classes / IDE -- nothing to seed
            int copied = 0;
            try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(jar)) {
                java.util.Enumeration<? extends java.util.zip.ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    java.util.zip.ZipEntry e = en.nextElement();
                    String name = e.getName();
                    if (e.isDirectory() || !name.startsWith("presets/") || !name.endsWith(".milk")) continue;
                    // Assumes the entry name holds no "..". Subfolders under presets/ are kept.
                    File out = new File(presetsDir, name.substring("presets/".length()));
                    // Existing files are never overwritten, so edits to bundled presets survive
                    // restarts.
                    if (out.exists()) continue; //never overwrite; user may have edited/added
                    File parent = out.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) continue;
                    try (InputStream in = zf.getInputStream(e);
                         FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192]; int r;
                        while ((r = in.read(buf)) > 0) fos.write(buf, 0, r);
                    }
                    copied++;
                }
            }
            if (copied > 0) log.info("[projectM] seeded " + copied + " bundled presets into " + presetsDir);
        } catch (Throwable t) {
            log.warning("[projectM] could not seed presets: " + t);
        }
    }

    /** Upper bound on collected presets. The scan recurses into nested
     *  subdirectories (depth-limited against symlink loops); subdirectories
     *  appear as path prefixes in the remembered names. */
    private static final int MAX_PRESETS = 20000;

    private synchronized void scanPresets() {
        //Remember the current preset BY NAME so it survives the re-scan
        //(indices shift as files come and go).
        String currentName = presetIndex >= 0 && presetIndex < presets.size()
                ? relativeName(presets.get(presetIndex)) : savedPresetName;
        presets.clear();
        File dir = presetDir();
        if (dir != null && dir.isDirectory()) collectPresets(dir, 0);
        // Files sort by path, giving a stable order for index-based playlists and sequential
        // cycling.
        Collections.sort(presets);
        // Becomes -1 when the preset vanished; presetIfDue then picks afresh once lastSwitchMs is
        // reset.
        presetIndex = indexOfName(currentName);
        rebuildCyclePool();
        log.info("[projectM] " + presets.size() + " presets under " + dir);
    }

    private void collectPresets(File dir, int depth) {
        //The depth limit and the count cap bound a symlink loop or an
        //absurd tree.
        if (depth > 8 || presets.size() >= MAX_PRESETS) return;
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File c : children) {
            if (presets.size() >= MAX_PRESETS) return;
            if (c.isDirectory()) collectPresets(c, depth + 1);
            else if (c.getName().toLowerCase().endsWith(".milk")) presets.add(c);
        }
    }

    /** Preset identity: path relative to the preset dir, without the
     *  extension, forward slashes (stable across platforms and nested
     *  subdirectories). */
    private String relativeName(File f) {
        File base = presetDir();
        String full = f.getAbsolutePath();
        String root = base == null ? "" : base.getAbsolutePath();
        // A file outside the preset dir falls back to its bare name. A prefix check alone would
        // also match a sibling folder whose name starts with the same text.
        String rel = full.startsWith(root) ? full.substring(root.length()) : f.getName();
        rel = rel.replace('\\', '/');
        while (rel.startsWith("/")) rel = rel.substring(1);
        int dot = rel.lastIndexOf('.');
        return dot > 0 ? rel.substring(0, dot) : rel;
    }

    private File presetDir() {
        if (customPresetDir != null && !customPresetDir.trim().isEmpty())
            return new File(customPresetDir.trim());
        File def = new File(ctx.getPluginDataDir(), "presets");
        // Only the default dir is created; a custom folder that does not exist just yields no
        // presets.
        if (!def.isDirectory()) def.mkdirs();
        return def;
    }

    @Override
    public JPanel getConfigPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Color.WHITE);
        p.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel title = new JLabel("MilkDrop (projectM)");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(title);

        JLabel hint = new JLabel("<html><body style='width:440px'>Runs real MilkDrop <b>.milk</b> presets "
                + "behind the lyrics. Select it under <b>Backgrounds</b> in the Media Library to switch it on.<br><br>"
                + "Only projectM's own test presets ship with QUP &mdash; they are plain by design. Download a "
                + "MilkDrop preset pack and point the folder below at it for the full effect.</body></html>");
        hint.setForeground(Color.GRAY);
        hint.setFont(hint.getFont().deriveFont(11f));
        hint.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(hint);
        p.add(Box.createVerticalStrut(10));

        /* Preset folder row */
        JPanel loc = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        loc.setBackground(Color.WHITE);
        loc.setAlignmentX(Component.LEFT_ALIGNMENT);
        loc.add(new JLabel("Preset folder:"));
        tfPresetDir = new JTextField(customPresetDir, 26);
        loc.add(tfPresetDir);
        JButton browse = new JButton("Browse\u2026");
        browse.addActionListener(e -> {
            java.io.File chosen = ctx.openFolder(p, "Choose a MilkDrop preset folder", tfPresetDir.getText().trim());
            if (chosen != null) { tfPresetDir.setText(chosen.getAbsolutePath()); applyAndRescan(); }
        });
        loc.add(browse);
        JButton rescan = new JButton("Rescan");
        rescan.addActionListener(e -> applyAndRescan());
        loc.add(rescan);
        loc.setMaximumSize(new Dimension(Integer.MAX_VALUE, loc.getPreferredSize().height));
        p.add(loc);

        //One-click install of a preset pack and its textures, pinned to
        //specific commits; downloaded on the user's request and merged into
        //the preset folder and the plugin's textures folder.
        JPanel dlRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        dlRow.setBackground(Color.WHITE);
        dlRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton btnDownload = new JButton("Download the Cream of the Crop pack\u2026");
        JProgressBar dlBar = new JProgressBar(0, 100);
        dlBar.setStringPainted(false);
        dlBar.setVisible(false);
        dlBar.setPreferredSize(new Dimension(180, btnDownload.getPreferredSize().height));
        dlRow.add(btnDownload);
        dlRow.add(dlBar);
        dlRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, dlRow.getPreferredSize().height));
        p.add(dlRow);
        JLabel dlStatus = new JLabel(" ");
        dlStatus.setForeground(Color.GRAY);
        dlStatus.setFont(dlStatus.getFont().deriveFont(11f));
        dlStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(dlStatus);
        p.add(Box.createVerticalStrut(4));
        btnDownload.addActionListener(e -> startPackDownload(btnDownload, dlBar, dlStatus));

        JLabel note = new JLabel("<html><body style='width:440px'>Preset selection, cycling and shuffle "
                + "are under <b>Media Library &rarr; Plugins &rarr; Backgrounds &rarr; MilkDrop</b>, "
                + "next to the live preview.</body></html>");
        note.setForeground(Color.GRAY);
        note.setFont(note.getFont().deriveFont(11f));
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(Box.createVerticalStrut(8));
        p.add(note);
        p.add(Box.createVerticalStrut(8));

        lblStatus = new JLabel(statusText());
        lblStatus.setForeground(Color.GRAY);
        lblStatus.setFont(lblStatus.getFont().deriveFont(11f));
        lblStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(lblStatus);
        return p;
    }

    /** Failure/status text from the renderer directly (no native probing). */
    private String statusText() {
        if (renderer.isFailed())
            return "Unavailable: " + renderer.getFailReason();
        return presets.size() + " preset(s) loaded from " + presetDir();
    }

    /** Commit the folder field and re-scan. */
    private void applyAndRescan() {
        if (tfPresetDir != null) customPresetDir = tfPresetDir.getText().trim();
        scanPresets();
        // Forces the initial pick on the next frame, as the old index may point at a different
        // file now.
        lastSwitchMs = 0; // fresh start: triggers the initial preset pick
        if (lblStatus != null) lblStatus.setText(statusText());
    }

    /** Download + merge the preset pack and its texture pack on a background
     *  thread. Progress + outcome on the panel. */
    private void startPackDownload(JButton btn, JProgressBar bar, JLabel status) {
        btn.setEnabled(false);
        bar.setValue(0);
        bar.setIndeterminate(true);
        bar.setVisible(true);
        status.setText("Downloading Cream of the Crop presets\u2026");
        // The download blocks, so it runs off the Swing thread; every UI change inside goes back
        // through invokeLater.
        new Thread(() -> runPackDownload(btn, bar, status), "projectm-pack-download").start();
    }

    private void runPackDownload(JButton btn, JProgressBar bar, JLabel status) {
        File data = ctx.getPluginDataDir();
        File tmp = new java.io.File(data, "tmp/preset-pack-download");
        File presets = presetDir();
        //Stage 1 -- the preset pack, merged into the preset folder.
        PresetPackDownloader.PackResult presetRes = PresetPackDownloader.fetchAndMerge(
                PresetPackDownloader.PRESETS_URL,
                presets,
                new File(tmp, "presets"), "Downloading presets",
                (phase, done, total) -> javax.swing.SwingUtilities.invokeLater(
                        () -> updateDlUi(bar, status, phase, done, total)));
        // A preset failure stops the texture stage; a texture failure still counts as a partial
        // success.
        if (!presetRes.ok) {
            log.warning("[projectM] preset pack download failed: " + presetRes.error);
            PresetPackDownloader.deleteTree(tmp);
            javax.swing.SwingUtilities.invokeLater(() -> {
                bar.setVisible(false);
                btn.setEnabled(true);
                status.setText("Download failed: " + presetRes.error);
            });
            return;
        }
        //Stage 2 -- the texture pack into the plugin's textures dir, one of
        //the texture search paths.
        javax.swing.SwingUtilities.invokeLater(() -> {
            bar.setIndeterminate(true);
            status.setText("Presets installed (" + presetRes.filesInstalled + " files). Downloading textures\u2026");
        });
        File textures = new File(data, "textures");
        PresetPackDownloader.PackResult texRes = PresetPackDownloader.fetchAndMerge(
                PresetPackDownloader.TEXTURES_URL,
                textures,
                new File(tmp, "textures"), "Downloading textures",
                (phase, done, total) -> javax.swing.SwingUtilities.invokeLater(
                        () -> updateDlUi(bar, status, phase, done, total)));
        if (!texRes.ok)
            log.warning("[projectM] texture pack download failed: " + texRes.error);
        // The staging dir is removed after both stages whether they succeeded or not.
        PresetPackDownloader.deleteTree(tmp);
        javax.swing.SwingUtilities.invokeLater(() -> {
            bar.setVisible(false);
            btn.setEnabled(true);
            applyAndRescan();
            String msg = "Installed " + presetRes.filesInstalled + " preset(s)";
            msg += texRes.ok
                    ? ", " + texRes.filesInstalled + " texture(s)."
                    : ". Texture pack failed: " + texRes.error +
                      " -- some presets may render without their images.";
            status.setText(msg);
        });
    }

    private static void updateDlUi(JProgressBar bar, JLabel status, String phase,
                                  long done, long total) {
        if (total > 0) {
            bar.setIndeterminate(false);
            // Capped at 100 in case done overruns total; done*100 is computed in long.
            bar.setValue((int) Math.min(100, done * 100 / total));
        } else {
            bar.setIndeterminate(true);
        }
        String size = humanSize(done);
        if (total > 0) size += " / " + humanSize(total);
        status.setText(phase + "\u2026 (" + size + ")");
    }

    private static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.0f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    @Override
    public void onConfigPanelClosed() {
        //The preset folder only takes effect once re-scanned.
        if (tfPresetDir != null) customPresetDir = tfPresetDir.getText().trim();
        saveConfig();
        scanPresets();
    }

    @Override
    public void shutdown() {
        try {
            //Unregister both taps by registering null.
            if (ctx != null) ctx.setKaraokeAudioTap(null);
            if (ctx != null) ctx.setFillerAudioTap(null);
        } catch (Throwable ignore) {}
    }

    // --- config persistence -------------------------------------------------

    private void loadConfig() {
        try {
            File f = new File(ctx.getPluginDataDir(), CONFIG_FILE);
            if (!f.exists()) return;
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
            customPresetDir = p.getProperty("preset.dir", "");
            // Any value other than "false" means on, so a damaged value keeps the default.
            shuffle = !"false".equals(p.getProperty("shuffle", "true"));
            cycling = !"false".equals(p.getProperty("cycling", "true"));
            // A non-numeric value throws here and skips the two keys below, which keep their
            // defaults.
            secondsPerPreset = Integer.parseInt(p.getProperty("seconds", "30"));
            savedPresetName = p.getProperty("preset.current", "");
            pendingEnabled = p.getProperty("playlists.enabled", "");
        } catch (Exception e) {
            log.warning("[projectM] loadConfig: " + e.getMessage());
        }
    }

    private void saveConfig() {
        try {
            Properties p = new Properties();
            p.setProperty("preset.dir", customPresetDir == null ? "" : customPresetDir);
            p.setProperty("shuffle", String.valueOf(shuffle));
            p.setProperty("cycling", String.valueOf(cycling));
            p.setProperty("seconds", String.valueOf(secondsPerPreset));
            p.setProperty("preset.current", savedPresetName == null ? "" : savedPresetName);
            // Joined with "|", which sanitizeName removes from playlist names, so the split on
            // load is unambiguous.
            p.setProperty("playlists.enabled", String.join("|", enabledPlaylists));
            File f = new File(ctx.getPluginDataDir(), CONFIG_FILE);
            try (FileOutputStream out = new FileOutputStream(f)) {
                p.store(out, "QUP projectM visualization");
            }
        } catch (Exception e) {
            log.warning("[projectM] saveConfig: " + e.getMessage());
        }
    }

    // --- PCM bridge ---------------------------------------------------------

    /** Stereo 16-bit sample ring: written by the audio taps, drained by the
     *  render thread (latest frames only). */
    private static final class PcmRing implements AudioTap {
        private final short[] ring = new short[8192]; // 4096 stereo frames
        private volatile long writePos = 0;

        @Override
        public void onAudio(byte[] pcmData, int offset, int length, AudioFormat format) {
            int channels = format != null ? format.getChannels() : 2;
            int bits = format != null ? format.getSampleSizeInBits() : 16;
            // Only 16-bit samples are accepted; 8-, 24- and 32-bit input is dropped whole rather
            // than converted. A null format is treated as stereo 16-bit.
            if (Math.max(1, bits / 8) != 2) return;
            int frameBytes = channels * 2;
            if (frameBytes <= 0) return;
            long wp = writePos;
            // The mask indexing relies on the ring length being a power of two (8192); changing
            // the size to a non-power of two breaks the wrap.
            int mask = ring.length - 1;
            // Walks whole frames only; a trailing partial frame is dropped. With stereo
            // (frameBytes 4) and length 10, frames start at offset and offset+4, and the last 2
            // bytes are ignored.
            for (int p = offset; p + frameBytes - 1 < offset + length; p += frameBytes) {
                // Little-endian 16-bit decode: the high byte keeps its sign through the shift, the
                // low byte is masked to unsigned. Bytes 0x34,0x12 give 0x1234 = 4660. Only the
                // first two channels of a frame are read; a mono frame duplicates left into right.
                short left = (short) ((pcmData[p + 1] << 8) | (pcmData[p] & 0xFF));
                short right = channels >= 2
                        ? (short) ((pcmData[p + 3] << 8) | (pcmData[p + 2] & 0xFF))
                        : left;
                ring[(int) (wp & mask)] = left; wp++;
                ring[(int) (wp & mask)] = right; wp++;
            }
            // writePos only grows and is published once per call, so the render thread sees whole
            // batches. As a long it does not overflow in any real session.
            writePos = wp;
        }

        int drainInto(short[] dst, int frames) {
            long wp = writePos;
            int need = frames * 2;
            // Until at least `frames` stereo frames have ever been written, nothing is drained and
            // the caller gets 0.
            if (wp < need) return 0;
            int mask = ring.length - 1;
            // Copies the newest `frames` frames ending at the write position, not the oldest
            // unread ones; frames can be read twice or skipped, which suits a visualizer that only
            // wants recent audio.
            long start = wp - need;
            for (int i = 0; i < need; i++) dst[i] = ring[(int) ((start + i) & mask)];
            return frames;
        }
    }
}

// Stand-in for the karaoke host program: it does the host's part for the projectM plug-in and no
// more -- a data folder, audio taps fed from WAV files, a window that paints the frames, and the
// settings dialog.
package com.cyvatix.plugin;

import com.cyvatix.plugins.projectm.ProjectMPlugin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Usage: StandInHost DATA_DIR [song.wav [filler.wav]] */
public final class StandInHost implements PluginContext {

    private final File dataDir;
    private volatile AudioTap karaokeTap;
    private volatile AudioTap fillerTap;

    private StandInHost(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override public Logger getLogger() { return Logger.getLogger("projectm"); }
    @Override public File getPluginDataDir() { return dataDir; }
    @Override public void setKaraokeAudioTap(AudioTap tap) { karaokeTap = tap; }
    @Override public void setFillerAudioTap(AudioTap tap) { fillerTap = tap; }

    @Override
    public File openFolder(Component parent, String title, String startDir) {
        JFileChooser chooser = new JFileChooser(startDir == null || startDir.isEmpty() ? null : startDir);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: StandInHost DATA_DIR [song.wav [filler.wav]]");
            System.exit(2);
        }
        File data = new File(args[0]);
        data.mkdirs();
        StandInHost host = new StandInHost(data);
        ProjectMPlugin plugin = new ProjectMPlugin();
        plugin.init(host);
        String song = args.length > 1 ? new File(args[1]).getName() : "";
        System.out.println("[projectM] hasContentFor(\"" + song + "\"): " + plugin.hasContentFor(song));
        if (args.length > 1) feed(new File(args[1]), () -> host.karaokeTap);
        if (args.length > 2) feed(new File(args[2]), () -> host.fillerTap);
        SwingUtilities.invokeLater(() -> showWindow(plugin));
    }

    /** Plays a WAV file into a tap as 16-bit PCM, at the file's own rate, on a thread of its own. */
    private static void feed(File wav, Supplier<AudioTap> tap) {
        Thread t = new Thread(() -> {
            try (AudioInputStream raw = AudioSystem.getAudioInputStream(wav)) {
                AudioFormat src = raw.getFormat();
                AudioFormat pcm = new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
                try (AudioInputStream in = AudioSystem.getAudioInputStream(pcm, raw)) {
                    int frameBytes = pcm.getFrameSize();
                    byte[] chunk = new byte[(int) (pcm.getSampleRate() / 20) * frameBytes]; // 50 ms
                    long start = System.nanoTime();
                    long frames = 0;
                    int n;
                    while ((n = in.readNBytes(chunk, 0, chunk.length)) > 0) {
                        AudioTap target = tap.get();
                        if (target != null) target.onAudio(chunk, 0, n, pcm);
                        frames += n / frameBytes;
                        long due = start + (long) (frames * 1e9 / pcm.getSampleRate());
                        long wait = due - System.nanoTime();
                        if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    }
                }
            } catch (Exception e) {
                System.err.println("[projectM] cannot play " + wav + ": " + e);
            }
        }, "stand-in-audio-" + wav.getName());
        t.setDaemon(true);
        t.start();
    }

    private static void showWindow(ProjectMPlugin plugin) {
        JFrame frame = new JFrame("Stand-in host: " + plugin.getName());
        long start = System.nanoTime();
        JPanel view = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                BufferedImage img = plugin.renderFrame(getWidth(), getHeight(), (System.nanoTime() - start) / 1e9);
                if (img != null) g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
            }
        };
        view.setPreferredSize(new java.awt.Dimension(640, 360));
        JButton settings = new JButton("Settings\u2026");
        settings.addActionListener(e -> {
            JDialog dialog = new JDialog(frame, plugin.getName() + " settings", true);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override public void windowClosed(WindowEvent ev) { plugin.onConfigPanelClosed(); }
            });
            dialog.add(plugin.getConfigPanel());
            dialog.pack();
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
        });
        frame.add(view, BorderLayout.CENTER);
        frame.add(settings, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        Timer repaint = new Timer(33, e -> view.repaint());
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                repaint.stop();
                plugin.onVisualizationStop();
                plugin.shutdown();
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
        // Asked for first, so the render thread starts at the view's size: under Mesa's software
        // GL a hidden window's framebuffer does not grow on a later resize.
        plugin.renderFrame(view.getWidth(), view.getHeight(), 0);
        plugin.onVisualizationStart(view.getWidth(), view.getHeight());
        repaint.start();
    }
}

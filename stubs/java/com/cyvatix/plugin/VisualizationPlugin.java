// Stand-in for the host program's plug-in API: only the members that the projectM plug-in overrides.
package com.cyvatix.plugin;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/** A plug-in that draws the visuals behind the lyrics. */
public interface VisualizationPlugin {
    String getId();
    String getName();
    String getVersion();
    String getAuthor();
    String getDescription();

    void init(PluginContext ctx);
    void shutdown();

    JPanel getConfigPanel();
    void onConfigPanelClosed();

    boolean hasContentFor(String bundleName);

    /** A viewer starts showing the visuals. */
    void onVisualizationStart(int width, int height);
    /** The newest frame, or null when none is ready yet. */
    BufferedImage renderFrame(int width, int height, double time);
    /** A viewer stops showing the visuals. */
    void onVisualizationStop();
    int activeConsumers();

    /** Direct GL: the plug-in draws into the host's own GL context, on the host's thread. */
    boolean supportsDirectGl();
    boolean glAdopt(int width, int height);
    void glRenderFrame(int width, int height, double time);
    void glRelease();
    /** The frame the host read back from its context, for viewers that take images. */
    void publishHostFrame(BufferedImage frame);
}

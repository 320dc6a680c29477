// Stand-in for the host program's plug-in API: only the members that the projectM plug-in calls.
package com.cyvatix.plugin;

import java.awt.Component;
import java.io.File;
import java.util.logging.Logger;

/** What the host hands a plug-in at init. */
public interface PluginContext {
    Logger getLogger();

    /** The plug-in's own data folder. */
    File getPluginDataDir();

    /** Registers the tap for the karaoke song's audio; null unregisters it. */
    void setKaraokeAudioTap(AudioTap tap);

    /** Registers the tap for the filler (between songs) audio; null unregisters it. */
    void setFillerAudioTap(AudioTap tap);

    /** Lets the user choose a folder; null when cancelled. */
    File openFolder(Component parent, String title, String startDir);
}

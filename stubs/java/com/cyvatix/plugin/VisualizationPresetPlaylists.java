// Stand-in for the host program's plug-in API: only the members that the projectM plug-in overrides.
package com.cyvatix.plugin;

import java.util.List;

/** Preset playlists that the host shows for a visualization plug-in. */
public interface VisualizationPresetPlaylists {
    List<String> getPlaylistNames();
    boolean isPlaylistEnabled(String name);
    void setPlaylistEnabled(String name, boolean enabled);
    /** Returns the name the playlist was created under, or null. */
    String createPlaylist(String name);
    void deletePlaylist(String name);
    void addToPlaylist(String name, int presetIndex);
    void removeFromPlaylist(String name, int presetIndex);
    List<String> getPlaylistContents(String name);
    int getCyclePoolSize();
}

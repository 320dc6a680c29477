// Stand-in for the host program's plug-in API: only the members that the projectM plug-in overrides.
package com.cyvatix.plugin;

import java.util.List;

/** Preset controls that the host shows for a visualization plug-in. */
public interface VisualizationPresets {
    List<String> getPresetNames();
    int getCurrentPresetIndex();
    void selectPreset(int index);
    void nextPreset();
    void randomPreset();

    boolean isCycling();
    void setCycling(boolean cycling);
    int getCycleSeconds();
    void setCycleSeconds(int seconds);
    boolean isShuffle();
    void setShuffle(boolean shuffle);
}

/*
 * Drives the plug-in's Swing settings panel on the event dispatch thread. The test types a folder
 * and presses Rescan, then presses Browse, which gets the context's canned folder answer. It
 * checks the status label after each step, and after the close callback that the folder is in the
 * saved config and is used by a fresh plug-in.
 */
package com.cyvatix.plugins.projectm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPanelTest {

    @TempDir
    File dataDir;

    /**
     * Depth-first search that returns the first component of the given type passing the predicate,
     * or null when none does. A matching container is returned before its children are searched.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> wanted) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && wanted.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String status(Container panel) {
        // The label is found by its text rather than its position; if no label holds the phrase,
        // find gives null and getText throws NullPointerException.
        return find(panel, JLabel.class, l -> l.getText().contains("preset(s) loaded")).getText();
    }

    @Test
    void folderTypedOrChosenIsScannedAndSavedOnClose() throws Exception {
        TestContext ctx = new TestContext(dataDir);
        // Two presets go under typed, one of them a level deeper, and one under chosen, so the
        // counts 2 and 1 show which folder was scanned and that the scan descends into subfolders.
        ctx.preset("typed/x.milk");
        ctx.preset("typed/deep/y.milk");
        ctx.preset("chosen/z.milk");
        ProjectMPlugin plugin = TestContext.startPlugin(ctx);
        String typed = new File(dataDir, "typed").getPath();
        ctx.chosenFolder = new File(dataDir, "chosen");

        // invokeAndWait runs the block on the event thread and waits for it; an assertion that
        // fails inside comes back to the test wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            Container panel = plugin.getConfigPanel();
            // Takes the first text field found, so the panel is assumed to hold only one.
            JTextField field = find(panel, JTextField.class, f -> true);
            field.setText(typed);
            find(panel, AbstractButton.class, b -> b.getText().equals("Rescan")).doClick();
            assertEquals("2 preset(s) loaded from " + typed, status(panel));

            // Browse goes through the context's openFolder, which answers chosenFolder; the field
            // is expected to show its absolute path and the folder to be rescanned without a press
            // of Rescan.
            find(panel, AbstractButton.class, b -> b.getText().startsWith("Browse")).doClick();
            assertEquals(ctx.chosenFolder.getAbsolutePath(), field.getText());
            assertEquals("1 preset(s) loaded from " + ctx.chosenFolder.getAbsolutePath(), status(panel));
        });
        // This is called after the panel work, as a host does when the dialog closes; the saved
        // config is checked only after this call.
        plugin.onConfigPanelClosed();

        assertEquals(ctx.chosenFolder.getAbsolutePath(), ctx.savedConfig().getProperty("preset.dir"));
        // A fresh plug-in over the same data folder reads preset.dir back, so it should find only
        // the single preset under chosen.
        assertEquals(1, TestContext.startPlugin(ctx).getPresetNames().size());
    }
}

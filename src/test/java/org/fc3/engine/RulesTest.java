/*
 * Checks three pure rules: version comparison, matching archive entry names to data files, and
 * parsing touch-layout files. The last falls back to the built-in layout when a file yields no
 * control.
 */
package org.fc3.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void versionsCompareByNumbersAndZipEntriesMatchBelowDataFolder() {
        // Parts compare as numbers, so 10 beats 9, and a missing part equals 0, as the "2.1"
        // against "2.1.0" case shows.
        assertEquals(1, UpdateChecker.compare("2.10", "2.9.5"));
        assertEquals(0, UpdateChecker.compare("2.1", "2.1.0"));
        assertEquals(-1, UpdateChecker.compare("v2", "2.0.1"));
        List<String> want = Arrays.asList("common.fat", "worlds/fc3_main/fc3_main.dat");
        // Backslashes and a different letter case still match the wanted path.
        assertEquals("common.fat", GameActivity.matchEntry("Game\\Data_Win32\\COMMON.FAT", want));
        assertEquals("worlds/fc3_main/fc3_main.dat",
                GameActivity.matchEntry("a/data_win32/b/data_win32/worlds/fc3_main/fc3_main.dat", want));
        // A name that is not in the wanted list gives null.
        assertNull(GameActivity.matchEntry("data_win32/sound.fat", want));
    }

    private int controls(int scheme) throws Exception {
        // Builds an overlay with the given scheme and counts its private "ctls" list.
        return ((List<?>) TouchPlayTest.field(new TouchControls(app, 1, 1, 1, false, scheme, true), "ctls")).size();
    }

    @Test public void layoutFilesSkipBadLinesAndFallBackToTheDefault() throws Exception {
        int defaults = controls(2);
        // A version line, a comment and three control lines. Only one control survives: the others
        // have an unknown name or a non-number where a coordinate belongs.
        Files.write(TouchControls.layoutFile(app, 2, false).getBaseFile().toPath(),
                "v1\n# comment\nfire 0.5 0.5 1 100 1 0 0 -\nlaser 0.1 0.1 1 100 1 0 0 -\naim x 0.5 1 100 1 0 0 -\n"
                        .getBytes());
        assertEquals(1, controls(2));
        // With no valid control line, the scheme's default controls return.
        Files.write(TouchControls.layoutFile(app, 2, false).getBaseFile().toPath(), "v1\nnothing here\n".getBytes());
        assertEquals(defaults, controls(2));
        // Scheme 0 has no controls at all.
        assertEquals(0, controls(0));
    }
}

package cc.diffusion.progression.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * ProgressionActivity.alertOutOfDate prompts when {@code new Version(storeVersion).compareTo(installedVersion)
 * > 0} (the prompt itself: ProgressionActivityTest).
 */
public class VersionTest {

    /** Rule: missing parts count as 0, and a store page that gave no version (empty) never prompts. */
    @Test
    public void missingPartsCountAsZero() {
        assertEquals(0, new Version("4.12").compareTo("4.12.0"));
        assertTrue(new Version("5").compareTo("4.99.99") > 0);
        assertTrue(new Version("4.12.1").compareTo("4.12") > 0);
        assertTrue(new Version("").compareTo("1.4.1") < 0);
    }
}

package cc.diffusion.progression.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 34: ProgressionActivity.alertOutOfDate prompts when {@code new Version(storeVersion).compareTo(installedVersion)
 * > 0}. The store page it reads can't be reached here, so these check that comparison with the store's and the
 * installed versions as strings.
 */
public class VersionTest {

    /** Job 34: a newer store version prompts; the same or an older one does not. */
    @Test
    public void newerStoreVersionPrompts() {
        assertTrue(new Version("4.13.0").compareTo("4.12.9") > 0);
        assertTrue(new Version("4.12.10").compareTo("4.12.9") > 0);
        assertEquals(0, new Version("4.12.9").compareTo("4.12.9"));
        assertTrue(new Version("4.12.9").compareTo("5.0.0") < 0);
    }

    /** Job 34, rule: missing parts count as 0, and a store page that gave no version (empty) never prompts. */
    @Test
    public void missingPartsCountAsZero() {
        assertEquals(0, new Version("4.12").compareTo("4.12.0"));
        assertTrue(new Version("5").compareTo("4.99.99") > 0);
        assertTrue(new Version("4.12.1").compareTo("4.12") > 0);
        assertTrue(new Version("").compareTo("1.4.1") < 0);
    }
}

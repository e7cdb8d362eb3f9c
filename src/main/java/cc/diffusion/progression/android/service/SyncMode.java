package cc.diffusion.progression.android.service;

/**
 * Synchronization modes supported by the Sync Service.
 */
public enum SyncMode {
    FULL,
    QUICK
}

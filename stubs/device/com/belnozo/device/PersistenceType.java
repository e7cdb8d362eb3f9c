// Stand-in for the device-configuration SDK's PersistenceType (a vendor SDK no registry serves), the type
// that ProfileType and ProfileManager name; no code refers to a constant.
package com.belnozo.device;

/**
 * Whether a configuration profile survives a reboot
 */
public enum PersistenceType {
    /**
     * The profile is kept across reboots
     */
    PERSISTENT,
    /**
     * The profile is lost at reboot
     */
    NON_PERSISTENT
}

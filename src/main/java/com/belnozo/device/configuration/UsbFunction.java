package com.belnozo.device.configuration;

/**
 * USB Function selection
 */
public enum UsbFunction {

    /**
     * No USB function
     */
    NONE,

    /**
     * Media Transfer Protocol
     */
    MTP,

	/**
	 * Picture Transfer Protocol
	 */
	PTP,

    /**
     * Ethernet USB mode
     */
    RNDIS,

    /**
     * USB MIDI Networking Link driver
     */
    MIDI
}

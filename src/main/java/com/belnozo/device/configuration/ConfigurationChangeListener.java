package com.belnozo.device.configuration;

import java.util.HashMap;

/**
 * Listener interface to get updates when configuration changes due to profiles
 */
public interface ConfigurationChangeListener {

	/**
	 * Called immediately after profile change.
	 * @param configurationUpdate The configuration variables updated to the new state.
	 */
	public void onConfigurationChanged(HashMap<Integer, Object> configurationUpdate);

}

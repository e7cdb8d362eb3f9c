package com.belnozo.device.configuration;

import android.content.Context;

import com.belnozo.device.PersistenceType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ProfileManager {

	public ProfileManager(Context context) {


	}

	/**
	 * Create a new profile.
	 * @param name Reference name for the new profile
	 * @param configuration Configuration variables (and values) for the new profile
	 * @param description Description for the new profile
	 * @param persistence @see {@link PersistenceType}
	 * @return error code
	 */
	public int createProfile(String name, HashMap<Integer, String> configuration, String description, PersistenceType persistence) {
		return 0;
	}

	/**
	 * Create a new profile from file.
	 * @param xmlFile file to be converted to a profile
	 * @param name Name for the new profile
	 * @param persistence @see {@link PersistenceType}
	 * @return error code
	 */
	public int createProfile(String name, File xmlFile, PersistenceType persistence) {
		return 0;
	}

	/**
	 * Load an existing profile.
	 *
	 * @param name Reference name for the profile to load
	 * @return error code
	 */
	public int loadProfile(String name) {
		return 0;
	}

	/**
	 * Unloads the current profile.
	 *
	 * @return error code
	 */
	public int unloadProfile() {
		return 0;
	}

	/**
	 * Delete an existing profile.
	 * @param name Reference name for the profile to delete
	 * @return error code
	 */
	public int deleteProfile(String name) {

		return 0;
	}

	/**
	 * Get the list of the available profiles.
	 * @return ArrayList<ProfileType> List of profiles
	 */
	public ArrayList<ProfileType> getProfilesList() {

		return null;
	}

	/**
	 * Add a profile rule to be applied upon application launch.
	 * Note: the generated rule name is returned in StringBuffer parameter
	 * @param rule generated rule name is returned in StringBuffer parameter
	 * @param packagename package name of the application(s) to bind to.
	 * @param profileName Profile to be applied
	 * @param classNames Class names of the applications linked to package; '*' means 'any class'.
	 * @return error code
	 */
	public int addProfileRule(StringBuffer rule, String packagename, String profileName, ArrayList<String> classNames) {

		return 0;
	}

	/**
	 * Removes a profile rule.
	 * @param rule Generated rule name
	 * @return error code
	 */
	public int removeProfileRule(String rule) {

		return 0;
	}

	/**
	 * Get the list of the available profile rules.
	 * @return ArrayList<ProfileRuleType> List of profile rules
	 */
	public ArrayList<ProfileRuleType> getProfileRulesList() {

		return null;
	}

	/**
	 * Get the name of the currently loaded profile
	 * @return String
	 */
	public String getLoadedProfile() {

		return null;
	}

}

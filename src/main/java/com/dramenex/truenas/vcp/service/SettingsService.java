package com.dramenex.truenas.vcp.service;

import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.to.Settings;

/**
 * The plug-in's settings: the vCenter address and login, the log level and the alarm interval.
 */
public interface SettingsService {

	/**
	 * @return the settings; always the same instance, updated in place
	 */
	Settings getSettings();

	/**
	 * Stores the vCenter address.
	 */
	void updateIp(String ip);

	/**
	 * Logs into vCenter at the stored address with the given credentials and, when that works,
	 * stores them, the password encrypted.
	 *
	 * @throws PluginException when the login fails
	 */
	void updateCredentials(String username, String password) throws PluginException;

	/**
	 * Stores the log level and the alarm interval, and applies the log level to the plug-in.
	 *
	 * @param logLevel      a log4j level name, such as "Error"
	 * @param alarmInterval seconds between alarm checks
	 */
	void updatePluginSettings(String logLevel, long alarmInterval);
}

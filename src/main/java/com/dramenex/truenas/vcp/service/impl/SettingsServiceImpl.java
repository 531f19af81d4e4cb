package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.dao.Dao;
import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.service.SettingsService;
import com.dramenex.truenas.vcp.to.Settings;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StringUtils;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Keeps the plug-in's one Settings record (id 1). The record is loaded once and then updated in
 * place, so every holder of {@link #getSettings()} sees later changes; each update is saved at once.
 */
public class SettingsServiceImpl implements SettingsService {

	private static final Logger logger = LogManager.getLogger(SettingsServiceImpl.class);

	private static final long SETTINGS_ID = 1L;

	/**
	 * Parent logger of every plug-in class.
	 */
	private static final String PLUGIN_LOGGER = "com.dramenex";

	private Dao<Settings, Long> settingsDao;

	private Settings settings;

	public void setSettingsDao(Dao<Settings, Long> settingsDao) {
		this.settingsDao = settingsDao;
	}

	/**
	 * On first use loads the stored record, or starts an empty one when none is stored, and applies
	 * its log level.
	 */
	@Override
	public synchronized Settings getSettings() {
		if (settings == null) {
			settings = settingsDao.read(SETTINGS_ID, Settings.class);
			if (settings == null) {
				settings = new Settings();
				settings.setId(SETTINGS_ID);
			} else if (settings.getLogLevel() != null) {
				Configurator.setLevel(PLUGIN_LOGGER, Level.toLevel(settings.getLogLevel(), Level.ERROR));
			}
		}
		return settings;
	}

	@Override
	public synchronized void updateIp(String ip) {
		Settings current = getSettings();
		current.setIp(ip);
		settingsDao.save(current);
		logger.info("vCenter address set to {}", ip);
	}

	/**
	 * The login is tried against {@code https://<stored ip>:443/sdk}. Failures map to
	 * truenas.error.settings_0001 (bad address or no connection), truenas.error.rest.401 (user name
	 * or password rejected) and truenas.error.settings_0003 (no permission to log in).
	 */
	@Override
	public synchronized void updateCredentials(String username, String password) throws PluginException {
		Settings current = getSettings();
		checkLogin(current.getIp(), username, password);
		String encrypted;
		try {
			encrypted = StringUtils.encrypt(password, Constants.ENCRYPT_KEY);
		} catch (StorageException e) {
			throw new PluginException("Failed to encrypt the vCenter password", e);
		}
		current.setUsername(username);
		current.setPassword(encrypted);
		settingsDao.save(current);
		logger.info("vCenter credentials of {} stored", username);
	}

	/**
	 * An unknown level name is stored and applied as ERROR.
	 */
	@Override
	public synchronized void updatePluginSettings(String logLevel, long alarmInterval) {
		Level level = Level.toLevel(logLevel, Level.ERROR);
		Settings current = getSettings();
		current.setLogLevel(level.name());
		current.setAlarmInterval(alarmInterval);
		settingsDao.save(current);
		Configurator.setLevel(PLUGIN_LOGGER, level);
	}

	private void checkLogin(String ip, String username, String password) throws PluginException {
		ServiceInstance si = null;
		try {
			URL url = new URL("https://" + ip + ":443/sdk");
			si = new ServiceInstance(url, username, password, false);
		} catch (MalformedURLException e) {
			logger.error("Invalid vCenter address " + ip, e);
			throw new PluginException("truenas.error.settings_0001", "Invalid vCenter address " + ip);
		} catch (InvalidLogin e) {
			logger.error("vCenter at " + ip + " rejected the login of " + username, e);
			throw new PluginException("truenas.error.rest.401", "Incorrect user name or password");
		} catch (NoPermission e) {
			logger.error("vCenter user " + username + " has no permission to log in", e);
			throw new PluginException("truenas.error.settings_0003", "No permission for user " + username);
		} catch (RemoteException e) {
			logger.error("Failed to connect to the vCenter SDK at " + ip, e);
			throw new PluginException("truenas.error.settings_0001", "Failed to connect to vCenter at " + ip);
		} finally {
			if (si != null) {
				si.getServerConnection().logout();
			}
		}
	}
}

/*
 * Prepares the plugin home directory during start, based on the mode held in AppContext. In new or
 * repair mode it creates the directory if it is missing. In any other mode the directory must
 * already exist, and its contents are copied into a backup folder tagged with the old version.
 * Upgrade-path failures are logged and rethrown as RuntimeException; init and stop do nothing.
 */
package com.dramenex.truenas.vcp.modules.upgrade;

import com.dramenex.truenas.vcp.app.AppContext;
import com.dramenex.truenas.vcp.modules.Module;
import com.dramenex.truenas.vcp.modules.log.Logger;
import com.dramenex.truenas.vcp.modules.log.LoggerFactory;
import com.dramenex.truenas.vcp.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Upgrade Module take cares of creating backup of installed plugin inside home
 * directory.
 * 
 */
public class UpgradeModule implements Module {
	private static final Logger logger = LoggerFactory
			.getLogger(AppContext.class);

	/**
	 * @See Module
	 */
	public void init() {

	}

	/**
	 * Checks if Module mode is New or Repair. If yes then creates Plugin Home,
	 * else Keeps backup of current installation.
	 */
	public void start() {
		logger.debug("Start");
		String backupFileDirName = "backup";
		File appHome = new File(AppContext.APP_HOME);
		if (AppContext.getMode() == AppContext.Mode.NEW
				|| AppContext.getMode() == AppContext.Mode.REPAIR) {
			// An existing home in new or repair mode is only logged as an error, and start still
			// completes normally.
			if (!appHome.exists()) {
				appHome.mkdirs();
				System.out.println("ixsystem vCenter plugin home : "
						+ appHome.getAbsolutePath());
				logger.info("Application home created");
				logger.debug("Application home created at "
						+ appHome.getAbsolutePath());
			} else {
				logger.error("Application Home ALready Exists.");
			}
		} else {
			if (!appHome.exists()) {
				FileNotFoundException e = new FileNotFoundException(
						"Application home does not exists, cannot proceed with upgrade.");
				logger.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}
			try {
				// For example, old version "2.1" gives the folder "backup_2.1" inside the home
				// directory.
				File backupFile = new File(appHome, "backup" + "_"
						+ AppContext.getOldVersion());
				// If that version's backup already exists, the copy is skipped, so repeated starts
				// never overwrite it.
				if (!backupFile.exists()) {
					FileFilter fileFilter = new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							// Entries named "backup..." are left out, so earlier backups and the
							// new backup folder itself are not copied.
							return !(pathname.getName().startsWith("backup"));
						}
					};

					FileUtils.copy(appHome, backupFile, fileFilter);
					logger.info("created backup dir inside home.");
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}
		logger.debug("End");

	}

	/**
	 * @See Module.
	 */
	public void stop() {

	}
}

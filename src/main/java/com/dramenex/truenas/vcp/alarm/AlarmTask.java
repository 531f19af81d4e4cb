package com.dramenex.truenas.vcp.alarm;

import com.dramenex.truenas.vcp.dao.Dao;
import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.to.Alert;
import com.dramenex.truenas.vcp.to.Settings;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StringUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Timer task to query all alerts on TrueNAS and post them as alarms on vCenter. 
 */
public class AlarmTask extends TimerTask {
	private static final Logger logger = LogManager.getLogger(AlarmTask.class);

	private StorageConnector connector;
	private Dao<StorageArray, Long> dao;
	private Settings setting = null;
	
	@Override
	public void run() {
		ServiceInstance serviceInstance = null;
		logger.trace("Starting alarm task");
		
		// nothing to do until the connector and dao are set
		if (getConnector() == null || dao == null)
			return;

		List<StorageArray> storageArrays = dao.getAll(StorageArray.class);
		List<Alert> alertList = new ArrayList<Alert>();
		List<StorageArray> seenArrays = new ArrayList<StorageArray>();

		try {
            // This returns null when settings are missing. Alerts are then left unread, to be
            // queried once alarms can be posted.
            serviceInstance = getServiceInstance();
            if (serviceInstance == null)
                return;
            
			for (StorageArray array : storageArrays) {
				logger.info("Processing alerts for " + array.toString());

				if ("OFFLINE".equalsIgnoreCase(array.getStatus())) {
					logger.info("Ignoring offline array");
					continue;
				}

				// Only query alerts newer than the last one processed for this array.
				Object[][] filters = {{"datetime", ">=", array.getLastAlertTimestamp() + 1L}};
				// Example: a last timestamp of 1000 queries alerts with datetime >= 1001.
				Alert[] alerts = connector.query(array, Constants.WS_ALERT_LIST, filters, null, Alert[].class);
				logger.debug("Got " + alerts.length + " alerts.");
				
				// work out what is the latest timestamp we have received, and tag each
				// alert with the array's IP.
				long max = array.getLastAlertTimestamp();
				for (Alert alert : alerts) {
					// With no array IP, alerts stay untagged and do not advance the timestamp.
					// They are still added to the list below, so they are posted with a null IP
					// and fetched again on the next run.
					if (array.getIp() == null || array.getIp().isEmpty()) {
						continue;
					}

					alert.setIp(array.getIp());

					// if its more that what we've already seen, use it
					long timestamp = alert.getDatetime();
					if (max < timestamp) {
						max = timestamp;
					}
				}

				// if we've seen anything new in this set, update the array. this timestamp
				// needs to be saved so we know from where to start the next time.
				if (max != array.getLastAlertTimestamp()) {
					// The timestamp is saved once the alarms are posted. If posting fails, these
					// alerts are queried again.
					array.setLastAlertTimestamp(max);
					seenArrays.add(array);
				}

				// add everything to the resultset
				alertList.addAll(Arrays.asList(alerts));
			}
			
			// at this point, we have a set of alerts which have a timestamp greater than
			// the last processed alert. These values should now be sent via alarms which
			// are to be created.
			AlarmService alarmService = new AlarmService();
			alarmService.postAlarms(alertList, serviceInstance);
			for (StorageArray array : seenArrays)
				dao.save(array);
			
		} catch (PluginException | StorageException | RuntimeException e) {
			// Runtime exceptions are caught too, since one escaping run() terminates the
			// java.util.Timer thread that runs this task.
			logger.error(e.getMessage(), e);
		} finally {
			// We acquired a 'connection' (which enables us to call vSphere API
			// methods) using the getServiceInstance() method. Don't keep stale
			// connections open for no reason, so close it once done.
		    if (serviceInstance != null)
		        serviceInstance.getServerConnection().logout();
		}
		logger.trace("End.");
	}

	public StorageConnector getConnector() {
		return connector;
	}

	public void setConnector(StorageConnector connector) {
		this.connector = connector;
	}
	
	public Dao<StorageArray, Long> getDao() {
		return dao;
	}
	
	public void setDao(Dao<StorageArray, Long> dao) {
		this.dao = dao;
	}

	public Settings getSetting() {
		return setting;
	}

	public void setSetting(Settings setting) {
		this.setting = setting;
	}
	
	private ServiceInstance getServiceInstance() throws PluginException {
		// This returns null instead of throwing, so run() leaves the alerts unread.
		if (setting == null) {
			logger.warn("Settings not yet initiated.");
			return null;
		}

		try {
			URL url = new URL("https://" + setting.getIp() + ":443/sdk");
			ServiceInstance si = new ServiceInstance(url,setting.getUsername(), StringUtils.decrypt(setting.getPassword(), Constants.ENCRYPT_KEY), false);
			logger.trace("End.");
			return si;
		} catch (RemoteException e) {
			logger.error("RemoteException - Failed to connect to vCenter SDK (is the login information correct?)",e); 
			throw new PluginException("truenas.error.settings_0001", e);
		} catch (MalformedURLException e) {
			logger.error("MalformedURLException - ", e);
			throw new PluginException("truenas.error.settings_0002", e);
		} catch (Exception e) {
			logger.error("Exception - ", e);
			throw new PluginException("truenas.error.settings_0003", e);
		}
	}
}

package com.dramenex.truenas.vcp.alarm;

import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.to.Alert;
import com.vmware.vim25.ExtendedEvent;
import com.vmware.vim25.InvalidEvent;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to handle vCenter Alarm service
 */
public class AlarmService {
    private static final Logger logger = LogManager.getLogger(AlarmService.class);

    /**
     * Helper function to post alarms on vCenter
     * @param alerts
     *            alerts pulled from TrueNAS to be posted as alarm on vCenter
     * @param serviceInstance
     *            vCenter sdk object
     * @throws PluginException
     */
    public void postAlarms(List<Alert> alerts, ServiceInstance serviceInstance) throws PluginException {

        String eventMessage = "TrueNAS Alerts";
        String eventId = "truenas-alert";

        // An empty batch returns before any vCenter call, so no event is posted.
        if (alerts == null || alerts.isEmpty())
            return;

        // A null instance (no vCenter settings) posts nothing, without error; AlarmTask then
        // leaves the alerts unread and does not call this.
        if (serviceInstance != null) {
            try {
                // This map holds name->Alarm pairs for all current alarms.
                // We use this to find out which among our existing alarms has
                // its name field set to 'TrueNAS <ip> <id>' (same) as that of the
                // alarm we are about to create. We check if key (alarm name) is
                // present in the map, and if so reconfigure that alarm (i.e update
                // certain values of that existing alarm object), otherwise create a
                // new alarm.

                // Get all alarms on vCenter
                Alarm[] existingAlarms = serviceInstance.getAlarmManager().getAlarm(serviceInstance.getRootFolder());

                // Create a map from alarm name to alarm
                Map<String, Alarm> alarmNames = new HashMap<>();

                // Populate the alarm map
                for (Alarm alarm : existingAlarms) {
                    // If two alarms share a name, the later one in the array wins.
                    alarmNames.put(alarm.getAlarmInfo().getName(), alarm);
                }

                // Get the default extended event for alarm posting
                ExtendedEvent event = getDefaultEvent(serviceInstance, eventMessage, eventId);

                // Initialize alarm building
                AlarmBuilder builder = new AlarmBuilder();

                // Post each alert as an alarm in vCenter
                for (Alert alert : alerts) {
                    // The name AlarmBuilder gives the alert's alarm, so an alarm made on an earlier
                    // run is reconfigured instead of being created again.
                    String key = builder.createAlarmSpec(alert, null, null).getName();
                    logger.info("Processing: " + key);

                    // Create new alarm if no alarm exists with same name
                    if (alarmNames.containsKey(key) == false) {
                        // A PluginException from any alert stops the loop. The remaining alerts
                        // are skipped and the event is not posted.
                        builder.createAlarm(alert, event, serviceInstance);
                    }
                    // Else if an alarm with the same name already exists, reconfigure it. We do
                    // this so that instead of creating a new alarm each time we find alert from
                    // TrueNAS, we modify the existing alarm object for the same TrueNAS alert
                    // so that the alarm on vCenter UI does not get overflown with unnecessary
                    // alarms
                    else {
                        builder.reconfigureAlarm(alarmNames.get(key), alert, event, serviceInstance);
                    }
                }

                // post the event on VC
                serviceInstance.getEventManager().postEvent(event, null);

            } catch (InvalidEvent e) {
                logger.error("Error in posting Alarm due to Invalid Event", e);
                throw new PluginException(e.getMessage(), e);
            } catch (RuntimeFault e) {
                logger.error("Error in posting Alarm due to Runtime Fault", e);
                throw new PluginException(e.getMessage(), e);
            } catch (RemoteException e) {
                logger.error("Error in posting alarm due to Remote Exception", e);
                throw new PluginException(e.getMessage(), e);
            }
        }

    }

    /**
     * Helper function to extract some necessary information from {@link ServiceInstance} and create an VC event
     * @param serviceInstance
     *            vCenter sdk object
     * @param msg
     *            event message
     * @param id
     *            event type id
     * @return {@link ExtendedEvent} object
     */
    private ExtendedEvent getDefaultEvent(ServiceInstance serviceInstance, String msg, String id) {
        String username = serviceInstance.getServerConnection().getUsername();
        ExtendedEvent event = new ExtendedEvent();
        // The creation time is when the event is built, not the alerts' own timestamps.
        event.setCreatedTime(new GregorianCalendar());
        event.setUserName(username);
        event.setMessage(msg);
        event.setEventTypeId(id);
        // The event is attached to the root folder, the same entity the alarms are created on.
        event.setManagedObject(serviceInstance.getRootFolder().getMOR());
        return event;
    }
}

package com.dramenex.truenas.vcp.alarm;

import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.to.Alert;
import com.vmware.vim25.AlarmSetting;
import com.vmware.vim25.AlarmSpec;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.EventAlarmExpression;
import com.vmware.vim25.ExtendedEvent;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.AlarmManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to build alarms on VC
 */
public class AlarmBuilder {
    private static final Logger logger = LogManager.getLogger(AlarmBuilder.class);

    /**
     * Construct and post new alarm on vCenter
     * @param alert
     *            alert to post as alarm on vCenter
     * @param event
     *            VC event to associate with the alarm
     * @param serviceInstance
     *            vCenter sdk object
     * @return {@link Alarm} object
     * @throws PluginException
     */
    public Alarm createAlarm(Alert alert, ExtendedEvent event, ServiceInstance serviceInstance) throws PluginException {
        try {
            EventAlarmExpression alarmExpression = createEventAlarmExpression(alert, serviceInstance, event);

            // Both values are zero, the same settings reconfigureAlarm passes, so a reconfigured
            // alarm keeps the settings it was created with.
            AlarmSetting alarmSettings = createAlarmSetting(0, 0);

            AlarmSpec alarmSpec = createAlarmSpec(alert, alarmExpression, alarmSettings);

            AlarmManager am = serviceInstance.getAlarmManager();
            // The alarm is created on the root folder, the same entity AlarmService lists alarms
            // from, so the next run finds it by name and reconfigures it instead of creating
            // another.
            Alarm alarm = am.createAlarm(serviceInstance.getRootFolder(), alarmSpec);

            // Set the alarm key to the alert id
            alarm.getAlarmInfo().setKey(alert.getId());

            return alarm;

        } catch (InvalidName e) {
            logger.error("Invalid Alarm name", e);
            throw new PluginException(e.getMessage(), e);

        } catch (DuplicateName e) {
            logger.error("Duplicate Alarm name", e);
            throw new PluginException(e.getMessage(), e);

        } catch (RuntimeFault e) {
            logger.error("Runtime fault when creating alarm", e);
            throw new PluginException(e.getMessage(), e);

        } catch (RemoteException e) {
            logger.error("Remote exception when creating alarm", e);
            throw new PluginException(e.getMessage(), e);
        }
    }

    /**
     * Update alarm on VC
     * @param alarm
     *            The alarm object retrieved from VC
     * @param alert
     *            alert object that is retrieved from TrueNAS. This is used to retrieve the latest information
     * @param event
     *            extended event object
     * @param serviceInstance
     *            vCenter sdk object
     * @throws PluginException
     */
    public void reconfigureAlarm(Alarm alarm, Alert alert, ExtendedEvent event, ServiceInstance serviceInstance)
            throws PluginException {
        try {
            EventAlarmExpression alarmExpression = createEventAlarmExpression(alert, serviceInstance, event);

            AlarmSetting alarmSettings = createAlarmSetting(0, 0);

            AlarmSpec alarmSpec = createAlarmSpec(alert, alarmExpression, alarmSettings);

            alarm.reconfigureAlarm(alarmSpec);

        } catch (RemoteException e) {
            // Faults are wrapped without logging here; AlarmTask logs the PluginException when it
            // reaches run().
            throw new PluginException(e.getMessage(), e);
        }
    }

    /**
     * Create an EventAlarmExpression object for the alarm to be created
     * @param alert
     *            Alert object
     * @param serviceInstance
     *            vCenter sdk object
     * @param event
     *            VC event to associate with the alarm
     * @return {@link EventAlarmExpression} object
     */
    private EventAlarmExpression createEventAlarmExpression(Alert alert, ServiceInstance serviceInstance,
            ExtendedEvent event) {
        logger.trace("Start");
        EventAlarmExpression alarmExpression = new EventAlarmExpression();
        // The same id goes into both fields so the expression matches the ExtendedEvent that
        // AlarmService posts.
        alarmExpression.setEventType(event.getEventTypeId());
        alarmExpression.setEventTypeId(event.getEventTypeId());
        alarmExpression.setObjectType(serviceInstance.getRootFolder().getMOR().getType());

        // Levels are compared as strings against the Severity constants' toString values. A level
        // outside the seven listed leaves the status unset, and a null level throws
        // NullPointerException.
        logger.trace("Alarm severity set to {}", alert.getLevel());

        // set alarm status based on alarm severity
        // if HIGH and MEDIUM severity, set alarm status to RED
        if (alert.getLevel().equals(Alert.Severity.CRITICAL.toString())
                || alert.getLevel().equals(Alert.Severity.EMERGENCY.toString())
                || alert.getLevel().equals(Alert.Severity.ALERT.toString())
                || alert.getLevel().equals(Alert.Severity.ERROR.toString())) {
            // CRITICAL, EMERGENCY, ALERT and ERROR all map to red.
            alarmExpression.setStatus(ManagedEntityStatus.red);

            // if LOW severity, set alarm status to YELLOW
        } else if (alert.getLevel().equals(Alert.Severity.WARNING.toString())) {
            alarmExpression.setStatus(ManagedEntityStatus.yellow);

            // if INFORMATIONAL, set alarm status to GREEN
        } else if (alert.getLevel().equals(Alert.Severity.NOTICE.toString())
                || alert.getLevel().equals(Alert.Severity.INFO.toString())) {
            alarmExpression.setStatus(ManagedEntityStatus.green);
        }
        logger.trace("End.");
        return alarmExpression;
    }

    /**
     * Create {@link AlarmSetting} object for the alarm to be created
     * 
     * @param reportingFrequency
     *            The frequency of repeating notifications set for the alarm
     * @param toleranceRange
     *            Amount of tolerance in the threshold range before the triggered alarm is cleared
     * @return {@link AlarmSetting} object
     */
    private AlarmSetting createAlarmSetting(int reportingFrequency, int toleranceRange) {
        AlarmSetting alarmSetting = new AlarmSetting();
        alarmSetting.setReportingFrequency(reportingFrequency);
        alarmSetting.setToleranceRange(toleranceRange);
        return alarmSetting;
    }

    /**
     * Create {@link AlarmSpec} object for the alarm to be created; AlarmService takes the alarm
     * name from it
     * 
     * @param alert
     *            Alert object
     * @param alarmExpression
     *            AlarmExpression object
     * @param alarmSetting
     *            AlarmSetting object
     * @return AlarmSpec object for the associated alarm
     */
    AlarmSpec createAlarmSpec(Alert alert, EventAlarmExpression alarmExpression, AlarmSetting alarmSetting) {
        logger.trace("Start");
        AlarmSpec alarmSpec = new AlarmSpec();

        String shortIp = alert.getIp();

        // Alert IPs may use '-' in place of '.' in the first host label;
        // convert them back to dotted form.
        if (shortIp != null) {
            String[] parts = shortIp.split("\\.");
            if (parts.length > 0 && parts[0].matches("\\d+-\\d+-\\d+-\\d+"))
                shortIp = parts[0].replace("-", ".");

            // vCenter alarm name has a 80 character constraint. If shortIp length is greater
            // than 15 (max length of an ipv4 address), trim it.
            else if (shortIp.length() > 15)
                shortIp = shortIp.substring(0, 15) + "...";
        }

        // AlarmService looks alarms up by this name. A null IP gives "TrueNAS null <id>".
        String name = "TrueNAS" + " " + shortIp + " " + alert.getId();

        // vCenter alarm name has a 80 character constraint
        if (name.length() > 80) {
            // 77 characters plus "..." gives exactly 80.
            name = name.substring(0, 77) + "...";
        }

        String description = alert.getKlass();

        alarmSpec.setName(name);
        alarmSpec.setDescription(description);
        alarmSpec.setEnabled(true);

        alarmSpec.setExpression(alarmExpression);
        alarmSpec.setSetting(alarmSetting);
        logger.trace("End.");
        return alarmSpec;
    }
}

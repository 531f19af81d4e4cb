/*
 * Checks the plug-in's alarm task end to end. An array is registered in the host, vCenter settings
 * are posted through the route, and a separate vSphere API session reads back the alarms on the
 * root folder and the events posted. Tests run the task bean directly and compare what vCenter
 * shows with the array's alert list, read through the connector bean. They share state with the
 * host and with each other: the stored array's last alert timestamp and the alarms already on
 * vCenter. The second test therefore restores what it changes in a finally block.
 */
package com.dramenex.truenas.vcp.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenex.truenas.vcp.StandIns;
import com.dramenex.truenas.vcp.dao.Dao;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.to.Alert;
import com.dramenex.truenas.vcp.to.Settings;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.Constants;
import com.vmware.vim25.AlarmInfo;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventAlarmExpression;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.ExtendedEvent;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import stub.vsphere.client.VsphereClientHost;

/** The scheduled AlarmTask, run on the host's bean as its scheduler does, against both stand-ins. */
class AlarmTaskTest {

    /**
     * The test's own vSphere session, opened once for all tests. The last constructor argument
     * turns off certificate checks.
     */
    private static ServiceInstance si;

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
        assertTrue(StandIns.register(StandIns.ARRAY));
        // Stores the vCenter settings in the host; as the second test shows, the task posts
        // nothing without them.
        assertEquals(200, StandIns.post("/services/updateVcenterSettings", Map.of("hostname", StandIns.VCENTER,
                "username", StandIns.VCENTER_USER, "password", StandIns.VCENTER_PASSWORD)).status);
        si = new ServiceInstance(new URL("https://" + StandIns.VCENTER + "/sdk"), StandIns.VCENTER_USER,
                StandIns.VCENTER_PASSWORD, true);
    }

    @Test
    @SuppressWarnings("unchecked")
    void alertsBecomeAlarmsAndAlarmsMetAgainAreReconfigured() throws Exception {
        ApplicationContext plugin = VsphereClientHost.getPluginContext();
        Dao<StorageArray, Long> dao = (Dao<StorageArray, Long>) plugin.getBean("genericDao");
        StorageArray array = dao.getByData(StorageArray.class, "ip", StandIns.ARRAY);
        Alert[] alerts = plugin.getBean("connector", StorageConnector.class)
                .query(array, Constants.WS_ALERT_LIST, null, null, Alert[].class);
        assertTrue(alerts.length >= 2);
        AlarmTask task = plugin.getBean("alarmTask", AlarmTask.class);
        // Any event the run posts has a key larger than this one.
        int lastEvent = lastEvent();

        task.run();
        Map<String, AlarmInfo> alarms = alarms();
        long latest = 0;
        for (Alert alert : alerts) {
            AlarmInfo alarm = alarms.get("TrueNAS " + StandIns.ARRAY + " " + alert.getId());
            assertNotNull(alarm, alert.getId() + " in " + alarms.keySet());
            assertEquals(alert.getKlass(), alarm.getDescription());
            assertEquals(alert.getLevel().equals("WARNING") ? ManagedEntityStatus.yellow : ManagedEntityStatus.green,
                    ((EventAlarmExpression) alarm.getExpression()).getStatus());
            latest = Math.max(latest, alert.getDatetime());
        }
        // The stored timestamp must equal the newest alert's datetime, which is the maximum taken
        // over the loop.
        assertEquals(latest, dao.getByData(StorageArray.class, "ip", StandIns.ARRAY).getLastAlertTimestamp());
        assertTrue(lastEvent() > lastEvent, "no event posted");

        // the same alerts met again (their time forgotten): their alarms are reconfigured, none added
        array = dao.getByData(StorageArray.class, "ip", StandIns.ARRAY);
        // A zero timestamp makes the task treat every alert as new again.
        array.setLastAlertTimestamp(0);
        dao.save(array);
        task.run();
        Map<String, AlarmInfo> again = alarms();
        // The same names before and after mean no alarm was added or removed. A later
        // last-modified time on each shows it was reconfigured in place.
        assertEquals(alarms.keySet(), again.keySet());
        for (Alert alert : alerts) {
            String name = "TrueNAS " + StandIns.ARRAY + " " + alert.getId();
            assertTrue(again.get(name).getLastModifiedTime().after(alarms.get(name).getLastModifiedTime()), name);
        }
    }

    /** The alarms on vCenter's root folder by name. */
    private static Map<String, AlarmInfo> alarms() throws Exception {
        Map<String, AlarmInfo> alarms = new HashMap<>();
        // If two alarms share a name, the later one overwrites the earlier in the map.
        for (Alarm alarm : si.getAlarmManager().getAlarm(si.getRootFolder())) {
            alarms.put(alarm.getAlarmInfo().getName(), alarm.getAlarmInfo());
        }
        return alarms;
    }

    /** The key of the latest event the alarm task posted (0: none). */
    private static int lastEvent() throws Exception {
        EventFilterSpec filter = new EventFilterSpec();
        // Only ExtendedEvents whose eventTypeId is truenas-alert count, and the largest key is
        // taken as the latest. A null result from queryEvents is read as no events.
        filter.setEventTypeId(new String[] {"ExtendedEvent"});
        int key = 0;
        Event[] events = si.getEventManager().queryEvents(filter);
        for (Event event : events == null ? new Event[0] : events) {
            if ("truenas-alert".equals(((ExtendedEvent) event).getEventTypeId())) {
                key = Math.max(key, event.getKey());
            }
        }
        return key;
    }

    @Test
    @SuppressWarnings("unchecked")
    void alertsWaitForVCenterSettingsAndArraysOfNoStatusAreRead() throws Exception {
        ApplicationContext plugin = VsphereClientHost.getPluginContext();
        Dao<StorageArray, Long> dao = (Dao<StorageArray, Long>) plugin.getBean("genericDao");
        AlarmTask task = plugin.getBean("alarmTask", AlarmTask.class);
        // The task's settings are kept so the finally block can restore them even if an assertion
        // fails.
        Settings setting = task.getSetting();
        StorageArray array = dao.getByData(StorageArray.class, "ip", StandIns.ARRAY);
        long last = array.getLastAlertTimestamp();
        String status = array.getStatus();
        // A zero timestamp and a null status put the stored array in the no-status, nothing-seen
        // case.
        array.setLastAlertTimestamp(0);
        array.setStatus(null);
        dao.save(array);
        try {
            // no vCenter settings yet: no alarm can be posted, so no alert is taken as seen
            task.setSetting(null);
            task.run();
            assertEquals(0, dao.getByData(StorageArray.class, "ip", StandIns.ARRAY).getLastAlertTimestamp());
            // settings given: the alerts of the array, whose status is not known, are posted
            task.setSetting(setting);
            int lastEvent = lastEvent();
            task.run();
            assertTrue(lastEvent() > lastEvent, "no event posted");
            assertTrue(dao.getByData(StorageArray.class, "ip", StandIns.ARRAY).getLastAlertTimestamp() > 0);
        } finally {
            task.setSetting(setting);
            // Writes back the object loaded before the change, so the stored row gets its old
            // timestamp and status.
            array.setLastAlertTimestamp(last);
            array.setStatus(status);
            dao.save(array);
        }
    }

    @Test
    void alarmsOfArraysNamedByLongHostNamesAreReconfiguredAndWatchTheRootFolder() throws Exception {
        // Built in memory, not read from an array. Its ip is a host name long enough that the
        // expected alarm name below keeps only its first 15 characters, followed by "...".
        Alert alert = new Alert();
        alert.setIp("truenas-array-01.example.com");
        alert.setId("5a1f2c3e-0003-4c6b-9a7e-3f1d2e4b5c62");
        alert.setKlass("ScrubFinished");
        alert.setLevel("INFO");
        AlarmService service = new AlarmService();
        // The first call creates the alarm; the second call meets the same name, which is the case
        // under test.
        service.postAlarms(List.of(alert), si);
        int lastEvent = lastEvent();
        // met again on the next run: the alarm of the shortened name is reconfigured, the event posted
        service.postAlarms(List.of(alert), si);
        assertTrue(lastEvent() > lastEvent, "no event posted");
        AlarmInfo alarm = alarms().get("TrueNAS truenas-array-0... " + alert.getId());
        assertNotNull(alarm, alarms().keySet().toString());
        // The alarm watches Folder objects, the type of the root folder it is set on.
        assertEquals("Folder", ((EventAlarmExpression) alarm.getExpression()).getObjectType());
    }
}

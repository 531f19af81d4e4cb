package com.dramenex.truenas.vcp.datastore;

import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.SystemError;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A vCenter task that shows the progress and outcome of one datastore operation. Without a
 * ServiceInstance, or when vCenter refuses a call, the task only logs.
 */
public class DatastoreTask {

	private static final Logger logger = LogManager.getLogger(DatastoreTask.class);

	public static final String TASK_CREATE_DATASTORE = "com.dramenex.truenas.vcp.task.createDatastore";
	public static final String TASK_UPDATE_DATASTORE = "com.dramenex.truenas.vcp.task.updateDatastore";
	public static final String TASK_DELETE_DATASTORE = "com.dramenex.truenas.vcp.task.deleteDatastore";

	private final String taskTypeId;
	private Task task;

	/**
	 * Creates the vCenter task on the root folder, initiated by the given user, and marks it
	 * running.
	 */
	public DatastoreTask(ServiceInstance si, String taskTypeId, String userName) {
		this.taskTypeId = taskTypeId;
		if (si == null) {
			logger.warn("No ServiceInstance, task {} is only logged", taskTypeId);
			return;
		}
		try {
			TaskInfo info = si.getTaskManager().createTask(si.getRootFolder(), taskTypeId, userName, false, null);
			task = new Task(si.getServerConnection(), info.getTask());
			task.setTaskState(TaskInfoState.running, null, null);
			logger.debug("Started task {} ({}) for user {}", info.getKey(), taskTypeId, userName);
		} catch (RemoteException | RuntimeException e) {
			logger.error("Failed to create task " + taskTypeId, e);
			task = null;
		}
	}

	/**
	 * Sets the progress of the task in percent.
	 */
	public void updateTaskStaus(int percent) {
		logger.debug("Task {} progress {}%", taskTypeId, percent);
		if (task == null) {
			return;
		}
		try {
			task.updateProgress(percent);
		} catch (RemoteException | RuntimeException e) {
			logger.warn("Failed to update progress of task {}: {}", taskTypeId, e.toString());
		}
	}

	/**
	 * Ends the task successfully with the message, its {key} places filled from msgArgs.
	 */
	public void setTaskStatusToSuccess(String msgKey, Map<String, String> msgArgs) {
		String message = formatMessage(msgKey, msgArgs);
		logger.info("Task {} succeeded: {}", taskTypeId, message);
		if (task == null) {
			return;
		}
		try {
			task.setTaskState(TaskInfoState.success, message, null);
		} catch (RemoteException | RuntimeException e) {
			logger.warn("Failed to set task {} to success: {}", taskTypeId, e.toString());
		}
	}

	/**
	 * Ends the task with an error whose message is msgKey with its {key} places filled from msgArgs.
	 */
	public void setTaskStatusToFail(String msgKey, Map<String, String> msgArgs) {
		String message = formatMessage(msgKey, msgArgs);
		logger.error("Task {} failed: {}", taskTypeId, message);
		if (task == null) {
			return;
		}
		SystemError fault = new SystemError();
		fault.setReason(message);
		LocalizedMethodFault error = new LocalizedMethodFault();
		error.setFault(fault);
		error.setLocalizedMessage(message);
		try {
			task.setTaskState(TaskInfoState.error, null, error);
		} catch (RemoteException | RuntimeException e) {
			logger.warn("Failed to set task {} to error: {}", taskTypeId, e.toString());
		}
	}

	/**
	 * Replaces each {key} in the message with its value, e.g. "Datastore {name} created" with
	 * name=ds1 gives "Datastore ds1 created".
	 */
	static String formatMessage(String msgKey, Map<String, String> msgArgs) {
		String message = msgKey == null ? "" : msgKey;
		if (msgArgs != null) {
			for (Map.Entry<String, String> arg : msgArgs.entrySet()) {
				if (arg.getKey() != null && arg.getValue() != null) {
					message = message.replace("{" + arg.getKey() + "}", arg.getValue());
				}
			}
		}
		return message;
	}
}

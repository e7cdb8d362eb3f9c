/*
 * Sends a locally created task to the server and then aligns the stored copy with the id the
 * server assigned. execute builds a CreateTaskRequest from the values captured at construction and
 * reads the task ref from the response. It then reloads the task from the DAO by UID, attaches its
 * item list, and sets the server id and a derived code. It saves the task and returns a single
 * broadcast intent carrying the UID, the new id, the code and, when an item list exists, that
 * list's id.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.message.CreateTaskRequest;
import cc.diffusion.progression.ws.mobile.message.CreateTaskResponse;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class CreateTaskCommand extends BaseCommand implements Serializable {
	private static final long serialVersionUID = 6684631622705605888L;

	private static final Logger log = Logger.getLogger(CreateTaskCommand.class);

	/**
	 * The task as it was queued. After the server call, only its UID and its item-list lookup are
	 * used, so its other fields may be stale by then.
	 */
	private Task task;
	private String codePrefix;
	private boolean dispatch;
	private Location location;

	public CreateTaskCommand(Task task, boolean dispatch, String codePrefix, Location location) {
		this.dispatch = dispatch;
		this.task = task;
		this.codePrefix = codePrefix;
		this.location = location;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public Intent[] execute(ProgressionDao dao, ProgressionPortType proxy, Credentials credentials) throws Exception {
		CreateTaskRequest request = new CreateTaskRequest();
		request.setCredentials(credentials);
		request.setDispatch(this.dispatch);
		request.setTask(task);
		request.setLocation(location);

		CreateTaskResponse response = proxy.createTask(request);

		RecordRef rec = response.getTaskRef();

		log.info("Response = " + response);

		// Reloads the task by UID instead of using the field, so local edits saved after the
		// command was queued are kept. The local variable shadows the field, and this.task still
		// means the queued object.
		Task task = dao.getTaskByUID(this.task.getUID());
		task.setTaskItemList(dao.getTaskItemList(this.task));
		task.setId(rec.getId());
		// The code is the prefix followed by the id left-padded to six characters by
		// Utils.padLeft; for example, prefix "T" with id 42 gives "T" plus "42" padded to width
		// six.
		task.setCode(codePrefix + Utils.padLeft(String.valueOf(task.getId()), 6));

		Intent intent = new Intent();
		intent.setAction("cc.diffusion.progression.android.ACTION_CREATE_TASK");
		intent.addCategory("cc.diffusion.progression.android.NEW_TASK_ID");
		intent.putExtra("uid", task.getUID());
		intent.putExtra("task_id", task.getId());
		intent.putExtra("code", task.getCode());

		if ((task.getTaskItemList() != null)) 
			intent.putExtra("task_item_list_id", task.getTaskItemList().getId());

		// Saved only after the intent is built. If saveRecord throws, no intent is returned even
		// though the server already holds the task.
		dao.saveRecord(task);

		return new Intent[] { intent };
	}
}

/*
 * Reduces a TaskType to the four fields the printout reads: label, isProductBilling,
 * isQuantityConfirm and codePrefix. No other field of the type reaches this JSON. The DAO, task
 * and activity given to the constructor are stored, but serialize reads only src, so its output
 * does not depend on them.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import android.app.Activity;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class TaskTypeSerializer implements JsonSerializer<TaskType> {
	
	private ProgressionDao dao;
	private Task task;
	private Activity activity;

	public TaskTypeSerializer(Activity activity, ProgressionDao dao, Task task){
		this.dao = dao;
		this.task=task;
		this.activity=activity;
	}
	
	/**
	 * Replaces the stored task; the output of serialize is unaffected by it.
	 */
	public void setTask(Task task){
		
		this.task=task;
	}
	
	@Override
	public JsonElement serialize(TaskType src, Type typeOfSrc, JsonSerializationContext context) {
		
		JsonObject ret = new JsonObject();
		ret.addProperty("label", src.getLabel());
		ret.addProperty("isProductBilling", src.isProductBilling());
		ret.addProperty("isQuantityConfirm", src.isQuantityConfirm());
		ret.addProperty("codePrefix", src.getCodePrefix());
		
		return ret;
	}

}

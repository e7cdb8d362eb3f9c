/*
 * Renders property arrays for one task. When the array being serialized equals the task's metas,
 * it is written with RecordsUtils.metaToJson; otherwise its values are rendered against the Type
 * held in this serializer. setTask and setType let one instance be reused, and both need updating
 * before the next task is serialized, or the previous task's metas and type are used.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import android.app.Activity;

import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.task.Task;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class TaskArrayOfPropertySerializer implements JsonSerializer<ArrayOfProperty>{
	
	Type type;
	Activity activity;
	Task task;
	public TaskArrayOfPropertySerializer(Activity activity, Task task, Type type){
		this.type=type;
		this.activity=activity;
		this.task=task;
	}
	
	public void setTask(Task task){
		this.task=task;
	}
	public void setType(Type type){
		this.type =type;
	}
	
	@Override
	public JsonElement serialize(ArrayOfProperty src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
		
		// task must be set and non-null before serialize is called. Matching uses equals, so
		// another array that is equal to the metas is also written as metas.
		if(task.getMetas()!=null && task.getMetas().equals(src)){
			return RecordsUtils.metaToJson(src);
		}
		return RecordsUtils.arrayOfPropertyToJson(activity,src,this.type);
	}
}

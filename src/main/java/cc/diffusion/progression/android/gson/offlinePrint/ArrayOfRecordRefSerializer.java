/*
 * Writes an ArrayOfRecordRef as a plain JSON array. Each RecordRef is handed back to the Gson
 * context, so whatever serializer is registered for RecordRef formats it, and a null wrapper
 * yields an empty array rather than JSON null.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ArrayOfRecordRefSerializer implements JsonSerializer<ArrayOfRecordRef>{

	@Override
	public JsonElement serialize(ArrayOfRecordRef src, Type typeOfSrc,
			JsonSerializationContext context) {
		
		JsonArray ret = new JsonArray();
		
		if(src!=null){
			for (RecordRef refer : src.getRecordRef()) {
				ret.add(context.serialize(refer));
			}
		}
		
		return ret;
	}
}

/*
 * Writes an ArrayOfRecord as a plain JSON array, serializing each Record through the Gson context
 * so the record's registered serializer and exclusion rules apply. A null wrapper gives an empty
 * array instead of JSON null.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ArrayOfRecordSerializer implements JsonSerializer<ArrayOfRecord>{

	@Override
	public JsonElement serialize(ArrayOfRecord src, Type typeOfSrc,
			JsonSerializationContext context) {
		
		JsonArray ret = new JsonArray();
		
		if(src!=null){
			for (Record refer : src.getRecord()) {
				ret.add(context.serialize(refer));
			}
		}
		
		return ret;
	}

}

/*
 * Formats dates for offline printing as JSON strings using the shared Utils.DATETIME_FORMAT
 * pattern. When this method is handed a null date it writes an empty string instead of JSON null.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import cc.diffusion.progression.android.utils.Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateSerializer implements JsonSerializer<Date> {

	@Override
	public JsonElement serialize(Date value, Type type,
			JsonSerializationContext context) {
		
		if(value!=null){
			return new JsonPrimitive(Utils.DATETIME_FORMAT.format(value));	
		} else {
			return new JsonPrimitive("");
		}
	}
}

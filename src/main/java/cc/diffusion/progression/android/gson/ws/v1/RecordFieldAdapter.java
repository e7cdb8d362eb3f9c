/*
 * Gson serializer for a RecordField that writes its type as text, its name, and a value wrapper
 * holding the value's class name, moved from the v1 to the mobile package, beside the value
 * serialized by the context.
 */
package cc.diffusion.progression.android.gson.ws.v1;

import cc.diffusion.progression.ws.v1.base.RecordField;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RecordFieldAdapter implements JsonSerializer<RecordField> {
	private static final String CLASSNAME = "CLASSNAME";
	private static final String INSTANCE = "INSTANCE";
	
	@Override
	public JsonElement serialize(RecordField src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		// getType must be non-null here, because toString is called on it directly.
		result.addProperty("type", src.getType().toString());
		result.addProperty("name", src.getName());
		
		JsonObject value = new JsonObject();
		value.addProperty(CLASSNAME, src.getValue() != null 
				? src.getValue().getClass().getCanonicalName().replaceAll(".v1.", ".mobile.") : null);
		value.add(INSTANCE, context.serialize(src.getValue()));
		result.add("value", value);
		
		return result;
	}
}

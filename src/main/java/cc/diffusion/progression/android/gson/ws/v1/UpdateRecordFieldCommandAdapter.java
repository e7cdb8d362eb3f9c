/*
 * Gson serializer that flattens an UpdateRecordFieldCommand into recordRef, recordFieldType,
 * field, isDate and a value wrapper of class name and instance, the same wrapper shape the
 * property and record-field serializers produce.
 */
package cc.diffusion.progression.android.gson.ws.v1;

import cc.diffusion.progression.android.command.UpdateRecordFieldCommand;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UpdateRecordFieldCommandAdapter implements JsonSerializer<UpdateRecordFieldCommand> {
	@Override
	public JsonElement serialize(UpdateRecordFieldCommand src,
			Type typeOfSrc, JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		
		result.add("recordRef", context.serialize(src.getRecordRef()));
		result.add("recordFieldType", context.serialize(src.getRecordFieldType()));
		result.addProperty("field", src.getField());
		result.addProperty("isDate", src.isDate());
		
		JsonObject value = new JsonObject();
		// A null value yields a null CLASSNAME; a non-null one has the v1 segment of its class
		// name renamed to mobile, as in the other serializers.
		value.addProperty("CLASSNAME", src.getValue() != null
				? src.getValue().getClass().getCanonicalName().replaceAll(".v1.", ".mobile.") : null);
		value.add("INSTANCE", context.serialize(src.getValue()));
		result.add("value", value);
		
		return result;
	}
}

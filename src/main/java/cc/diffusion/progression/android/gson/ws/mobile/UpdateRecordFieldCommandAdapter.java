/*
 * Converts UpdateRecordFieldCommand to and from JSON with "recordRef", "recordFieldType", "field",
 * "isDate" and a "value" envelope. In that envelope, the CLASSNAME and INSTANCE keys carry the
 * runtime class and the serialized form of the new value. The record reference and field type are
 * serialized through the context. The value's class name is kept so that deserialize can load it
 * with Class.forName and rebuild the value as that class.
 */
package cc.diffusion.progression.android.gson.ws.mobile;

import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UpdateRecordFieldCommandAdapter implements JsonSerializer<UpdateRecordFieldCommand>, JsonDeserializer<UpdateRecordFieldCommand> {

	@Override
	public JsonElement serialize(UpdateRecordFieldCommand src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("recordRef", context.serialize(src.getRecordRef()));
		jsonObject.add("recordFieldType", context.serialize(src.getRecordFieldType()));
		jsonObject.addProperty("field", src.getField());
		jsonObject.addProperty("isDate", src.isDate());

		JsonObject value = new JsonObject();
		value.addProperty("CLASSNAME", src.getValue() != null
									 ? src.getValue().getClass().getCanonicalName()
									 : null);
		value.add("INSTANCE", context.serialize(src.getValue()));
		jsonObject.add("value", value);
		return jsonObject;
	}

	@Override
	public UpdateRecordFieldCommand deserialize(JsonElement jsonElement, Type typeOfUpdateRecordFieldCommand, JsonDeserializationContext context) throws JsonParseException {
		RecordFieldType recordFieldType;
		String field;
		RecordRef recordRef;
		Object value;
		JsonObject jsonObject = jsonElement.getAsJsonObject();

		JsonObject jsonUpdateRecordField = jsonObject.getAsJsonObject("value");
		JsonPrimitive updateRecordFieldValue = null;
		Class recordFieldValueClass = null;

		// A missing "value" object or a missing CLASSNAME entry both give a null value.
		if (jsonUpdateRecordField != null) {
			updateRecordFieldValue = (JsonPrimitive) jsonUpdateRecordField.get("CLASSNAME");
		}

		if (updateRecordFieldValue != null) {
			String recordFieldValueClassName = updateRecordFieldValue.getAsString();
			try {
				// The class named in CLASSNAME must be loadable here; otherwise the stack trace is
				// printed and a JsonParseException with the original message is thrown.
				recordFieldValueClass = Class.forName(recordFieldValueClassName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new JsonParseException(e.getMessage());
			}
			value = context.deserialize(jsonUpdateRecordField.get("INSTANCE"), recordFieldValueClass);
		} else {
			value = null;
		}

		recordFieldType = RecordFieldType.fromValue(jsonObject.get("recordFieldType").getAsString());
		// The record reference goes back through the context as RecordRef, mirroring how serialize
		// wrote it.
		recordRef = context.deserialize(jsonObject.get("recordRef"), RecordRef.class);
		field = jsonObject.getAsJsonPrimitive("field").getAsString();
		// The constructor takes the field name first, then type, reference and value, which
		// differs from the key order in the JSON.
		return new UpdateRecordFieldCommand(field, recordFieldType, recordRef, value);
	}
}

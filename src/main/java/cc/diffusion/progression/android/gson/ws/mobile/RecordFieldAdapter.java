/*
 * Converts RecordField to and from JSON holding "type", "name" and a "value" envelope. In that
 * envelope, CLASSNAME gives the runtime class of the value and INSTANCE holds the value serialized
 * by the context. Reading reverses writing: it loads the class by name so the value comes back
 * with its original type, and it rebuilds the type with RecordFieldType.fromValue.
 */
package cc.diffusion.progression.android.gson.ws.mobile;

import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RecordFieldAdapter implements JsonSerializer<RecordField>, JsonDeserializer<RecordField> {

	private static final String CLASSNAME = "CLASSNAME";
	private static final String INSTANCE = "INSTANCE";

	@Override
	public JsonElement serialize(RecordField src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jsonObject = new JsonObject();
		// The type is written with toString and read back with RecordFieldType.fromValue, so both
		// must produce and accept the same text for every constant.
		jsonObject.addProperty("type", src.getType().toString());
		jsonObject.addProperty("name", src.getName());

		JsonObject recordFieldValue = new JsonObject();
		recordFieldValue.addProperty(CLASSNAME, src.getValue() != null
									 ? src.getValue().getClass().getCanonicalName()
									 : null);
		recordFieldValue.add(INSTANCE, context.serialize(src.getValue()));
		jsonObject.add("value", recordFieldValue);
		return jsonObject;
	}

	@Override
	public RecordField deserialize(JsonElement jsonElement, Type typeOfRecordField, JsonDeserializationContext context) throws JsonParseException {
		RecordFieldType type;
		String name;
		Object value;
		JsonObject jsonObject = jsonElement.getAsJsonObject();

		JsonObject jsonRecordField = jsonObject.getAsJsonObject("value");
		JsonPrimitive recordFieldValue = null;
		Class recordFieldValueClass = null;

		// A missing "value" object or a missing CLASSNAME entry both lead to a null field value.
		if (jsonRecordField != null) {
			recordFieldValue = (JsonPrimitive) jsonRecordField.get(CLASSNAME);
		}

		if (recordFieldValue != null) {
			String recordFieldValueClassName = recordFieldValue.getAsString();
			try {
				recordFieldValueClass = Class.forName(recordFieldValueClassName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				// The stack trace is printed before the failure is rethrown as a
				// JsonParseException with the original message.
				throw new JsonParseException(e.getMessage());
			}
			value = context.deserialize(jsonRecordField.get(INSTANCE), recordFieldValueClass);
		} else {
			value = null;
		}

		type = RecordFieldType.fromValue(jsonObject.get("type").getAsString());
		name = jsonObject.get("name").getAsString();
		return new RecordField(type, name, value);
	}
}

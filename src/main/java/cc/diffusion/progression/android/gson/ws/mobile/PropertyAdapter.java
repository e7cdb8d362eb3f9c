/*
 * Converts Property objects to and from JSON shaped as {"name": ..., "value": {"CLASSNAME": ...,
 * "INSTANCE": ...}}. It records the runtime class of the value so that reading can rebuild an
 * object of that class rather than a generic map or primitive. serialize writes the class name
 * next to the context-serialized value. deserialize reads the name back, loads it with
 * Class.forName and hands the INSTANCE element to the context as that class.
 */
package cc.diffusion.progression.android.gson.ws.mobile;

import cc.diffusion.progression.ws.mobile.base.Property;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PropertyAdapter implements JsonSerializer<Property>, JsonDeserializer<Property> {

	protected static final String CLASSNAME = "CLASSNAME";
	protected static final String INSTANCE = "INSTANCE";

	@Override
	public JsonElement serialize(Property src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jsonObject = new JsonObject();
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
	public Property deserialize(JsonElement jsonElement, Type typeOfRecordField, JsonDeserializationContext context) throws JsonParseException {
		String name;
		Object value;
		JsonObject jsonObject = jsonElement.getAsJsonObject();

		JsonObject jsonRecordField = jsonObject.getAsJsonObject("value");
		JsonPrimitive recordFieldValue = (JsonPrimitive) jsonRecordField.get(CLASSNAME);
		Class recordFieldValueClass = null;

		// When the envelope carries no CLASSNAME entry, the property is rebuilt with a null value
		// and INSTANCE is not read.
		if (recordFieldValue != null) {
			String recordFieldValueClassName = recordFieldValue.getAsString();
			try {
				// The class must be loadable by name in this process; an unknown name is rethrown
				// as a JsonParseException carrying only the original message.
				recordFieldValueClass = Class.forName(recordFieldValueClassName);
			} catch (ClassNotFoundException e) {
				throw new JsonParseException(e.getMessage());
			}
			value = context.deserialize(jsonRecordField.get(INSTANCE), recordFieldValueClass);
		} else {
			value = null;
		}

		name = jsonObject.get("name").getAsString();
		return new Property(name, value);
	}
}

/*
 * Wraps any Record subtype in an envelope {"CLASSNAME": ..., "INSTANCE": ...} so that a value
 * declared as a base Record type can be read back as the concrete subclass it was written as.
 * serialize stores the runtime class name beside the context-serialized record. deserialize loads
 * that class and asks the context to build the INSTANCE element as it.
 */
package cc.diffusion.progression.android.gson.ws.mobile;

import cc.diffusion.progression.ws.mobile.base.Record;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RecordAdapter<T extends Record> implements JsonSerializer<T>, JsonDeserializer<T> {

	private static final String CLASSNAME = "CLASSNAME";
	private static final String INSTANCE = "INSTANCE";

	@Override
	public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty(CLASSNAME, src.getClass().getCanonicalName());
		jsonObject.add(INSTANCE, context.serialize(src));
		return jsonObject;
	}

	@Override
	public T deserialize(JsonElement jsonElement, Type typeOfRecord, JsonDeserializationContext context) throws JsonParseException {
		Class recordClass;
		T record;
		JsonPrimitive recordClassName;

		JsonObject jsonObject;

		jsonObject = jsonElement.getAsJsonObject();
		recordClassName = (JsonPrimitive) jsonObject.get(CLASSNAME);

		// An envelope without CLASSNAME deserializes to null rather than failing.
		if (recordClassName == null)
			return null;

		String className = recordClassName.getAsString();

		try {
			// A class name that cannot be loaded is rethrown as a JsonParseException with the
			// original message.
			recordClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new JsonParseException(e.getMessage());
		}

		record = context.deserialize(jsonObject.get(INSTANCE), recordClass);
		return record;
	}
}

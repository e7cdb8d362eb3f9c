/*
 * Gson serializer for any Record subtype that wraps the record in an object pairing its class name
 * with its serialization by the context.
 */
package cc.diffusion.progression.android.gson.ws.v1;

import cc.diffusion.progression.ws.v1.base.Record;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class RecordAdapter<T extends Record> implements JsonSerializer<T> {
	private static final String CLASSNAME = "CLASSNAME";
	private static final String INSTANCE = "INSTANCE";
	
	@Override
	public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject result = new JsonObject();
		// Uses the runtime class rather than T, so a subclass is named as itself; a class in
		// cc.diffusion.progression.ws.v1.base is reported under
		// cc.diffusion.progression.ws.mobile.base.
		result.addProperty(CLASSNAME, src.getClass().getCanonicalName().replaceAll(".v1.", ".mobile."));
		result.add(INSTANCE, context.serialize(src));
		
		return result;
	}

}

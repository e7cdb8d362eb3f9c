/*
 * Serializes a HumanResource by first converting it with a new default Gson. It then replaces the
 * raw "properties" with a version that RecordsUtils renders against the resource's type, which is
 * looked up through the DAO from typeRef.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import android.app.Activity;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class HumanResourceSerializer implements JsonSerializer<HumanResource> {

	private ProgressionDao dao;
	private Activity activity;
	
	public HumanResourceSerializer(Activity activity, ProgressionDao dao){
		this.dao = dao;
		this.activity=activity;
	}
	
	@Override
	public JsonElement serialize(HumanResource src, Type typeOfSrc, JsonSerializationContext context) {

		// This new Gson carries none of the adapters or exclusion rules of the calling context, so
		// the nested values come out in Gson's default form.
		JsonObject ret = (JsonObject)new GsonBuilder().create().toJsonTree(src);
		ret.remove("properties");

		if (src.getProperties() != null) {
			cc.diffusion.progression.ws.mobile.base.Type t = (cc.diffusion.progression.ws.mobile.base.Type) dao.get(src.getTypeRef());	
			// When the type cannot be loaded, "properties" stays removed and is absent from the
			// result.
			if (t != null) {
				ret.add("properties",RecordsUtils.arrayOfPropertyToJson(activity, src.getProperties(), t));
			}
		}

		return ret;
	}
}

/*
 * Tells Gson which fields to leave out when it serializes records for offline printing.
 * EXCLUDED_FIELDS maps a fully qualified class name to the names of the fields to drop.
 * shouldSkipField matches on the class that declares the field, and shouldSkipClass skips a whole
 * class only when that class's entry holds an empty list.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import com.google.gson.FieldAttributes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExclusionStrategy implements com.google.gson.ExclusionStrategy {
	
	/**
	 * Keys must be exact Class.getName() strings. A field inherited from a superclass is looked up
	 * under the superclass's name, not the subclass's, so listing it under the subclass has no
	 * effect.
	 */
	private static final Map<String, List<String>> EXCLUDED_FIELDS;
	
	static {
		
		EXCLUDED_FIELDS = new HashMap<String, List<String>>();
		EXCLUDED_FIELDS.put("cc.diffusion.progression.ws.mobile.auth.Profile", 
				Arrays.asList("role", 
				"mobileConf"));
		EXCLUDED_FIELDS.put("cc.diffusion.progression.ws.mobile.task.TaskType", 
				Arrays.asList("propertiesDisplayOrder", 
				"propertyGroups",
				"contextPropertyConfigurations",
				"offlineTemplate",
				"offlineTemplateCss"));
		EXCLUDED_FIELDS.put("cc.diffusion.progression.ws.mobile.client.Client", 
				Arrays.asList("productPriceListRef",
				"taxConfigRef",
				"nodes",
				"resources"));
		EXCLUDED_FIELDS.put("cc.diffusion.progression.ws.mobile.client.Node",
				Arrays.asList("clientRef",
				"resources"));
		EXCLUDED_FIELDS.put("cc.diffusion.progression.ws.mobile.resource.Resource", 
				Arrays.asList("clientRef",
				"nodeRef",
				"signatureRef"));
		EXCLUDED_FIELDS.put("cc.diffusion.progression.ws.mobile.task.Task",
				Arrays.asList("signatureRef",
				"signatureHRRef",
				"signatureOtherRef"));
		EXCLUDED_FIELDS.put("cc.diffusion.progression.ws.mobile.resource.HumanResource",
				Arrays.asList("signatureRef",
				"disponibilityRef"));
		EXCLUDED_FIELDS.put("cc.diffusion.progression.ws.mobile.base.Attachment", 
				Arrays.asList("id", 
				"uid", 
				"title", 
				"contentType", 
				"size", 
				"data", 
				"description"));
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		
		List<String> lst = EXCLUDED_FIELDS.get(clazz.getName());
		// Every entry built in the static block lists at least one field, so with this map no
		// class is skipped outright. Adding a class with an empty list would make Gson drop that
		// class entirely.
		return lst != null && lst.isEmpty();
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		
		List<String> lst = EXCLUDED_FIELDS.get(f.getDeclaringClass().getName());
		// Both the declaring class and the field name must match; a field with the same name on an
		// unlisted class is kept.
		return lst != null && lst.contains(f.getName());
	}
}

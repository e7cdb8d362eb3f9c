/*
 * Turns an Address into a flat JSON object of strings for offline printing. serialize walks the
 * bean's readable properties by reflection and writes each one as a string, skipping the names in
 * EXCLUDED_FIELDS. It then adds a "formattedAddress" entry, which getFormattedAddress builds from
 * the street, unit, city, province, country and postal code.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import cc.diffusion.progression.ws.mobile.base.Address;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import javadz.beans.PropertyDescriptor;
import javadz.beanutils.PropertyUtils;

import org.apache.commons.validator.GenericValidator;

public class AddressSerializer implements JsonSerializer<Address> {
	
	/**
	 * "class" comes from getClass(), which every bean exposes as a readable property, so excluding
	 * it keeps the class name out of the output.
	 */
	private static final List<String> EXCLUDED_FIELDS = Arrays.asList("position", "class");

	@Override
	public JsonElement serialize(Address src, Type typeOfSrc,
			JsonSerializationContext context) {
		
		JsonObject obj = new JsonObject();
		for (PropertyDescriptor desc : PropertyUtils.getPropertyDescriptors(src)) {
			
			if (!EXCLUDED_FIELDS.contains(desc.getName())) {
				
				Method m = desc.getReadMethod();
				Object val = null;
				// A property with no getter, or whose getter throws, leaves val null, so it is
				// still written, with the value "".
				if (m != null) {
					try {
						val = m.invoke(src, (Object[])null);
					} catch(Exception e) {
					}
				}
				
				if (val == null) {
					obj.addProperty(desc.getName(), "");	
				} else {					
					// Each non-null value goes through String.valueOf, so numbers and booleans
					// come out as JSON strings, e.g. 12 becomes "12".
					obj.addProperty(desc.getName(), String.valueOf(val));
				}
			}
		}
		obj.addProperty("formattedAddress", getFormattedAddress(src));
		
		return obj;
	}
	
	/**
	 * The first line is "address - app", or whichever of the two is present, ending in a newline.
	 * Then city, province and country follow, joined by single spaces, and the postal code comes
	 * on its own line. A separator is added only when the builder already holds text, so an
	 * address with only city "C" and postal code "P" gives "C\nP", and an address with every part
	 * blank gives "".
	 */
	private String getFormattedAddress(Address src) {
		
		StringBuilder result = new StringBuilder();
		if (!GenericValidator.isBlankOrNull(src.getAddress())) {
			
			result.append(src.getAddress());
			if (!GenericValidator.isBlankOrNull(src.getApp())) {
				
				result.append(" - ");
				result.append(src.getApp());
			}
			result.append('\n');
		} else if (!GenericValidator.isBlankOrNull(src.getApp())) {
			
			result.append(src.getApp());
			result.append('\n');
		}
		
		if (!GenericValidator.isBlankOrNull(src.getCity())) {
			result.append(src.getCity());
		}
		
		if (!GenericValidator.isBlankOrNull(src.getProvince())) {
			if (result.length() > 0) {
				result.append(" ");
			}
			result.append(src.getProvince());
		}
		
		if (!GenericValidator.isBlankOrNull(src.getCountry())) {
			if (result.length() > 0) {
				result.append(" ");
			}
			result.append(src.getCountry());
		}
		
		if (!GenericValidator.isBlankOrNull(src.getPostalCode())) {
			if (result.length() > 0) {
				result.append('\n');
			}
			result.append(src.getPostalCode());
		}
		
		return result.toString();
	}
}

/*
 * Expands a RecordRef into JSON for offline printing. It starts from the reference's id, uid and
 * label. For types outside RECORD_TYPES_NOT_TO_FETCH, it loads the referenced record through the
 * DAO. If that record is a Type, only the label is refreshed; any other record replaces the whole
 * object with its full serialization, with properties rendered against the record's own type.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import android.app.Activity;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import javadz.beanutils.PropertyUtils;

import org.apache.log4j.Logger;

public class RecordRefSerializer implements JsonSerializer<RecordRef>{

	private static final Logger LOG = Logger.getLogger(RecordRefSerializer.class);
	
	/**
	 * Refs of these types are written with only id, uid and label, and no DAO lookup is made for
	 * them.
	 */
	private static final List<RecordType> RECORD_TYPES_NOT_TO_FETCH = Arrays.asList(RecordType.WORKFLOW_STEP,
																						RecordType.TASK,
																						RecordType.TASK_SIGNATURE);
	
	protected com.google.gson.GsonBuilder gsonBuilder;
	protected Activity activity;
	protected ProgressionDao dao;
		
	public RecordRefSerializer(Activity ctx, GsonBuilder builder) {
		this.activity = ctx;
		this.dao = ProgressionDao.getInstance(ctx);
		this.gsonBuilder = builder;
	}

	@Override
	public JsonElement serialize(RecordRef src, Type typeOfSrc, JsonSerializationContext context) {
		
		// src.getType() is dereferenced here, so a ref with no type throws NullPointerException
		// before anything is built.
		LOG.debug("Serialize : "+src.getType().toString());
		
		JsonObject ret = new JsonObject();
		
		ret.addProperty("id", src.getId());
		ret.addProperty("uid", src.getUID());
		ret.addProperty("label", src.getLabel());
		
		if(RECORD_TYPES_NOT_TO_FETCH.contains(src.getType())){
			return ret;
		}
		
		Record rec;
		try{
			rec = dao.get(src);
		} catch (UnsupportedOperationException e) {
			return ret;
		}
			
		if(rec==null){
			return ret;
		} else if(rec instanceof cc.diffusion.progression.ws.mobile.base.Type){
			try {
				// For Type records, the loaded record's label overwrites the ref's label. If the
				// reflective read fails, the ref's label is kept.
				ret.addProperty("label", String.valueOf(PropertyUtils.getProperty(rec, "label")));
			} catch (Exception e) { }
		} else {
			// The ref-based object is discarded in favour of the record's own serialization
			// through the context, so id, uid and label now come from the record as its registered
			// serializer writes them.
			ret = (JsonObject) context.serialize(rec);
			ret.remove("properties");
			
			if (rec.getProperties() != null) {
				
				try {
					// Properties are written back only when the record exposes a typeRef property
					// and that type loads. Any reflection or cast failure leaves "properties"
					// removed.
					RecordRef trefHr = (RecordRef) PropertyUtils.getProperty(rec, "typeRef");
					
					cc.diffusion.progression.ws.mobile.base.Type t = (cc.diffusion.progression.ws.mobile.base.Type) dao.get(trefHr);
					if(t!=null){
						ret.add("properties", RecordsUtils.arrayOfPropertyToJson(activity, rec.getProperties(), t));
					}
					
				} catch (Exception e1) { }	
			}
		}
		return ret;
	}

	
}

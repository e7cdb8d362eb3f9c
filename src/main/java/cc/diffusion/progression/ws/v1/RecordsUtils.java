/*
 * Static factories that build RecordRef objects from a type, id, UID and optional label, or from a
 * Record. Every overload funnels into the four-argument primitive-long version, which sets all
 * four fields; the three-argument forms pass a null label.
 */
package cc.diffusion.progression.ws.v1;

import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

import org.apache.log4j.Logger;

public final class RecordsUtils {
	
	private final static Logger log = Logger.getLogger(UpdateRecordFieldCommand.class);
	
	public static RecordRef createRecordRef(RecordType recordType,
			long recordId, String recordUID) {
		return createRecordRef(recordType, recordId, recordUID, null);
	}

	public static RecordRef createRecordRef(RecordType recordType,
			long recordId, String recordUID, String recordLabel) {
		RecordRef result = new RecordRef();
		result.setType(recordType);
		result.setId(recordId);
		result.setUID(recordUID);
		result.setLabel(recordLabel);
		return result;
	}

	public static RecordRef createRecordRef(RecordType recordType, Long recordId,
			String recordUID) {
		return createRecordRef(recordType, recordId, recordUID, null);
	}
	
	public static RecordRef createRecordRef(RecordType recordType, Long recordId,
			String recordUID, String recordLabel) {
		// A null Long id becomes 0, so createRecordRef(type, null, uid) yields a reference with id
		// 0.
		return createRecordRef(recordType, recordId != null ? recordId : 0, recordUID, recordLabel);
	}
	

	public static RecordRef createRecordRef(Record record) {
		RecordRef result;
		
		// A null record yields a null reference rather than an exception.
		if(record == null) {
			result = null;
		} else {
			String label = null;
			// FIXME how to better access the property field ?
			try {
				// Any RuntimeException from the lookup or the cast, including a ClassCastException
				// for a non-String label, is swallowed and leaves the label null.
				label = (String) record.getPropertyValue("label");
			} catch (RuntimeException e) {
				;
			}
			result = createRecordRef(record.getRecordType(), record.getId(), record.getUID(), label);
		}
		
		return result;
	}
	
}

/*
 * Pairs one record reference with a list of field values to update on that record. Both are read
 * through getters, and there are no setters. The constructor stores both arguments as given, so
 * the caller's ArrayOfRecordField is shared. Execute is inherited from BaseCommand and returns
 * null, and toString prints both values for logging.
 */
package cc.diffusion.progression.android.command;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.v1.base.RecordRef;

import java.io.Serializable;

import org.apache.log4j.Logger;

@Deprecated
public class UpdateRecordFieldsCommand extends BaseCommand implements Serializable {
	private static final long serialVersionUID = 1679219446664053471L;

	private static final Logger log = Logger
			.getLogger(UpdateRecordFieldsCommand.class);

	private RecordRef recordRef;

	/**
	 * Getter of the property <tt>recordRef</tt>
	 * 
	 * @return Returns the recordRef.
	 * 
	 */
	public RecordRef getRecordRef() {
		return recordRef;
	}

	/**
	 * Getter of the property <tt>recordFields</tt>
	 * 
	 * @return Returns the recordFields.
	 * 
	 */
	public ArrayOfRecordField getRecordFields() {
		return recordFields;
	}

	private ArrayOfRecordField recordFields;

	public UpdateRecordFieldsCommand(RecordRef recordRef,
			ArrayOfRecordField recordFields) {
		super();
		this.recordRef = recordRef;
		this.recordFields = recordFields;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UpdateRecordFieldsCommand{");
		sb.append("recordRef=");
		sb.append(recordRef);
		sb.append(", recordFields=");
		sb.append(recordFields);
		sb.append("}");
		return sb.toString();
	}
}

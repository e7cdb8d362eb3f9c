/*
 * Carries field updates for several records at once, as a list of
 * UpdateRecordsFieldsRequest.RecordFields entries. Only a getter is provided. Execute is inherited
 * from BaseCommand and returns null, and toString prints the whole list.
 */
package cc.diffusion.progression.android.command;

import cc.diffusion.progression.ws.v1.message.UpdateRecordsFieldsRequest;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

@Deprecated
public class UpdateRecordsFieldsCommand extends BaseCommand implements Serializable {
	private static final long serialVersionUID = -4928238802651134147L;

	private static final Logger log = Logger
			.getLogger(UpdateRecordsFieldsCommand.class);

	/**
	 * Getter of the property <tt>recordsFields</tt>
	 * 
	 * @return Returns the recordsFields.
	 * 
	 */
	public List<UpdateRecordsFieldsRequest.RecordFields> getRecordsFields() {
		return recordsFields;
	}

	private List<UpdateRecordsFieldsRequest.RecordFields> recordsFields;

	public UpdateRecordsFieldsCommand(
			List<UpdateRecordsFieldsRequest.RecordFields> recordsFields) {
		super();
		// Keeps the caller's list itself, so later additions or removals by the caller change this
		// command.
		this.recordsFields = recordsFields;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UpdateRecordsFieldsCommand{");

		sb.append("recordsFields=");
		sb.append(recordsFields);

		sb.append("}");
		return sb.toString();
	}
}

/*
 * Request message that updates fields on many records in one call. It holds credentials and a list
 * of RecordFields entries, and each entry pairs one RecordRef with the ArrayOfRecordField to apply
 * to that record.
 */
package cc.diffusion.progression.ws.v1.message;

import cc.diffusion.progression.ws.v1.auth.Credentials;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.v1.base.RecordRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateRecordsFieldsRequest {

	protected Credentials credentials;
	protected List<RecordFields> recordFields;

	/**
	 * The only constructor; it stores the list as passed, so later changes to the caller's list
	 * show through this request.
	 */
	public UpdateRecordsFieldsRequest(Credentials credentials, List<RecordFields> recordFields) {
		this.credentials = credentials;
		this.recordFields = recordFields;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials value) {
		this.credentials = value;
	}

	/**
	 * Replaces a null list with a new empty ArrayList and keeps it, so callers can add entries
	 * through the returned list. After setRecordFields(null), the next call creates a fresh list
	 * again.
	 */
	public List<RecordFields> getRecordFields() {
		if (recordFields == null)
			recordFields = new ArrayList<>();
		return recordFields;
	}

	public void setRecordFields(List<RecordFields> recordFields) {
		this.recordFields = recordFields;
	}

	/**
	 * Unlike the other requests here, this toString includes the credentials as well as the
	 * entries.
	 */
	@Override
	public String toString() {
		return "UpdateRecordsFieldsRequest{" +
				"credentials=" + credentials +
				", recordFields=" + recordFields +
				'}';
	}

	/**
	 * One Serializable entry per record. The no-argument constructor lets an entry be built empty
	 * and filled by the setters; the two-argument form sets both values at once.
	 */
	public static class RecordFields implements Serializable {

		private static final long serialVersionUID = 2136207613494775010L;

		protected RecordRef recordRef;
		protected ArrayOfRecordField recordFields;

		public RecordFields() {}

		public RecordFields(RecordRef recordRef, ArrayOfRecordField recordFields) {
			this.recordRef = recordRef;
			this.recordFields = recordFields;
		}

		public RecordRef getRecordRef() {
			return recordRef;
		}

		public void setRecordRef(RecordRef recordRef) {
			this.recordRef = recordRef;
		}

		public ArrayOfRecordField getRecordFields() {
			return recordFields;
		}

		public void setRecordFields(ArrayOfRecordField recordFields) {
			this.recordFields = recordFields;
		}

		@Override
		public String toString() {
			return "RecordFields{" +
					"recordFields=" + recordFields +
					", recordRef=" + recordRef +
					'}';
		}
	}

}

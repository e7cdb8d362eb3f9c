/*
 * Sends an edited record to the server, first making its label unique for resources, clients and
 * nodes. Resources and clients are looked up by label with getRecord, while nodes are looked up
 * with a query from buildNodeQuery, built from the client UID and the label. When another UID
 * already holds the label, a suffix is appended: the address text when dao.isCieUseSpecificField()
 * allows it, otherwise a counter. Lookups repeat until the label is free. After updateRecord, a
 * resource edit yields an edit intent carrying the resource held by the dao; other record types
 * return null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.LabeledRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.message.GetRecordRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordResponse;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordRequest;
import cc.diffusion.progression.ws.mobile.resource.Resource;

import java.io.Serializable;
import java.util.List;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Update Record Commands execute a remote update of the specified record
 */
public class UpdateRecordCommand extends BaseCommand implements Serializable {
	private static final long serialVersionUID = 4834395028434313388L;

	private static final Logger log = Logger
			.getLogger(UpdateRecordCommand.class);

	private Record record;

	/**
	 * Sent to the server as is; it is null when the one-argument constructor was used.
	 */
	private RecordRef parentRecordRef;

	/**
	 * @param newRecord
	 *            The new record
	 */
	public UpdateRecordCommand(final Record newRecord) {
		this(newRecord, null);
	}

	/**
	 * @param newRecord
	 *            The new record
	 * @param parentRef
	 *            The parent record reference
	 */
	public UpdateRecordCommand(final Record newRecord, final RecordRef parentRef) {
		this.record = newRecord;
		this.parentRecordRef = parentRef;
	}

	public RecordRef getParentRecordRef() {
		return parentRecordRef;
	}

	public Record getRecord() {
		return record;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType client,
			Credentials c) throws Exception {

		UpdateRecordRequest req = new UpdateRecordRequest();
		req.setCredentials(c);
		req.setParentRecordRef(parentRecordRef);

		// Stays empty when no conflict is found, and in that case the record keeps its label
		// unchanged.
		String label = "";
		if (record instanceof Resource || record instanceof Client) {
			GetRecordRequest getRecordRequest = new GetRecordRequest();
			getRecordRequest.setCredentials(c);
			String baseLabel = (String) PropertyUtils
					.getProperty(record, "label");
			// The lookup uses only the type and label (null UID, id 0), so the response is
			// whichever record currently holds that label.
			getRecordRequest.setRecordRef(new RecordRef(record.getRecordType(),
					null, 0, baseLabel));
			GetRecordResponse getRecordResponse = client
					.getRecord(getRecordRequest);
			// A hit with the record's own UID is not a conflict; only another record's UID starts
			// the renaming.
			if (getRecordResponse.getRecord() != null
					&& !record.getUID().equals(
							getRecordResponse.getRecord().getUID())) {
				if (record instanceof AddressedRecord) {
					if (dao.isCieUseSpecificField()) {
						// Only addressed records can use their address text; for example, base
						// "Acme" with address text "12 Main" becomes "Acme - 12 Main".
						label = ((AddressedRecord)record).getAddress().toStringForUpdateLabel();
					}
				}

				int cpt = 0;
				// Without address text, the counter starts at 1, so "Acme" is first tried as "Acme
				// - 1".
				if (GenericValidator.isBlankOrNull(label)) {
					cpt = 1;
					label = baseLabel + " - " + cpt;
				} else {
					 label = baseLabel + " - " + label;
				}
				getRecordRequest.getRecordRef().setLabel(label);
				getRecordResponse = client.getRecord(getRecordRequest);
				// Each retry raises the counter, so if "Acme - 1" is taken, "Acme - 2" is tried
				// next. An address-based first attempt that collides falls back to "Acme - 1".
				// UIDs are compared ignoring case here.
				while (getRecordResponse.getRecord() != null
						&& !getRecordResponse.getRecord().getUID()
								.equalsIgnoreCase(record.getUID())) {
					cpt++;
					label = PropertyUtils.getProperty(record, "label") + " - "
							+ cpt;
					getRecordRequest.getRecordRef().setLabel(label);
					getRecordResponse = client.getRecord(getRecordRequest);
				}
				// Resources set the label through their own type, and clients through
				// LabeledRecord.
				if (record instanceof Resource) {
					((Resource) record).setLabel(label);
				} else {
					((LabeledRecord) record).setLabel(label);
				}
			}
		} else if (record instanceof Node) {
			// A node without a client reference is searched with a null client UID.
			String clientUid = null;
			if (((Node) record).getClientRef() != null) {
				clientUid = ((Node) record).getClientRef().getUID();
			}
			String baseLabel = ((Node) record).getLabel();
			StringBuilder query = buildNodeQuery(clientUid,
					baseLabel);
			SearchRecordsRequest searchRecordsRequests = new SearchRecordsRequest();
			searchRecordsRequests.setCredentials(c);
			searchRecordsRequests.setQuery(query.toString());
			searchRecordsRequests.setRecordType(record.getRecordType());
			List<Record> searchRecordsResponse = client.searchRecords(
					searchRecordsRequests).getRecords().getRecord();
			// Exactly one match is taken as the holder of the label, while zero matches mean the
			// label is free and nothing changes.
			if (searchRecordsResponse.size() == 1) {
				if (!record.getUID().equals(
						searchRecordsResponse.get(0).getUID())) {
					int cpt = 0;
					if (dao.isCieUseSpecificField()) {
						// The address is read straight from the node here, with no AddressedRecord
						// check.
						label = ((Node) record).getAddress().toStringForUpdateLabel();
					}
					if (GenericValidator.isBlankOrNull(label)) {
						cpt = 1;
						label = baseLabel + " - " + cpt;
					} else {
						 label = baseLabel + " - " + label;
					}
					query = buildNodeQuery(clientUid, label);
					searchRecordsRequests.setQuery(query.toString());
					searchRecordsResponse = client.searchRecords(
							searchRecordsRequests).getRecords().getRecord();
					// The same counter scheme as above applies: the loop ends once the search
					// stops returning exactly one record with another UID.
					while (searchRecordsResponse.size() == 1
							&& !record.getUID().equals(
									searchRecordsResponse.get(0).getUID())) {
						cpt++;
						label = PropertyUtils.getProperty(record, "label")
								+ " - " + cpt;
						query = buildNodeQuery(clientUid, label);
						searchRecordsRequests.setQuery(query.toString());
						searchRecordsResponse = client.searchRecords(
								searchRecordsRequests).getRecords().getRecord();
					}
					((Node) record).setLabel(label);
				}
			} else if (searchRecordsResponse.size() > 1) {
				// With more than one match the label is left as it is, and the update below still
				// proceeds.
				log.error("Unexpected number of record returned from RecordCommand");
			}
		}

		// By this point the record carries any renamed label, so the server stores the unique one.
		req.setRecord(record);
		client.updateRecord(req);

		if (record instanceof Resource) {
			Intent intentResource = new Intent("cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");

			intentResource.addCategory("cc.diffusion.progression.android.EDIT");
			// The intent carries the resource fetched from the local dao by its reference, not the
			// object just sent.
			Resource resourceToUpdate = (Resource) dao.get(RecordsUtils
					.createRecordRef(record));
			intentResource.putExtra("resource", resourceToUpdate);
			return new Intent[] { intentResource };
		}
		return null;
	}
}

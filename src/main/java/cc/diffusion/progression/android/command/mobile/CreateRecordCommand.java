/*
 * Sends a locally created record to the web service and writes the server's id back into the local
 * store. execute first prepares the record: it strips payments from item lists, loads attachment
 * files into their data, and renames resources, clients and nodes whose label is already taken on
 * the server. It then calls createRecord and updates the DAO according to the record's kind.
 * Resources get one edit intent back; clients and nodes also have their new id linked into the
 * parent task; every other path returns null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;
import android.graphics.Bitmap;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.PictureUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.LabeledRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.message.CreateRecordRequest;
import cc.diffusion.progression.ws.mobile.message.CreateRecordResponse;
import cc.diffusion.progression.ws.mobile.message.GetRecordRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Class command used to create a record.
 * 
 */
public class CreateRecordCommand extends BaseCommand {

	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = -6072441593939928915L;

	private static final Logger log = Logger.getLogger(CreateRecordCommand.class);

	/**
	 * The record to send; execute changes its label, data, size or id before and after the service
	 * call.
	 */
	private Record record;

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record record) {
		this.record = record;
	}

	/**
	 * Parent record.
	 */
	private RecordRef parentRecordRef;

	public RecordRef getParentRecordRef() {
		return parentRecordRef;
	}

	public void setParentRecordRef(RecordRef parentRecordRef) {
		this.parentRecordRef = parentRecordRef;
	}

	/**
	 * @param record
	 *            record to create
	 * @param parentRecordRef
	 *            parent record
	 */
	public CreateRecordCommand(Record record, RecordRef parentRecordRef) {
		this.record = record;
		this.parentRecordRef = parentRecordRef;
	}

	/**
	 * @param record
	 *            record to create
	 */
	public CreateRecordCommand(Record record) {
		// Leaves parentRecordRef null, which the item list, signature and client or node linking
		// paths below read.
		this.record = record;
	}

	/**
	 * @see cc.diffusion.progression.android.command.mobile.ICommand#execute(cc.diffusion.progression.android.dao.ProgressionDao,
	 *      cc.diffusion.progression.ws.mobile.ProgressionPortType,
	 *      cc.diffusion.progression.ws.mobile.auth.Credentials)
	 */
	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {

		CreateRecordRequest createRecordRequest = new CreateRecordRequest();
		createRecordRequest.setCredentials(credentials);

		// A null record returns before any service call.
		if (record == null) {
			return null;
		}

		// Payments are cleared on the record itself before sending, so the create request goes
		// without them.
		if (record instanceof TaskItemList) {
			((TaskItemList) record).setPayments(null);
		}

		// Clients and nodes are sent without a parent reference even when one is set.
		if (record.getRecordType() != RecordType.CLIENT && record.getRecordType() != RecordType.NODE) {
			createRecordRequest.setParentRecordRef(parentRecordRef);
		}

		// Signatures are excluded, so their data goes out exactly as already set on the record.
		if (record instanceof TaskAttachment && !(record instanceof TaskSignature)) {

			TaskAttachment attachment = (TaskAttachment) record;
			try {

				// Without a filename, the attachment keeps whatever data it already holds.
				if (attachment.getFilename() != null) {

					// Cleared so the null check below can tell whether image encoding produced
					// bytes.
					attachment.setData(null);

					if (!GenericValidator.isBlankOrNull(attachment.getContentType())
							&& attachment.getContentType().startsWith("image")) {
						File file = new File(attachment.getFilename());
						try {
							Bitmap bitmap = PictureUtils
									.decodeImageFileToBitmap(file, 1024, 768);
							if (bitmap != null) {
								bitmap = PictureUtils.rotate(bitmap, file);
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
								attachment.setData(baos.toByteArray());
								attachment.setSize(attachment.getData().length);
							}
						} catch (Error e) {
							log.error("Error!", e);
							attachment.setData(FileUtils.readFileToByteArray(file));
						}
					}

					// Reached for non-images or a null bitmap; reads the whole file in 16 KB
					// chunks.
					if (attachment.getData() == null) {
						try {
							InputStream is = new BufferedInputStream(new FileInputStream(new File(attachment
									.getFilename())));
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							try {
								int nRead;
								byte[] data = new byte[16384];
								while ((nRead = is.read(data, 0, data.length)) != -1) {
									buffer.write(data, 0, nRead);
								}
							} finally {
								// Closed in finally so the stream is released even when a read
								// throws.
								is.close();
							}
							attachment.setData(buffer.toByteArray());
							attachment.setSize(attachment.getData().length);
						} catch (Exception e) {
							log.error("Error!", e);
							// Read failures are rethrown, so the create request is never sent.
							throw e;
						}
					}

				}
			} catch (Exception e1) {
				log.error("Problem with attachment", e1);
				throw e1;
			}
		} else if (record instanceof Resource || record instanceof Client) {

			String label = "";
			String address = "";

			GetRecordRequest getRecordRequest = new GetRecordRequest();
			getRecordRequest.setCredentials(credentials);

			// Read through reflection, so any record exposing a label property works here.
			label = (String) PropertyUtils.getProperty(record, "label");

			// Looks up an existing record of the same type by label alone.
			getRecordRequest.setRecordRef(new RecordRef(record.getRecordType(), null, 0L, label));

			// Renaming happens only when that label is already taken.
			if (port.getRecord(getRecordRequest).getRecord() != null) {

				if (record instanceof AddressedRecord) {
					// The address suffix is used only when dao.isCieUseSpecificField() is true.
					if (dao.isCieUseSpecificField()) {
						address = ((AddressedRecord) record).getAddress().toStringForUpdateLabel();
					}
				}

				int index = 0;

				// Example: label "Acme" with no address tries "Acme - 1", then "Acme - 2"; with an
				// address A it tries "Acme - A", then "Acme - 1" on a clash.
				if (!GenericValidator.isBlankOrNull(address)) {
					// use the address in the label when there is one
					label = label + " - " + address;
				} else {
					++index;
					label = label + " - " + index;
				}

				getRecordRequest.getRecordRef().setLabel(label);

				// append an index until the label is free
				while (port.getRecord(getRecordRequest).getRecord() != null) {
					++index;
					// Rebuilt from the record's still-unchanged label, so the address suffix is
					// dropped once counting starts.
					label = PropertyUtils.getProperty(record, "label") + " - " + index;
					getRecordRequest.getRecordRef().setLabel(label);
				}

				// Resources use Resource's setter; clients go through the LabeledRecord cast.
				if (record instanceof Resource) {
					((Resource) record).setLabel(label);
				} else {
					((LabeledRecord) record).setLabel(label);
				}

			}

		} else if (record instanceof Node) {

			String label = "";
			String address = "";

			Node node = ((Node) record);

			// A null clientUid makes buildNodeQuery match nodes without a client.
			String clientUid = null;

			if (node.getClientRef() != null) {
				clientUid = node.getClientRef().getUID();
			}

			label = (String) PropertyUtils.getProperty(record, "label");

			// Example: client "C1" and label "Bob's" give client.uid = 'C1' AND  label = 'Bob''s'.
			StringBuilder query = buildNodeQuery(clientUid, label);

			SearchRecordsRequest searchRecordsRequest1 = new SearchRecordsRequest();

			searchRecordsRequest1.setCredentials(credentials);
			searchRecordsRequest1.setQuery(query.toString());
			searchRecordsRequest1.setRecordType(record.getRecordType());

			SearchRecordsResponse searchRecordsResponse1 = port.searchRecords(searchRecordsRequest1);

			List<Record> records = searchRecordsResponse1.getRecords().getRecord();

			// Exactly one match triggers renaming; more than one is only logged and the label
			// kept.
			if (records.size() == 1) {

				if (dao.isCieUseSpecificField()) {
					// Unlike the client branch, there is no AddressedRecord check; the node's
					// address is read directly.
					address = ((Node) record).getAddress().toStringForUpdateLabel();
				}

				int index = 0;

				if (!GenericValidator.isBlankOrNull(address)) {
					// use the address in the label when there is one
					label = label + " - " + address;
				} else {
					++index;
					label = label + " - " + index;
				}

				// The same search request is reused with only its query replaced.
				query = buildNodeQuery(clientUid, label);

				searchRecordsRequest1.setQuery(query.toString());

				SearchRecordsResponse searchRecordsResponse2 = port.searchRecords(searchRecordsRequest1);

				// append an index until the label is free
				while (!searchRecordsResponse2.getRecords().getRecord().isEmpty()) {
					++index;
					label = PropertyUtils.getProperty(record, "label") + " - " + index;

					query = buildNodeQuery(clientUid, label);

					searchRecordsRequest1.setQuery(query.toString());

					searchRecordsResponse2 = port.searchRecords(searchRecordsRequest1);
				}

				node.setLabel(label);

			} else if (records.size() > 1) {
				log.error("Unexpected number of record returned from RecordCommand");
			}

		}

		createRecordRequest.setRecord(record);
		// Every kind of record reaches this single create call.
		CreateRecordResponse response = port.createRecord(createRecordRequest);

		if (record.getRecordType().equals(RecordType.TASK_ITEM_LIST)) {
			// Only an item list without an id (null or 0) gets the server id written through
			// updateTaskItemListId.
			if (record.getId() == null || record.getId() == 0) {
				dao.updateTaskItemListId(parentRecordRef, response.getRecordRef().getId());
			}
		} else if (record instanceof HumanResourceSignature) {
			HumanResource humanResource = dao.getProfile(true).getHumanResource();
			RecordRef recordRef = response.getRecordRef();

			// Stores the new id on the local signature, then on the profile's signature reference,
			// which is saved as the parent's signatureRef field.
			dao.updateFieldValue(recordRef, new RecordField(RecordFieldType.FIELD, "id", recordRef.getId()));

			if (humanResource.getSignatureRef() == null) {
				// Created when missing so the id below has somewhere to go.
				humanResource.setSignatureRef(new RecordRef(RecordType.HUMAN_RESOURCE_SIGNATURE, null, 0L));
			}
			humanResource.getSignatureRef().setId(response.getRecordRef().getId());
			dao.updateFieldValue(parentRecordRef, new RecordField(RecordFieldType.FIELD, "signatureRef", humanResource
					.getSignatureRef()));
		} else if (record instanceof TaskSignature) {
			// A missing task or response reference stops here with null, and nothing is saved
			// locally.
			Task task = (Task) dao.get(parentRecordRef);

			if (task == null) {
				log.error("CreateRecordCommand.execute task null !!");
				return null;
			}

			if (task.getSignatureRef() == null) {
				log.error("CreateRecordCommand.execute task.signatureRef null !!");
				task.setSignatureRef(new RecordRef());
				// A missing reference is rebuilt from the signature's uid.
				task.getSignatureRef().setUID(record.getUID());
			}

			if (response == null) {
				log.error("CreateRecordCommand.execute response null !!");
				return null;
			}

			if (response.getRecordRef() == null) {
				log.error("CreateRecordCommand.execute response.getRecordRef() null !!");
				return null;
			}

			// Failures here are logged and swallowed, so execute still returns normally.
			try {
				task.getSignatureRef().setId(response.getRecordRef().getId());
				record.setId(response.getRecordRef().getId());
				dao.updateFieldValue(parentRecordRef, new RecordField(RecordFieldType.FIELD, "signatureRef", task
						.getSignatureRef()));
				dao.saveRecord(record);
			} catch (Exception e) {
				log.error("CreateRecordCommand.execute failed processing response", e);
			}
		} else if (record instanceof TaskAttachment) {

			// Only positive ids are copied; data is dropped so the stored attachment keeps no
			// bytes.
			if (response.getRecordRef().getId() > 0) {
				record.setId(response.getRecordRef().getId());
			}

			((TaskAttachment) record).setData(null);

			dao.saveRecord(record);

		} else if (record instanceof Task) {
			// Tasks get only their id field updated, located through a reference built from the
			// record.
			RecordField field = new RecordField(RecordFieldType.FIELD, "id", response.getRecordRef().getId());
			RecordRef recordRef = RecordsUtils.createRecordRef(record);
			dao.updateFieldValue(recordRef, field);
		} else {
			RecordRef recordRef = RecordsUtils.createRecordRef(record);
			// Other kinds reload the local copy and save it with a positive new id; a missing
			// local copy is left alone.
			Record recordFromDao = dao.get(recordRef);

			if (recordFromDao != null) {
				if (response.getRecordRef().getId() > 0) {
					recordFromDao.setId(response.getRecordRef().getId());
					dao.saveRecord(recordFromDao);
				}
			}

		}

		if (record instanceof Resource) {
			// The reloaded local row is sent as the "resource" extra of an edit intent; this
			// return skips the client and node linking below.
			Record rowRecord = dao.get(RecordsUtils.createRecordRef(record));
			Intent intent = new Intent();
			intent.setAction("cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");
			intent.addCategory("cc.diffusion.progression.android.EDIT");
			intent.putExtra("resource", rowRecord);
			return new Intent[] { intent };
		}

		if (record instanceof Client || record instanceof Node) {

			Task task = (Task) dao.get(parentRecordRef);

			if (task != null) {
				// Writes the new id into client_id when the task's client reference has a blank
				// uid or matches this record; node_id follows the same rule.
				if (record instanceof Client && task.getClientRef() != null
						&& (GenericValidator.isBlankOrNull(task.getClientRef().getUID())
						|| task.getClientRef().getUID().equals(record.getUID()))) {
					RecordField field = new RecordField(RecordFieldType.FIELD, "client_id", response.getRecordRef()
							.getId());

					dao.updateFieldValue(parentRecordRef, field);
				} else if (record instanceof Node && task.getNodeRef() != null
						&& (GenericValidator.isBlankOrNull(task.getNodeRef().getUID())
						|| task.getNodeRef().getUID().equals(record.getUID()))) {
					RecordField field = new RecordField(RecordFieldType.FIELD, "node_id", response.getRecordRef()
							.getId());

					dao.updateFieldValue(parentRecordRef, field);
				} else {
					// Otherwise the task property holding the response uid is found; for a nested
					// name like x.uid the id is written to x.id.
					String property = RecordsUtils.getPropertyNameFromValue(task, response.getRecordRef().getUID());

					if (!GenericValidator.isBlankOrNull(property) && property.contains(".")) {
						property = property.substring(0, property.indexOf("."));

						RecordField field = new RecordField(RecordFieldType.PROPERTY, property + ".id", String
								.valueOf(response.getRecordRef().getId()));

						dao.updateFieldValue(parentRecordRef, field);
					}
				}
			}

		}

		// Null when no intent applies.
		return null;
	}
}

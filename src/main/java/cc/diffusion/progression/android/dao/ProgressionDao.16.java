package cc.diffusion.progression.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProgressionDao {

    private SQLiteDatabase db;

    private Node transformCursorToNode(Cursor cursor) {
        final Node node = new Node();

        final long internalId = cursor.getLong(cursor.getColumnIndex("_id"));

        node.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        node.setId(cursor.getLong(cursor.getColumnIndex("node_id")));
        node.setLabel(cursor.getString(cursor.getColumnIndex("label")));

        // Type ref
        node.setTypeRef(RecordsUtils.createRecordRef(RecordType.NODE_TYPE,
                cursor.getLong(cursor.getColumnIndex("node_type_id")), null));

        // Client ref
        RecordRef clientRef = null;
        if (!cursor.isNull(cursor.getColumnIndex("client_id"))) {
            clientRef = new RecordRef();
            clientRef.setType(RecordType.CLIENT);
            clientRef.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("client_uid"))) {
            if (clientRef == null) {
                clientRef = new RecordRef();
            }
            clientRef.setUID(cursor.getString(cursor.getColumnIndex("client_uid")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("client_label"))) {
            if (clientRef == null) {
                clientRef = new RecordRef();
            }
            clientRef.setLabel(cursor.getString(cursor.getColumnIndex("client_label")));
        }

        node.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1);

        if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
            node.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
        }

        node.setClientRef(clientRef);

        // Address
        node.setAddress(new Address());
        node.getAddress().setAddress(cursor.getString(cursor.getColumnIndex("address")));
        node.getAddress().setApp(cursor.getString(cursor.getColumnIndex("app")));
        node.getAddress().setCity(cursor.getString(cursor.getColumnIndex("city")));
        node.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
        node.getAddress().setCountry(cursor.getString(cursor.getColumnIndex("country")));
        node.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
        node.getAddress().setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        node.getAddress().setFax(cursor.getString(cursor.getColumnIndex("fax")));
        node.getAddress().setEmail(cursor.getString(cursor.getColumnIndex("email")));

        if (!cursor.isNull(cursor.getColumnIndex("latitude")) && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
            final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

            node.getAddress().setPosition(new Position(latitude, longitude));
        }

        // Primary contact ref
        if (!cursor.isNull(cursor.getColumnIndex("primary_contact_id"))) {
            node.setPrimaryContactRef(new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id"))));

            if (!cursor.isNull(cursor.getColumnIndex("primary_contact_label"))) {
                node.getPrimaryContactRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_contact_label")));
            }
        }

        // Properties
        node.setProperties(new ArrayOfProperty());
        String query = RecordType.NODE + "_PROPERTIES";
        Cursor cursorProperties = db.query(query, null, "internal_node_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
        while (cursorProperties.moveToNext()) {
            final Property property = new Property();

            property.setName(cursorProperties.getString(cursorProperties.getColumnIndex("name")));
            property.setValue(cursorProperties.getString(cursorProperties.getColumnIndex("value")));

            node.getProperties().getProperty().add(property);
        }
        cursorProperties.close();

        // Metas
        Cursor cursorMetas = db.query(RecordType.NODE.toString() + "_METAS", null, "internal_node_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
        while (cursorMetas.moveToNext()) {
            final Property meta = new Property();
            meta.setName(cursorMetas.getString(cursorMetas.getColumnIndex("name")));
            meta.setValue(cursorMetas.getString(cursorMetas.getColumnIndex("value")));

            if (node.getMetas() == null) {
                node.setMetas(new ArrayOfProperty());
            }

            node.getMetas().getProperty().add(meta);
        }
        cursorMetas.close();

        return node;
    }

    private Task transformCursorToTask(Cursor cursor) {
        return transformCursorToTask(cursor, true);
    }

    private Task transformCursorToTask(Cursor cursor, boolean fetchDetails) {
        if (cursor.moveToNext()) {
            final Task task = new Task();

            final long internalId = cursor.getLong(cursor.getColumnIndex("_id"));

            task.setId(cursor.getLong(cursor.getColumnIndex("task_id")));
            task.setCode(cursor.getString(cursor.getColumnIndex("code")));
            task.setSummary(cursor.getString(cursor.getColumnIndex("summary")));
            task.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            task.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            task.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1);

            long openedTime = cursor.getLong(cursor.getColumnIndex("opened"));
            if (openedTime > 0) {
                task.setOpened(new Date(openedTime));
            }
            task.setLang(cursor.getString(cursor.getColumnIndex("lang")));

            // Priority ref
            task.setPriorityRef(RecordsUtils.createRecordRef(RecordType.TASK_PRIORITY,
                    cursor.getLong(cursor.getColumnIndex("priority_id")), null));
            if (!cursor.isNull(cursor.getColumnIndex("priority_label"))) {
                task.getPriorityRef().setLabel(cursor.getString(cursor.getColumnIndex("priority_label")));
            }

            // Type ref
            task.setTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_TYPE,
                    cursor.getLong(cursor.getColumnIndex("task_type_id")), null));
            task.getTypeRef().setLabel(cursor.getString(cursor.getColumnIndex("task_type_label")));

            task.setHumanResourceRef(RecordsUtils.createRecordRef(RecordType.HUMAN_RESOURCE,
                    cursor.getLong(cursor.getColumnIndex("hr_id")), null));

            if (!cursor.isNull(cursor.getColumnIndex("hr_label"))) {
                task.getHumanResourceRef().setLabel(cursor.getString(cursor.getColumnIndex("hr_label")));
            }

            if (!cursor.isNull(cursor.getColumnIndex("idx"))) {
                task.setIndex((int) cursor.getLong(cursor.getColumnIndex("idx")));
            }

            if (!cursor.isNull(cursor.getColumnIndex("primary_tag_id"))) {
                task.setPrimaryTagRef(RecordsUtils.createRecordRef(RecordType.TAG,
                        cursor.getLong(cursor.getColumnIndex("primary_tag_id")), null));

                if (!cursor.isNull(cursor.getColumnIndex("primary_tag_label"))) {
                    task.getPrimaryTagRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_tag_label")));
                }
            }

            // Client ref and address
            if (!cursor.isNull(cursor.getColumnIndex("client_id")) || !cursor.isNull(cursor.getColumnIndex("client_uid"))) {
                final RecordRef clientRef = new RecordRef();
                clientRef.setType(RecordType.CLIENT);

                if (!cursor.isNull(cursor.getColumnIndex("client_uid"))) {
                    clientRef.setUID(cursor.getString(cursor.getColumnIndex("client_uid")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("client_id"))) {
                    clientRef.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("client"))) {
                    clientRef.setLabel(cursor.getString(cursor.getColumnIndex("client")));
                }

                task.setClientRef(clientRef);

                task.setClientAddress(new Address());
                task.getClientAddress().setAddress(cursor.getString(cursor.getColumnIndex("client_address")));
                task.getClientAddress().setApp(cursor.getString(cursor.getColumnIndex("client_app")));
                task.getClientAddress().setCity(cursor.getString(cursor.getColumnIndex("client_city")));
                task.getClientAddress().setProvince(cursor.getString(cursor.getColumnIndex("client_province")));
                task.getClientAddress().setCountry(cursor.getString(cursor.getColumnIndex("client_country")));
                task.getClientAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("client_postal_code")));
                task.getClientAddress().setPhone(cursor.getString(cursor.getColumnIndex("client_phone")));
                task.getClientAddress().setFax(cursor.getString(cursor.getColumnIndex("client_fax")));
                task.getClientAddress().setEmail(cursor.getString(cursor.getColumnIndex("client_email")));

                if (!cursor.isNull(cursor.getColumnIndex("client_latitude"))) {
                    task.getClientAddress().setPosition(new Position());
                    task.getClientAddress().getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex("client_latitude")));
                    task.getClientAddress().getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex("client_longitude")));
                }
            }

            if (!cursor.isNull(cursor.getColumnIndex("node_id")) || !cursor.isNull(cursor.getColumnIndex("node_uid"))) {
                final RecordRef nodeRef = new RecordRef();
                nodeRef.setType(RecordType.NODE);

                if (!cursor.isNull(cursor.getColumnIndex("node_uid"))) {
                    nodeRef.setUID(cursor.getString(cursor.getColumnIndex("node_uid")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("node_id"))) {
                    nodeRef.setId(cursor.getLong(cursor.getColumnIndex("node_id")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("node"))) {
                    nodeRef.setLabel(cursor.getString(cursor.getColumnIndex("node")));
                }

                task.setNodeRef(nodeRef);

                task.setNodeAddress(new Address());
                task.getNodeAddress().setAddress(cursor.getString(cursor.getColumnIndex("node_address")));
                task.getNodeAddress().setApp(cursor.getString(cursor.getColumnIndex("node_app")));
                task.getNodeAddress().setCity(cursor.getString(cursor.getColumnIndex("node_city")));
                task.getNodeAddress().setProvince(cursor.getString(cursor.getColumnIndex("node_province")));
                task.getNodeAddress().setCountry(cursor.getString(cursor.getColumnIndex("node_country")));
                task.getNodeAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("node_postal_code")));
                task.getNodeAddress().setPhone(cursor.getString(cursor.getColumnIndex("node_phone")));
                task.getNodeAddress().setFax(cursor.getString(cursor.getColumnIndex("node_fax")));
                task.getNodeAddress().setEmail(cursor.getString(cursor.getColumnIndex("node_email")));

                if (!cursor.isNull(cursor.getColumnIndex("node_latitude"))) {
                    task.getNodeAddress().setPosition(new Position());
                    task.getNodeAddress().getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex("node_latitude")));
                    task.getNodeAddress().getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex("node_longitude")));
                }
            }

            if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
                task.setTaxConfigRef(RecordsUtils.createRecordRef(RecordType.TAX_CONFIG,
                        cursor.getLong(cursor.getColumnIndex("tax_config_id")), null));
                task.getTaxConfigRef().setLabel(cursor.getString(cursor.getColumnIndex("tax_config_label")));
            }

            if (!cursor.isNull(cursor.getColumnIndex("product_price_list_id"))) {
                task.setProductPriceListRef(RecordsUtils.createRecordRef(RecordType.PRODUCT_PRICE_LIST,
                        cursor.getLong(cursor.getColumnIndex("product_price_list_id")), null));
                task.getProductPriceListRef().setLabel(cursor.getString(cursor.getColumnIndex("product_price_list_label")));
            }

            // Signature ref
            if (!cursor.isNull(cursor.getColumnIndex("signature_uid"))) {
                task.setSignatureRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, cursor.getString(cursor.getColumnIndex("signature_uid"))));
            }

            if (!cursor.isNull(cursor.getColumnIndex("signature_id"))) {
                if (task.getSignatureRef() == null) {
                    task.setSignatureRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, cursor.getLong(cursor.getColumnIndex("signature_id")), null));
                } else {
                    task.getSignatureRef().setId(cursor.getLong(cursor.getColumnIndex("signature_id")));
                }
            }

            if (!cursor.isNull(cursor.getColumnIndex("signature_hr_uid"))) {
                task.setSignatureHRRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, cursor.getString(cursor.getColumnIndex("signature_hr_uid"))));
            }

            if (!cursor.isNull(cursor.getColumnIndex("signature_other_uid"))) {
                task.setSignatureOtherRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, cursor.getString(cursor.getColumnIndex("signature_other_uid"))));
            }

            task.setSignatureText(cursor.getString(cursor.getColumnIndex("signature_text")));
            task.setSignatureOtherText(cursor.getString(cursor.getColumnIndex("signature_other_text")));

            if (!cursor.isNull(cursor.getColumnIndex("rv"))) {
                task.setRv(new Date(cursor.getLong(cursor.getColumnIndex("rv"))));
            }

            task.setCurrentState(new TaskState());
            task.getCurrentState().setId(cursor.getLong(cursor.getColumnIndex("current_state_id")));

            final long currentStepId = cursor.getLong(cursor.getColumnIndex("current_state_step_id"));

            // If the workflow step is known locally, the ref and its status label are taken from it
            WorkflowStep workflowStep = getWorkflowStep(currentStepId);

            if (workflowStep != null) {
                task.getCurrentState().setWorkflowStepRef(RecordsUtils.createRecordRef(workflowStep));
                task.getCurrentState().getWorkflowStepRef().setLabel(workflowStep.getStatusLabel());
            } else {
                // If not, we fill the step's ref according to the step's ID we have.
                task.getCurrentState().setWorkflowStepRef(RecordsUtils.createRecordRef(RecordType.WORKFLOW_STEP,
                        currentStepId, null));
            }

            task.getCurrentState().setDatetime(new Date(cursor.getLong(cursor.getColumnIndex("current_state_timestamp"))));

            task.setUID(cursor.getString(cursor.getColumnIndex("uid")));

            // Task properties
            task.setProperties(new ArrayOfProperty());
            String query = RecordType.TASK.toString() + "_PROPERTIES";
            Cursor cursorProperties = db.query(query, null, "internal_task_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
            while (cursorProperties.moveToNext()) {
                final Property property = new Property();

                property.setName(cursorProperties.getString(cursorProperties.getColumnIndex("name")));
                property.setValue(cursorProperties.getString(cursorProperties.getColumnIndex("value")));

                task.getProperties().getProperty().add(property);
            }
            cursorProperties.close();

            // Task metas
            if (fetchDetails) {
                task.setMetas(new ArrayOfProperty());
                Cursor cursorMetas = db.query(RecordType.TASK.toString() + "_METAS", null, "internal_task_id=?", new String[]{String.valueOf(internalId)}, null, null, null);
                while (cursorMetas.moveToNext()) {
                    final Property meta = new Property();
                    meta.setName(cursorMetas.getString(cursorMetas.getColumnIndex("name")));
                    meta.setValue(cursorMetas.getString(cursorMetas.getColumnIndex("value")));

                    task.getMetas().getProperty().add(meta);
                }
                cursorMetas.close();
            }

            if (fetchDetails) {
                final List<TaskAttachment> taskAttachments = getTaskAttachments(task.getUID());
                if (taskAttachments != null) {
                    for (TaskAttachment taskAttachment : taskAttachments) {
                        if (task.getAttachmentRefs() == null) {
                            task.setAttachmentRefs(new ArrayOfRecordRef());
                        }

                        RecordRef recordRef = RecordsUtils.createRecordRef(taskAttachment);
                        task.getAttachmentRefs().getRecordRef().add(recordRef);
                    }
                }

                final List<TaskComment> taskComments = getTaskComments(task.getUID());
                if (taskComments != null) {
                    for (TaskComment taskComment : taskComments) {
                        if (task.getTaskCommentRefs() == null) {
                            task.setTaskCommentRefs(new ArrayOfRecordRef());
                        }

                        RecordRef recordRef = RecordsUtils.createRecordRef(taskComment);
                        task.getTaskCommentRefs().getRecordRef().add(recordRef);
                    }
                }

                // Assigned To
                final ArrayOfRecordRef taskResourcesRefs = new ArrayOfRecordRef(new ArrayList<RecordRef>(getTaskResourcesRefs(internalId).values()));
                if (!taskResourcesRefs.getRecordRef().isEmpty()) {
                    task.setResourceRefs(taskResourcesRefs);
                }

                final List<TimeEntry> timeEntries = getTimeEntriesForTask(task.getUID());
                if (timeEntries != null && !timeEntries.isEmpty()) {
                    task.setTimeEntries(new ArrayOfRecord());

                    task.getTimeEntries().setRecord(timeEntries);
                }
            }
            if (fetchDetails) {
                Cursor cursorHelpers = db.query(ProgressionDbHelper.TASK_HELPERS, null, "task_uid=?",
                        new String[]{task.getUID()}, null, null, null);
                while (cursorHelpers.moveToNext()) {
                    if (task.getHelpersRefs() == null) {
                        task.setHelpersRefs(new ArrayOfRecordRef(cursorHelpers.getCount()));
                    }

                    task.getHelpersRefs().getRecordRef().add(new RecordRef(RecordType.HUMAN_RESOURCE,
                            null,
                            cursorHelpers.getLong(cursorHelpers.getColumnIndex("hr_id")),
                            cursorHelpers.getString(cursorHelpers.getColumnIndex("hr_label"))));
                }
                cursorHelpers.close();
            }

            return task;
        }

        cursor.close();

        return null;
    }

    private WorkflowStep transformCursorToWorkflowStep(Cursor cursor) {
        WorkflowStep workflowStep = null;

        if (cursor.moveToNext()) {
            workflowStep = new WorkflowStep();
            workflowStep.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            workflowStep.setActionLabel(cursor.getString(cursor.getColumnIndex("action_label")));
            workflowStep.setStatusLabel(cursor.getString(cursor.getColumnIndex("status_label")));
            workflowStep.setHiddingStepPropertyName(cursor.getString(cursor.getColumnIndex("hidding_step_property_name")));
            workflowStep.setLogicId(cursor.getInt(cursor.getColumnIndex("logic_id")));
            workflowStep.setColor(cursor.getString(cursor.getColumnIndex("color")));
            workflowStep.setSynchronous(cursor.getInt(cursor.getColumnIndex("synchronous")) == 1);
            workflowStep.setAutoProgressOnScan(cursor.getInt(cursor.getColumnIndex("auto_progress_on_scan")) == 1);
        }

        if (workflowStep != null) {
            // We fill the workflow transitions, keeping only those the user can make
            workflowStep.setTransitions(new ArrayOfRecord());
            Cursor c = db.rawQuery("select wt.* from " + ProgressionDbHelper.WORKFLOW_TRANSITION + " wt left join " + ProgressionDbHelper.WORKFLOW_STEP + " ws on ws._id = wt.to_step_id " +
                    "where wt.from_step_id = ? and wt.user_can_transition = 1 " +
                    "order by logic_id;", new String[]{String.valueOf(workflowStep.getId())});
            while (c.moveToNext()) {
                final WorkflowTransition workflowTransition = transformCursorToWorkflowTransition(c);

                workflowStep.getTransitions().getRecord().add(workflowTransition);
            }
            c.close();
        }

        return workflowStep;
    }

    private WorkflowTransition transformCursorToWorkflowTransition(Cursor cursor) {
        final WorkflowTransition workflowTransition = new WorkflowTransition();
        workflowTransition.setId(cursor.getLong(cursor.getColumnIndex("_id")));

        // From
        workflowTransition.setFromStepRef(new RecordRef());
        workflowTransition.getFromStepRef().setType(RecordType.WORKFLOW_STEP);
        workflowTransition.getFromStepRef().setId(cursor.getLong(cursor.getColumnIndex("from_step_id")));

        // To
        workflowTransition.setToStepRef(new RecordRef());
        workflowTransition.getToStepRef().setType(RecordType.WORKFLOW_STEP);
        workflowTransition.getToStepRef().setId(cursor.getLong(cursor.getColumnIndex("to_step_id")));

        workflowTransition.setUserCanTransition(cursor.getInt(cursor.getColumnIndex("user_can_transition")) == 1);

        return workflowTransition;
    }

}

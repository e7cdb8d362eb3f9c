package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOption;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Task;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.validator.GenericValidator;

public class ProgressionDao {

    private SQLiteDatabase db;

    private long getInternalTaskItemListIdFromItem(long id) {
        long internal_task_item_list_id = 0;
        Cursor c = db.query(RecordType.TASK.toString() + "_ITEMS", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.getCount() > 0) {
            c.moveToNext();
            internal_task_item_list_id = c.getLong(c.getColumnIndex("internal_task_item_list_id"));
        }
        c.close();
        return internal_task_item_list_id;
    }

    private void savePropertyOptionsList(PropertyOptionsList pol) {
        ContentValues v = new ContentValues();
        for (String option : pol.getOptions().getValue()) {
            v.put("property_options_list_id", pol.getId());
            v.put("option", option);
            db.insert(ProgressionDbHelper.PROP_OPTIONS, null, v);
        }
    }

    private void saveLocalizablePropertyOptionsList(LocalizablePropertyOptionsList pol) {
        ContentValues v = new ContentValues();
        for (LocalizablePropertyOption option : (List<LocalizablePropertyOption>) (List) pol.getOptions().getRecord()) {
            String value = option.getValue();
            String label = option.getLabel();

            v.put("localizable_property_options_list_id", pol.getId());
            v.put("value", value);
            v.put("label", label);
            db.insert(ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS, null, v);
        }
    }

    public long saveResource(Resource resource) {
        synchronized (this) {
            long internalId = this.getInternalId(resource);
            boolean update = internalId > 0;
            ContentValues v = new ContentValues();
            v.put("uid", resource.getUID());
            if (resource.getId() != null && resource.getId() > 0)
                v.put("resource_id", resource.getId());
            v.put("label", resource.getLabel());
            v.put("label_search", Utils.replaceAccents(resource.getLabel()));
            v.put("resource_type_id", resource.getTypeRef().getId());
            if (resource.getRemoved() != null)
                v.put("removed", resource.getRemoved().getTime());
            else
                v.putNull("removed");
            if (resource.getClientRef() != null) {
                v.put("client_label", resource.getClientRef().getLabel());
                v.put("client_id", resource.getClientRef().getId());
            } else {
                v.putNull("client_label");
                v.putNull("client_id");
            }
            if (resource.getNodeRef() != null) {
                v.put("node_label", resource.getNodeRef().getLabel());
                v.put("node_id", resource.getNodeRef().getId());
            } else {
                v.putNull("node_label");
                v.putNull("node_id");
            }
            if (resource.getHumanResourceRef() != null) {
                v.put("hr_label", resource.getHumanResourceRef().getLabel());
                v.put("hr_id", resource.getHumanResourceRef().getId());
            } else {
                v.putNull("hr_label");
                v.putNull("hr_id");
            }

            if (update) {
                db.update(RecordType.RESOURCE.toString(), v, "_id=?", new String[]{String.valueOf(internalId)});
            } else {
                internalId = db.insert(RecordType.RESOURCE.toString(), null, v);
            }

            if (update) {
                db.delete(RecordType.RESOURCE.toString() + "_PROPERTIES", "internal_resource_id=?", new String[]{String.valueOf(internalId)});
            }

            for (Property property : resource.getProperties().getProperty()) {
                if (property != null
                        && !GenericValidator.isBlankOrNull(property.getName())
                        && property.getValue() != null
                        && !GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
                    ContentValues vp = new ContentValues(3);
                    vp.put("internal_resource_id", internalId);
                    vp.put("name", property.getName());
                    vp.put("value", property.getValue().toString());
                    vp.put("value_search", Utils.replaceAccents(property.getValue().toString()));
                    db.insert(RecordType.RESOURCE.toString() + "_PROPERTIES", null, vp);
                }
            }
            return internalId;
        }
    }

    public long saveClient(Client client) {
        synchronized (this) {
            long internalId = this.getInternalId(client);
            boolean update = internalId > 0;
            ContentValues v = new ContentValues();
            v.put("uid", client.getUID());
            if (client.getId() != null && client.getId() > 0)
                v.put("client_id", client.getId());
            v.put("label", client.getLabel());
            v.put("label_search", Utils.replaceAccents(client.getLabel()));
            if (client.getTaxConfigRef() != null) {
                v.put("tax_config_id", client.getTaxConfigRef().getId());
            } else {
                v.putNull("tax_config_id");
            }
            if (client.getProductPriceListRef() != null) {
                v.put("product_price_list_id", client.getProductPriceListRef().getId());
            } else {
                v.putNull("product_price_list_id");
            }
            if (client.getRemoved() != null) {
                v.put("removed", client.getRemoved().getTime());
            } else {
                v.putNull("removed");
            }
            if (!GenericValidator.isBlankOrNull(client.getLang())) {
                v.put("lang", client.getLang());
            } else {
                v.putNull("lang");
            }
            if (client.getRebate() == null) {
                v.putNull("rebate");
            } else {
                v.put("rebate", client.getRebate());
            }
            v.put("client_type_id", client.getTypeRef().getId());
            if (client.getAddress() != null) {
                v.put("address", client.getAddress().getAddress());
                v.put("address_search", Utils.replaceAccents(client.getAddress().getAddress()));
                v.put("app", client.getAddress().getApp());
                v.put("city", client.getAddress().getCity());
                v.put("city_search", Utils.replaceAccents(client.getAddress().getCity()));
                v.put("province", client.getAddress().getProvince());
                v.put("province_search", Utils.replaceAccents(client.getAddress().getProvince()));
                v.put("postal_code", client.getAddress().getPostalCode());
                v.put("postal_code_search", Utils.replaceAccents(client.getAddress().getPostalCode()));
                v.put("country", client.getAddress().getCountry());
                v.put("country_search", Utils.replaceAccents(client.getAddress().getCountry()));
                v.put("phone", client.getAddress().getPhone());
                v.put("phone_search", Utils.replaceAccents(client.getAddress().getPhone()));
                v.put("fax", client.getAddress().getFax());
                v.put("fax_search", Utils.replaceAccents(client.getAddress().getFax()));
                v.put("email", client.getAddress().getEmail());
                v.put("email_search", Utils.replaceAccents(client.getAddress().getEmail()));
                if (client.getAddress().getPosition() != null) {
                    v.put("latitude", client.getAddress().getPosition().getLatitude());
                    v.put("longitude", client.getAddress().getPosition().getLongitude());
                } else {
                    v.putNull("latitude");
                    v.putNull("longitude");
                }
            } else {
                String[] addressFields = new String[] { "address", "app", "city", "province", "postal_code", "country", "latitude", "longitude", "phone", "fax", "email" };
                for (String cn : addressFields)
                    v.putNull(cn);
                for (String cn : EntitySearchActivity.LOCAL_ADDRESS_FIELDS)
                    v.putNull(cn);
            }
            if (client.getPrimaryContactRef() != null) {
                v.put("primary_contact_id", client.getPrimaryContactRef().getId());
                v.put("primary_contact_label", client.getPrimaryContactRef().getLabel());
            } else {
                v.putNull("primary_contact_id");
                v.putNull("primary_contact_label");
            }
            v.put("override_mandatory_signature", client.isOverrideMandatorySignature());

            if (update) {
                db.update(RecordType.CLIENT.toString(), v, "_id=?", new String[]{String.valueOf(internalId)});
            } else {
                internalId = db.insert(RecordType.CLIENT.toString(), null, v);
            }

            if (update) {
                db.delete(RecordType.CLIENT.toString() + "_PROPERTIES", "internal_client_id=?", new String[]{String.valueOf(internalId)});
            }
            if (client.getProperties() != null)
                for (Property property : client.getProperties().getProperty()) {
                    if (property != null
                            && !GenericValidator.isBlankOrNull(property.getName())
                            && property.getValue() != null
                            && !GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
                        ContentValues vp = new ContentValues(3);
                        vp.put("internal_client_id", internalId);
                        vp.put("name", property.getName());
                        vp.put("value", property.getValue().toString());
                        vp.put("value_search", Utils.replaceAccents(property.getValue().toString()));
                        db.insert(RecordType.CLIENT.toString() + "_PROPERTIES", null, vp);
                    }
                }
            if (update) {
                db.delete(RecordType.CLIENT.toString() + "_METAS", "internal_client_id=?", new String[]{String.valueOf(internalId)});
            }
            if (client.getMetas() != null)
                for (Property metas : client.getMetas().getProperty()) {
                    if (metas != null
                            && !GenericValidator.isBlankOrNull(metas.getName())
                            && metas.getValue() != null
                            && !GenericValidator.isBlankOrNull(String.valueOf(metas.getValue()))) {
                        ContentValues vp = new ContentValues(3);
                        vp.put("internal_client_id", internalId);
                        vp.put("name", metas.getName());
                        vp.put("value", metas.getValue().toString());
                        db.insert(RecordType.CLIENT.toString() + "_METAS", null, vp);
                    }
                }
            return internalId;
        }
    }

    public long saveNode(Node node) {
        synchronized (this) {
            long internalId = this.getInternalId(node);
            boolean update = internalId > 0;
            ContentValues v = new ContentValues();
            v.put("uid", node.getUID());
            if (node.getId() != null && node.getId() > 0)
                v.put("node_id", node.getId());
            if (node.getClientRef() != null) {
                v.put("client_id", node.getClientRef().getId());
                if (!GenericValidator.isBlankOrNull(node.getClientRef().getUID())) {
                    v.put("client_uid", node.getClientRef().getUID());
                } else {
                    v.putNull("client_uid");
                }
                if (!GenericValidator.isBlankOrNull(node.getClientRef().getLabel())) {
                    v.put("client_label", node.getClientRef().getLabel());
                } else {
                    v.putNull("client_label");
                }
            } else {
                v.putNull("client_id");
                v.putNull("client_uid");
                v.putNull("client_label");
            }
            v.put("label", node.getLabel());
            v.put("label_search", Utils.replaceAccents(node.getLabel()));
            if (node.getRemoved() != null) {
                v.put("removed", node.getRemoved().getTime());
            } else {
                v.putNull("removed");
            }
            v.put("node_type_id", node.getTypeRef().getId());
            if (node.getAddress() != null) {
                v.put("address", node.getAddress().getAddress());
                v.put("address_search", Utils.replaceAccents(node.getAddress().getAddress()));
                v.put("app", node.getAddress().getApp());
                v.put("city", node.getAddress().getCity());
                v.put("city_search", Utils.replaceAccents(node.getAddress().getCity()));
                v.put("province", node.getAddress().getProvince());
                v.put("province_search", Utils.replaceAccents(node.getAddress().getProvince()));
                v.put("postal_code", node.getAddress().getPostalCode());
                v.put("postal_code_search", Utils.replaceAccents(node.getAddress().getPostalCode()));
                v.put("country", node.getAddress().getCountry());
                v.put("country_search", Utils.replaceAccents(node.getAddress().getCountry()));
                v.put("phone", node.getAddress().getPhone());
                v.put("phone_search", Utils.replaceAccents(node.getAddress().getPhone()));
                v.put("fax", node.getAddress().getFax());
                v.put("fax_search", Utils.replaceAccents(node.getAddress().getFax()));
                v.put("email", node.getAddress().getEmail());
                v.put("email_search", Utils.replaceAccents(node.getAddress().getEmail()));
                if (node.getAddress().getPosition() != null) {
                    v.put("latitude", node.getAddress().getPosition().getLatitude());
                    v.put("longitude", node.getAddress().getPosition().getLongitude());
                } else {
                    v.putNull("latitude");
                    v.putNull("longitude");
                }
            } else {
                String[] addressFields = new String[] { "address", "app", "city", "province", "postal_code", "country", "latitude", "longitude", "phone", "fax", "email" };
                for (String cn : addressFields)
                    v.putNull(cn);
                for (String cn : EntitySearchActivity.LOCAL_ADDRESS_FIELDS)
                    v.putNull(cn);
            }
            if (node.getPrimaryContactRef() != null) {
                v.put("primary_contact_id", node.getPrimaryContactRef().getId());
                v.put("primary_contact_label", node.getPrimaryContactRef().getLabel());
            } else {
                v.putNull("primary_contact_id");
                v.putNull("primary_contact_label");
            }
            v.put("override_mandatory_signature", node.isOverrideMandatorySignature());

            if (update) {
                db.update(RecordType.NODE.toString(), v, "_id=?", new String[]{String.valueOf(internalId)});
            } else {
                internalId = db.insert(RecordType.NODE.toString(), null, v);
            }

            if (update) {
                db.delete(RecordType.NODE.toString() + "_PROPERTIES", "internal_node_id=?", new String[]{String.valueOf(internalId)});
            }
            if (node.getProperties() != null)
                for (Property property : node.getProperties().getProperty()) {
                    if (property != null
                            && !GenericValidator.isBlankOrNull(property.getName())
                            && property.getValue() != null
                            && !GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
                        ContentValues vp = new ContentValues(3);
                        vp.put("internal_node_id", internalId);
                        vp.put("name", property.getName());
                        vp.put("value", property.getValue().toString());
                        db.insert(RecordType.NODE.toString() + "_PROPERTIES", null, vp);
                    }
                }
            if (update) {
                db.delete(RecordType.NODE.toString() + "_METAS", "internal_node_id=?", new String[]{String.valueOf(internalId)});
            }
            if (node.getMetas() != null)
                for (Property metas : node.getMetas().getProperty()) {
                    if (metas != null
                            && !GenericValidator.isBlankOrNull(metas.getName())
                            && metas.getValue() != null
                            && !GenericValidator.isBlankOrNull(String.valueOf(metas.getValue()))) {
                        ContentValues vp = new ContentValues(3);
                        vp.put("internal_node_id", internalId);
                        vp.put("name", metas.getName());
                        vp.put("value", metas.getValue().toString());
                        db.insert(RecordType.NODE.toString() + "_METAS", null, vp);
                    }
                }
            return internalId;
        }
    }

    public void saveContact(Contact contact) {
        synchronized (this) {
            ContentValues cv = new ContentValues(16);
            cv.put("id", contact.getId());
            cv.put("uid", contact.getUID());
            cv.put("label", contact.getLabel());
            if (contact.getAddress() != null) {
                cv.put("address", contact.getAddress().getAddress());
                cv.put("app", contact.getAddress().getApp());
                cv.put("city", contact.getAddress().getCity());
                cv.put("province", contact.getAddress().getProvince());
                cv.put("country", contact.getAddress().getCountry());
                cv.put("postal_code", contact.getAddress().getPostalCode());
                cv.put("phone", contact.getAddress().getPhone());
                cv.put("email", contact.getAddress().getEmail());
                cv.put("fax", contact.getAddress().getFax());
                if (contact.getAddress().getPosition() != null) {
                    cv.put("latitude", contact.getAddress().getPosition().getLatitude());
                    cv.put("longitude", contact.getAddress().getPosition().getLongitude());
                } else {
                    cv.putNull("longitude");
                    cv.putNull("latitude");
                }
            } else {
                String[] addressFields = new String[] { "address", "app", "city", "province", "country", "postal_code", "latitude", "longitude", "phone", "fax", "email" };
                for (String cn : addressFields)
                    cv.putNull(cn);
            }
            if (contact.getRemoved() != null) {
                cv.put("removed", contact.getRemoved().getTime());
            } else {
                cv.putNull("removed");
            }
            cv.put("cell", contact.getCell());
            cv.put("function", contact.getContactFunction());
            // update by uid, insert when no row exists yet
            int nb = db.update(ProgressionDbHelper.CONTACT, cv, "uid = ?", new String[]{contact.getUID()});
            if (nb == 0)
                db.insert(ProgressionDbHelper.CONTACT, null, cv);
        }
    }

    public Contact getContact(long id) {
        synchronized (this) {
            Contact contact = null;
            Cursor cursor = db.query(ProgressionDbHelper.CONTACT, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToNext())
                contact = transformCursorToContact(cursor);
            cursor.close();

            return contact;
        }
    }

    public Contact getContact(String uid) {
        synchronized (this) {
            Contact contact = null;
            Cursor cursor = db.query(ProgressionDbHelper.CONTACT, null, "uid = ?", new String[]{uid}, null, null, null);
            if (cursor.moveToNext())
                contact = transformCursorToContact(cursor);
            cursor.close();

            return contact;
        }
    }

    // primary contacts referenced by clients or nodes but not stored locally
    public List<RecordRef> getMissingContacts() {
        synchronized (this) {
            List<RecordRef> missingContacts = new ArrayList<RecordRef>();
            Cursor cursor = db.rawQuery(
                    "SELECT DISTINCT primary_contact_id FROM CLIENT WHERE primary_contact_id IS NOT NULL and primary_contact_id not in (select id from contact) " +
                            "union " +
                            "SELECT DISTINCT primary_contact_id FROM NODE WHERE primary_contact_id IS NOT NULL and primary_contact_id not in (select id from contact)"
                    , null);
            while (cursor.moveToNext()) {
                RecordRef rr = new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id")));
                missingContacts.add(rr);
            }
            cursor.close();
            return missingContacts;
        }
    }

    public void saveTaskResources(long internalTaskId, List<Long> internalResourceIds) {
        synchronized (this) {
            db.delete("TASK_RESOURCES", "internal_task_id=?", new String[]{String.valueOf(internalTaskId)});
            for (Long id : internalResourceIds) {
                ContentValues q = new ContentValues();
                q.put("internal_resource_id", id);
                q.put("internal_task_id", internalTaskId);
                db.insert("TASK_RESOURCES", null, q);
            }
        }
    }

    public void updateTaskState(Task task) {
        synchronized (this) {
            ContentValues v = new ContentValues();
            v.put("current_state_id", task.getCurrentState().getId());
            v.put("current_state_step_id", task.getCurrentState().getWorkflowStepRef().getId());
            v.put("current_state_timestamp", task.getCurrentState().getDatetime().getTime());
            db.update(RecordType.TASK.toString(), v, "uid=?", new String[]{task.getUID()});
        }
    }

    public void updateFieldValue(RecordRef recordRef, RecordField field) {
        synchronized (this) {
            if (recordRef == null || field == null) return;
            switch (recordRef.getType()) {
                case TASK:
                    updateTaskField(recordRef, field);
                    break;
                case TASK_ITEM:
                    updateTaskItemField(recordRef, field);
                    break;
                case TIME_ENTRY:
                    updateTimeEntryField(recordRef, field);
                    break;
                case HUMAN_RESOURCE:
                    updateHumanResource(recordRef, field);
                    break;
                case HUMAN_RESOURCE_SIGNATURE:
                    updateHumanResourceSignature(recordRef, field);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }
}

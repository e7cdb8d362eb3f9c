/*
 * Updates a single field of a remote record. The constructor stores the field name, type, record
 * reference and value, turning a Date into its millisecond Long and setting isDate. The second
 * constructor unpacks a RecordField into the same form. execute restores the Date, fills missing
 * ids in resource references from the dao, and sends the name and value as a Property with the
 * credentials, returning null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordFieldRequest;
import cc.diffusion.progression.ws.mobile.resource.Resource;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Executes a remote update for a specified record field
 */
public class UpdateRecordFieldCommand extends BaseCommand implements Serializable {
    private static final long serialVersionUID = 4880465314286424343L;

    @SuppressWarnings("unused")
    private static final Logger log = Logger.getLogger(UpdateRecordFieldCommand.class);

    private String field;
    
    /**
     * True only when the constructor received a Date, unless setIsDate changes it; execute uses it
     * together with a Long value to rebuild the Date.
     */
    private boolean isDate;
    
    private RecordFieldType recordFieldType;

    private RecordRef recordRef;

    /**
     * Between construction and execute, a Date is held as a Long of milliseconds; for example, a
     * Date at 1000 ms is stored as 1000L.
     */
    private Object value;

    /**
     * @param newField The field name
     * @param newRecordFieldType The field type
     * @param newRecordRef The record reference
     * @param newValue The new value
     */
    public UpdateRecordFieldCommand(final String newField, final RecordFieldType newRecordFieldType, final RecordRef newRecordRef, final Object newValue) {
        this.field = newField;
        this.recordFieldType = newRecordFieldType;
        this.recordRef = newRecordRef;
        if ( newValue instanceof Date) {
            this.value = new Long(((Date)newValue).getTime());
            this.isDate = true;
        } else {
            this.value = newValue;
        }
            
    }
    

    public UpdateRecordFieldCommand(RecordRef recordRef, RecordField recordField) {
        this(recordField.getName(), recordField.getType(), recordRef, recordField.getValue());
    }


    public RecordRef getRecordRef() {
        return recordRef;
    }


    @Override
    public Intent[] execute(final ProgressionDao dao, final ProgressionPortType client, final Credentials c) throws Exception {
        UpdateRecordFieldRequest req = new UpdateRecordFieldRequest();
        req.setCredentials(c);
        req.setRecordFieldType(this.recordFieldType);
        req.setRecordRef(this.recordRef);
        req.setProperty(new Property());
        req.getProperty().setName(this.field);
        
        // This reassigns the field itself, so after execute getValue returns a Date, and a second
        // execute skips this step because the value is no longer a Long.
        if ( isDate && value instanceof Long) {
            this.value = new Date(((Long)value).longValue());
        }
        
        // Applies only when the field is named resourceRefs, ignoring case, and the value is an
        // ArrayOfRecordRef.
        if (value instanceof ArrayOfRecordRef && "resourceRefs".equalsIgnoreCase(field)) {
            for (RecordRef ref : ((ArrayOfRecordRef) value).getRecordRef()) {
                // An id of 0 marks a reference without a server id. The resource is loaded from
                // the dao and its id is copied into the reference, which changes the references
                // held inside value.
                if (ref.getId() == 0) {
                    Resource entityResource = (Resource) dao.get(ref);
                    ref.setId(entityResource.getId());
                }
            }
        }

        // The value is set after both conversions, so the server receives the Date and the
        // filled-in ids.
        req.getProperty().setValue(this.value);
        client.updateRecordField(req);
        return null;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }


    public boolean isDate() {
        return isDate;
    }


    public void setIsDate(boolean isDate) {
        this.isDate = isDate;
    }


    public RecordFieldType getRecordFieldType() {
        return recordFieldType;
    }


    public void setRecordFieldType(RecordFieldType recordFieldType) {
        this.recordFieldType = recordFieldType;
    }

    public void setRecordRef(RecordRef recordRef) {
        this.recordRef = recordRef;
    }

    public Object getValue() {
        return value;
    }


    /**
     * A value set here bypasses the constructor's Date-to-Long conversion, and isDate keeps its
     * previous setting.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    
}

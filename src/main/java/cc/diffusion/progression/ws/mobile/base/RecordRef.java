/*
 * Identifies a record by type, numeric id and optional uid, with an optional display label. It can
 * be built from a full Record or from its parts. equals and hashCode let refs serve as map keys,
 * and toString and toJson render the ref for logs and JSON output.
 */
package cc.diffusion.progression.ws.mobile.base;

import com.google.gson.JsonObject;

import java.io.Serializable;

import org.apache.commons.validator.GenericValidator;

/**
 * Reference to a record.
 */
public class RecordRef implements Serializable {

    private static final long serialVersionUID = 2879650034859217138L;
    protected RecordType type;
    protected long id;
    protected String uid;
    protected String label;

    public RecordRef() {
    }

    /**
     * A null record id becomes 0, the value the rest of the class treats as "no id".
     */
    public RecordRef(Record record) {
        this.type = record.getRecordType();
        Long recordId = record.getId();
        this.id = recordId == null ? 0 : recordId;
        this.uid = record.getUID();
    }

    public RecordRef(RecordType type, String uid, long id) {
        this.type = type;
        this.uid = uid;
        this.id = id;
    }

    public RecordRef(RecordType type, String uid, long id, String label) {
        this.type = type;
        this.uid = uid;
        this.id = id;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public RecordType getType() {
        return type;
    }

    public void setType(RecordType type) {
        this.type = type;
    }

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Types must match, both null or equal, before ids or uids are compared. A shared uid wins if
     * the ids agree or either id is 0: uid "x" with id 5 equals uid "x" with id 0, but not uid "x"
     * with id 6. Otherwise equal positive ids win even when the uids differ. Two refs with no uid
     * and id 0 are never equal.
     */
    @Override
    public boolean equals(Object obj) {

        // the two are not null objects and of the same class
        if (obj != null && obj instanceof RecordRef) {

            RecordRef ref = (RecordRef) obj;

            // type must be set on both or on neither

            if ((getType() != null && ref.getType() == null) || (getType() == null && ref.getType() != null)) {
                return false;
            }

            if (ref.getType() != null && getType() != null && !ref.getType().equals(getType())) {
                return false;
            }
            // uid optional, if set on both, cross-check it against id

            if (uid == null && ref.getUID() == null && id == 0 && ref.getId() == 0) {
                return false;
            }

            if (uid != null && ref.getUID() != null && uid.equals(ref.getUID())
                    && (id == 0 || ref.getId() == 0 || id == ref.getId())) {
                return true;
            }

            // Rely on the ID only if it's set
            if (id > 0 && id == ref.getId()) {
                return true;
            }

            // everything is a different value
            return false;
        }

        return false;
    }

    /**
     * Equal refs always share a type, so hashing on type alone keeps hashCode consistent with
     * equals. Refs of one type all fall in the same bucket.
     */
    @Override
    public int hashCode() {
        return type != null ? type.hashCode() : 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{id=").append(id);
        builder.append(", type=").append(type);
        // Blank or null uid and label are left out, while id and type are always printed.
        if (!GenericValidator.isBlankOrNull(uid)) {
            builder.append(", uid='").append(uid).append('\'');
        }
        if (!GenericValidator.isBlankOrNull(label)) {
            builder.append(", label='").append(label).append('\'');
        }
        builder.append('}');
        return builder.toString();
    }

    /**
     * Type is not written, so the JSON carries only id, uid and label.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", getId());
        json.addProperty("uid", getUID());
        json.addProperty("label", getLabel());
        return json;
    }
}

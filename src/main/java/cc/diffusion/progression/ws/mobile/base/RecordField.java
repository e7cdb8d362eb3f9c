/*
 * A serializable typed field of a record: a RecordFieldType, a name and a value of any type.
 */
package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;

public class RecordField implements Serializable {

    private static final long serialVersionUID = 3360826815207361538L;

    protected RecordFieldType type;

    protected String name;

    protected Object value;

    public RecordField() {
    }

    /**
     * Stores all three as given, with no check that the value fits the type.
     */
    public RecordField(RecordFieldType type, String name, Object value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public RecordFieldType getType() {
        return type;
    }

    public void setType(RecordFieldType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints all three parts, using "null" for unset ones.
        return "type=" + type + ", name=" + name + ", value=" + value;
    }
}

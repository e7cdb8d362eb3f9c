/*
 * A serializable name paired with a value of any type. Both may be null, and nothing checks the
 * value's type.
 */
package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;

public class Property implements Serializable {

    private static final long serialVersionUID = -5129388327040862457L;

    protected String name;

    protected Object value;

    public Property() {
    }

    public Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Uses the value's own toString, or "null" when the value is unset.
        return "name=" + name + ", value=" + value;
    }
}

/*
 * A serializable name/value pair for one configuration setting, optionally linked to the
 * CieConfigKey that describes it. Identity rests on the name alone, so a HashSet or HashMap keyed
 * by CieConfig keeps at most one entry per name.
 */
package cc.diffusion.progression.ws.mobile.auth;

import java.io.Serializable;

public class CieConfig implements Serializable {

    private static final long serialVersionUID = 7733168542405162913L;

    protected String name;
    protected String value;
    protected CieConfigKey cieConfigKey;

    public CieConfig() {
    }

    public CieConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public CieConfigKey getCieConfigKey() {
        return cieConfigKey;
    }

    public void setCieConfigKey(CieConfigKey value) {
        this.cieConfigKey = value;
    }

    /**
     * Two configs are the same when they have the same name.
     */
    @Override
    public boolean equals(Object o) {
        // The value and the key are ignored. A null name matches only another null name, and a
        // null or non-CieConfig argument gives false through instanceof.
        return o instanceof CieConfig && (name == null ? ((CieConfig) o).name == null : name.equals(((CieConfig) o).name));
    }

    @Override
    public int hashCode() {
        // Hashes the name only, matching equals; a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return "name=" + name + ", value=" + value;
    }
}

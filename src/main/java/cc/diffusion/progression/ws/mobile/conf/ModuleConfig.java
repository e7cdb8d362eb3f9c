/*
 * Holds the configuration of one module of the company as a plain data bean: the module name and
 * whether it is enabled. The module's settings travel in the inherited metas and properties.
 */
package cc.diffusion.progression.ws.mobile.conf;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class ModuleConfig extends Record {

    private static final long serialVersionUID = 8249711760152337461L;

    protected String moduleName;

    protected boolean enabled;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String value) {
        this.moduleName = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.MODULECONFIG;
    }
}

/*
 * A plain data holder for a report: a label, a name, three Visibility values (web, B2B and mobile)
 * and an ArrayOfRecord of parameters. Each accessor reads or writes one field directly with no
 * checks, so any of them may be null. It always reports REPORT as its record type.
 */
package cc.diffusion.progression.ws.v1.report;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.base.Visibility;

public class Report extends Record {

    protected String label;
    protected String name;
    protected Visibility webVisibility;
    protected Visibility b2BVisibility;
    protected Visibility mobileVisibility;
    protected ArrayOfRecord params;

    public ArrayOfRecord getParams() {
        return params;
    }

    public void setParams(ArrayOfRecord value) {
        this.params = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Visibility getWebVisibility() {
        return webVisibility;
    }

    public void setWebVisibility(Visibility value) {
        this.webVisibility = value;
    }

    public Visibility getB2BVisibility() {
        return b2BVisibility;
    }

    public void setB2BVisibility(Visibility value) {
        this.b2BVisibility = value;
    }

    /**
     * This getter and setVisibility below read and write mobileVisibility. No accessor has mobile
     * in its name, so this pair is the only way to reach that field.
     */
    public Visibility getVisibility() {
        return mobileVisibility;
    }

    public void setVisibility(Visibility value) {
        this.mobileVisibility = value;
    }

    /**
     * Returns the label alone, with no name, id or visibility. A report whose label was never set
     * returns null here.
     */
    @Override
    public String toString() {
        return this.label;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.REPORT;
    }
}

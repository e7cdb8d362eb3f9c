/*
 * Describes one task priority record with an int index, a label, a color string and an alert flag,
 * and reports TASK_PRIORITY as its record type.
 */
package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class TaskPriority extends Record {

    private static final long serialVersionUID = 6028931470653312295L;

    /**
     * No range is checked, and an unset index reads as 0.
     */
    protected int index;

    protected String label;

    /**
     * Kept as free text; its format is not checked here.
     */
    protected String color;

    protected boolean alert;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_PRIORITY;
    }

}

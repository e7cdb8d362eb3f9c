/*
 * Holds one item's data: a type reference, related item references, a product reference, a label,
 * a price, float quantity, confirmed quantity and rebate, and a taxable flag. The constructor sets
 * the inherited id to 0, so a new item never starts with a null id. Accessors read and write
 * fields directly, and getRecordType always reports TASK_ITEM.
 */
package cc.diffusion.progression.ws.v1.task;

import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

import java.math.BigDecimal;

public class TaskItem extends Record {

    /**
     * Pins the serialization id so that field changes do not alter it by themselves.
     */
    private static final long serialVersionUID = 2447163607540909528L;
    protected RecordRef taskItemTypeRef;
    protected ArrayOfRecordRef relatedItems;
    protected RecordRef productRef;
    protected String label;
    /**
     * price is a nullable BigDecimal. The quantities and rebate are primitive floats that default
     * to 0, and taxable defaults to false, so price is the only numeric value that can be absent.
     */
    protected BigDecimal price;
    /**
     * Stored as float, so a value such as 0.1 is held approximately. Multiplying it by price can
     * show small rounding differences.
     */
    protected float quantity;
    protected float quantityConfirmed;
    protected float rebate;
    protected boolean taxable;

    public TaskItem() {
        super();
        // Gives each new item the id 0 instead of leaving it unset; a caller that needs a real id
        // must call setId afterwards.
        setId(new Long(0));
    }

    public RecordRef getTaskItemTypeRef() {
        return taskItemTypeRef;
    }

    public void setTaskItemTypeRef(RecordRef taskItemTypeRef) {
        this.taskItemTypeRef = taskItemTypeRef;
    }

    public ArrayOfRecordRef getRelatedItems() {
        return relatedItems;
    }

    public void setRelatedItems(ArrayOfRecordRef relatedItems) {
        this.relatedItems = relatedItems;
    }

    public RecordRef getProductRef() {
        return productRef;
    }

    public void setProductRef(RecordRef productRef) {
        this.productRef = productRef;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal value) {
        this.price = value;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float value) {
        this.quantity = value;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean value) {
        this.taxable = value;
    }

    /**
     * @return the rebate
     */
    public float getRebate() {
        return rebate;
    }

    /**
     * @param rebate the rebate to set
     */
    public void setRebate(float rebate) {
        this.rebate = rebate;
    }

    /**
     * @return the quantityConfirmed
     */
    public float getQuantityConfirmed() {
        return quantityConfirmed;
    }

    /**
     * @param quantityConfirmed the quantityConfirmed to set
     */
    public void setQuantityConfirmed(float quantityConfirmed) {
        this.quantityConfirmed = quantityConfirmed;
    }

    public RecordType getRecordType() {
        return RecordType.TASK_ITEM;
    }

    @Override
    public String toString() {
        // Prints only the fields declared here and does not call Record's toString, so the id is
        // not shown. label is quoted, so a missing label appears as 'null'.
        return "TaskItem{" +
                "label='" + label + '\'' +
                ", taskItemTypeRef=" + taskItemTypeRef +
                ", relatedItems=" + relatedItems +
                ", productRef=" + productRef +
                ", price=" + price +
                ", quantity=" + quantity +
                ", quantityConfirmed=" + quantityConfirmed +
                ", rebate=" + rebate +
                ", taxable=" + taxable +
                '}';
    }
}

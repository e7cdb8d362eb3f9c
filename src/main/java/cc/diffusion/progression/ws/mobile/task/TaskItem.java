/*
 * Holds one line item as a mutable bean that extends Record and implements TaxableRecord. Its data
 * is a product reference, label, price, quantities, rebate, tax flag and a stored total.
 * computeTotal derives the total from price, quantity and rebate, picks its rounding by a module
 * check on the ProgressionDao, and writes the result back into total. isEditAllowed asks the same
 * dao for entity and global permissions and for the current user id to decide whether the item may
 * be changed.
 */
package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.tax.TaxableRecord;

import java.math.BigDecimal;

public class TaskItem
        extends Record
        implements TaxableRecord
{

    private static final long serialVersionUID = 2447163607540909528L;

    protected RecordRef taskItemTypeRef;
    protected ArrayOfRecordRef relatedItems;
    protected RecordRef productRef;
    protected String label;
    protected String description;
    protected BigDecimal price;
    /**
     * Floats; computeTotal turns quantity and rebate into BigDecimal through String.valueOf, so 3f
     * becomes exactly 3.0. computeTotal does not read quantityConfirmed.
     */
    protected float quantity;
    protected float quantityConfirmed;
    /**
     * Read by computeTotal as a fraction, so 0.1 takes ten percent off.
     */
    protected float rebate;
    /**
     * Not consulted by computeTotal, which applies no tax.
     */
    protected boolean taxable;
    /**
     * Overwritten by each computeTotal call; setTotal stores a value without recomputing it.
     */
    protected BigDecimal total;
    protected RecordRef taxConfigRef;

    /**
     * Every new item starts with id 0, set through Record.setId.
     */
    public TaskItem() {
        setId(0L);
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

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public float getQuantity() {
        return quantity;
    }

    public void setQuantity(float quantity) {
        this.quantity = quantity;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public float getRebate() {
        return rebate;
    }

    public void setRebate(float rebate) {
        this.rebate = rebate;
    }

    public float getQuantityConfirmed() {
        return quantityConfirmed;
    }

    public void setQuantityConfirmed(float quantityConfirmed) {
        this.quantityConfirmed = quantityConfirmed;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    /**
     * A null price counts as 0 and gives 0.00. Example with price 10.50, quantity 3 and rebate 0.1
     * (1 − 0.1f prints as 0.9): when hasModuleSage50 is true, 10.50 × 0.9 = 9.450 rounds to one
     * decimal, 9.5, then × 3.0 gives 28.50. Otherwise the code computes 31.500 − 3.1500 = 28.3500,
     * which rounds to 28.35.
     */
    public BigDecimal computeTotal(ProgressionDao dao) {
        boolean hasSage50 = dao.hasModuleSage50();

        BigDecimal price = getPrice();
        if (price == null)
            price = new BigDecimal("0");

        if(hasSage50) {
            // The discounted unit price keeps as many decimals as the price had after trailing
            // zeros are stripped, rounded half up, before the quantity is applied.
            BigDecimal priceMinusRebate = price.multiply(new BigDecimal(String.valueOf((1 - getRebate())))).setScale(getNumberOfDecimalPlaces(price), BigDecimal.ROUND_HALF_UP);
            total = priceMinusRebate.multiply(new BigDecimal(String.valueOf(getQuantity()))).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        else {
            price = price.multiply(new BigDecimal(String.valueOf(getQuantity())));
            // Only a positive rebate is subtracted; zero or a negative rebate leaves the product
            // unchanged.
            if(getRebate() > 0)
                price = price.subtract(price.multiply(new BigDecimal(String.valueOf(getRebate()))));
            // Rounds the line total to two decimals, half up, once at the end.
            total = price.setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        return total;
    }

    /**
     * Counts the significant decimals: 10.50 strips to 10.5 and gives 1, 12.00 gives 0, and 100
     * strips to 1E+2 but prints plainly as 100, so it also gives 0.
     */
    private int getNumberOfDecimalPlaces(BigDecimal price) {
        BigDecimal bigDecimal = price.stripTrailingZeros();
        final String string = bigDecimal.toPlainString();
        final int index = string.indexOf('.');
        return index < 0 ? 0 : string.length() - index - 1;
    }

    @Override
    public RecordRef getTaxConfigRef() {
        return taxConfigRef;
    }

    @Override
    public void setTaxConfigRef(RecordRef taxConfigRef) {
        this.taxConfigRef = taxConfigRef;
    }

    /**
     * The checks run in order and the first one that decides wins. Update permission on 'ItemList'
     * and the requested action on 'Item' are both required. Then the global item-modification
     * permission allows the edit, then an item with no creator is allowed. Otherwise only its
     * creator may edit.
     */
    public boolean isEditAllowed(CRUDPermission action, ProgressionDao dao) {
        if (!dao.hasEntityPermission("ItemList", CRUDPermission.update))
            return false;

        if (!dao.hasEntityPermission("Item", action))
            return false;

        if (dao.hasPermission(Permission.permission_modification_item))
            return true;

        if (getCreatorRef() == null) // pas de créateur donc modification autorisée
            return true;

        return getCreatorRef().getId() == dao.getCurrentUserId();
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_ITEM;
    }

    @Override
    public String toString() {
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
                ", total=" + total +
                '}';
    }

}

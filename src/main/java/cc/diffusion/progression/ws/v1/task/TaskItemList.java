/*
 * Holds a task's line items together with the money figures derived from them: subtotal, one tax
 * amount per configured tax, and total. Items are looked up by a reference that matches on a
 * positive id or a non-empty UID. Removing an item also removes the items it lists as related and
 * strips references to it from the remaining items. Every removal ends in recomputeTotals, which
 * rebuilds subTotal, taxAmounts and total from the current items and taxConfig, so those three
 * fields are only as current as the last call to it.
 */
package cc.diffusion.progression.ws.v1.task;

import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.v1.RecordsUtils;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecord;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;
import cc.diffusion.progression.ws.v1.tax.Tax;
import cc.diffusion.progression.ws.v1.tax.TaxConfig;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TaskItemList extends Record {

    private static final long serialVersionUID = 7491903590380049884L;

    /**
     * Entries are cast to TaskItem wherever they are read, so only TaskItem records belong in this
     * list.
     */
    protected ArrayOfRecord taskItems;
    /**
     * Replaced by a new list on each recomputeTotals call, holding one TaxAmount per tax in
     * taxConfig order.
     */
    protected ArrayOfRecord taxAmounts;
    protected BigDecimal subTotal;
    protected BigDecimal total;

    /**
     * Its taxes are applied in list order by recomputeTotals; when it is null or empty, no tax is
     * added.
     */
    protected TaxConfig taxConfig;

    public ArrayOfRecord getTaskItems() {
        return taskItems;
    }

    public void setTaskItems(ArrayOfRecord taskItems) {
        this.taskItems = taskItems;
    }

    public ArrayOfRecord getTaxAmounts() {
        return taxAmounts;
    }

    public void setTaxAmounts(ArrayOfRecord taxAmounts) {
        this.taxAmounts = taxAmounts;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public TaxConfig getTaxConfig() {
        return taxConfig;
    }

    public void setTaxConfig(TaxConfig taxConfig) {
        this.taxConfig = taxConfig;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_ITEM_LIST;
    }

    /**
     * Returns the first item matching the reference by id or UID, or null when nothing matches.
     */
    public TaskItem getTaskItem(RecordRef itemRef){
        int index = indexOf(itemRef);
        return index > -1 ? (TaskItem) getTaskItems().getRecord().get(index) : null;
    }

    private int indexOf(TaskItem taskItem){
        RecordRef ref = new RecordRef(RecordType.TASK_ITEM, taskItem.getUID(), taskItem.getId().longValue());
        return indexOf(ref);
    }

    /**
     * An item matches when its id is positive and equals the reference id, or when its UID is
     * non-empty and equals the reference UID. The position of the first match is returned, and -1
     * when there is none. Example: an item with id 0 and UID "x" still matches a reference with
     * UID "x".
     */
    private int indexOf(RecordRef ref){
        int i = 0;
        boolean found = false;
        for (Iterator<Record> itemIterator = this.getTaskItems().getRecord().iterator(); itemIterator.hasNext();) {
            TaskItem record = (TaskItem) itemIterator.next();
            if ( (record.getId() != null && record.getId() > 0 && record.getId().equals(ref.getId()))
                    || (record.getUID() != null && record.getUID().length()>0 && record.getUID().equals(ref.getUID()))){
                found = true;
                break;
            }
            i++;
        }
        if (found)
            return i;
        else
            return -1;
    }

    /**
     * Removes every item named in taskItem's related references. Each one is looked up again after
     * the previous removal, so positions stay valid as the list shrinks. References with no
     * matching item are ignored.
     */
    private void removeRelatedItems(TaskItem taskItem){
        if (taskItem!= null && taskItem.getRelatedItems()!=null && !taskItem.getRelatedItems().getRecordRef().isEmpty()) {
            ArrayOfRecordRef tiItems = taskItem.getRelatedItems();
            List<RecordRef> taskItemRefs = tiItems!=null ? tiItems.getRecordRef() : null;
            for (Iterator<RecordRef> iterator = taskItemRefs.iterator(); iterator.hasNext();) {
                RecordRef tir = iterator.next();
                int i = indexOf(tir);
                if (i > -1) {
                    getTaskItems().getRecord().remove(i);
                }
            }
        }
    }

    /**
     * The steps run in this order: the item is removed first so it cannot be found again, then its
     * related items are removed, then the remaining items drop their references to it.
     */
    public void removeTaskItem(TaskItem itemToDelete){
        int index = indexOf(itemToDelete);
        if (index > -1) {
            getTaskItems().getRecord().remove(index);

            removeRelatedItems(itemToDelete);

            // drop references to the deleted item from the remaining items
            Iterator<Record> iter = getTaskItems().getRecord().iterator();
            while (iter.hasNext()) {
                TaskItem taskItem = (TaskItem) iter.next();
                if (taskItem.getRelatedItems()!=null && !taskItem.getRelatedItems().getRecordRef().isEmpty()) {
                    ListIterator<RecordRef> relatedIterator = taskItem.getRelatedItems().getRecordRef().listIterator();
                    while (relatedIterator.hasNext()) {
                        RecordRef record = relatedIterator.next();
                        if ((itemToDelete.getUID() != null && itemToDelete.getUID().equals(record.getUID()))
                                || (itemToDelete.getId() != null && itemToDelete.getId() > 0 && itemToDelete.getId().equals(record.getId()))) {
                            // Only the first matching reference in each item is removed. Breaking
                            // right after removing from the list directly stops the iterator from
                            // being advanced over the changed list.
                            taskItem.getRelatedItems().getRecordRef().remove(relatedIterator.previousIndex());
                            break;
                        }
                    }
                }
            }
        }
        // Runs even when the item was not found, so the totals are refreshed on every call.
        recomputeTotals();
    }

    /**
     * Overwrites subTotal, taxAmounts and total with values computed from the current items and
     * taxConfig.
     */
    public void recomputeTotals(){
        ArrayOfRecord tax_amounts = new ArrayOfRecord();
        BigDecimal subTotal_forTax = new BigDecimal("0");
        BigDecimal subTotal_non_taxable = new BigDecimal("0");
        BigDecimal subTotal_taxable = new BigDecimal("0");
        if (getTaskItems() != null) {
            for (Iterator it = getTaskItems().getRecord().iterator(); it.hasNext(); ) {
                TaskItem taskItem = (TaskItem) it.next();
                BigDecimal itemGrossPrice = taskItem.getPrice()!=null?taskItem.getPrice():new BigDecimal("0");
                // Price times quantity, rounded half-up to cents; a null price counts as zero. The
                // quantity goes through its string form, so the multiplier is its printed decimal
                // value. Example: 12.50 times 3 gives 37.50.
                BigDecimal itemTotal = itemGrossPrice.multiply(new BigDecimal(String.valueOf(taskItem.getQuantity()))).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (taskItem.getRebate()>0) {
                    // The rebate is applied as a fraction of the line total: 0.1 on 50.00 leaves
                    // 45.000, which is only rounded later, when the sums are rounded.
                    itemTotal = itemTotal.subtract(itemTotal.multiply(new BigDecimal(String.valueOf(taskItem.getRebate()))));
                }
                if (taskItem.isTaxable()) {
                    subTotal_forTax = subTotal_forTax.add(itemTotal);
                }
                // Every item, taxable or not, is added to this sum, which becomes subTotal. Only
                // taxable items feed the tax base.
                subTotal_non_taxable = subTotal_non_taxable.add(itemTotal);
            }
        }
        subTotal_forTax = subTotal_forTax.setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal tax_total = new BigDecimal("0");
        if (taxConfig != null && taxConfig.getTaxes()!=null && !taxConfig.getTaxes().getRecord().isEmpty()) {
            for (Iterator it = taxConfig.getTaxes().getRecord().iterator(); it.hasNext(); ) {
                Tax aTax = (Tax) it.next();
                // Each tax is computed on the current base and rounded to cents. Example: with
                // multipliers 0.05 (a taxable tax) and then 0.10 on a base of 100.00, the first
                // tax gives 5.00 and raises the base to 105.00, so the second gives 10.50.
                BigDecimal taxAmount = subTotal_forTax.multiply(Utils.newBigDecimal(Float.valueOf(aTax.getPercent()))).setScale(2, BigDecimal.ROUND_HALF_UP);

                // a taxable tax is itself taxed by the following taxes
                if (aTax.isTaxable()) {
                    subTotal_forTax = subTotal_forTax.add(taxAmount);
                }

                TaxAmount aTaxAmount = new TaxAmount();
                aTaxAmount.setAmount(taxAmount);
                aTaxAmount.setTaxRef(RecordsUtils.createRecordRef(aTax));
                tax_amounts.getRecord().add(aTaxAmount);
                tax_total = tax_total.add(taxAmount);
            }
        }
        subTotal_non_taxable = subTotal_non_taxable.setScale(2,BigDecimal.ROUND_HALF_UP);
        // The total is all items plus every tax amount, for example 100.00 + 5.00 + 10.50 =
        // 115.50.
        BigDecimal total = subTotal_non_taxable.add(tax_total).setScale(2, BigDecimal.ROUND_HALF_UP);
        this.subTotal = subTotal_non_taxable;
        this.taxAmounts = tax_amounts;
        this.total = total;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TaskItemList{");
        sb.append("subTotal=").append(subTotal);
        sb.append(", taskItems=").append(taskItems);
        sb.append(", taxAmounts=").append(taxAmounts);
        sb.append(", total=").append(total);
        sb.append('}');
        return sb.toString();
    }
}

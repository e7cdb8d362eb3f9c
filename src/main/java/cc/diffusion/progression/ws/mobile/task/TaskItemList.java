package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

public class TaskItemList extends Record {

    private static final long serialVersionUID = 7491903590380049884L;

    protected ArrayOfRecord taskItems;
    protected ArrayOfRecord taxAmounts;
    protected ArrayOfRecord payments;

    protected BigDecimal total;
    protected BigDecimal subTotal;

    protected BigDecimal amountDue;
    protected BigDecimal totalPayments;

    public ArrayOfRecord getTaskItems() {
        return taskItems;
    }

    public void setTaskItems(ArrayOfRecord value) {
        this.taskItems = value;
    }

    public ArrayOfRecord getTaxAmounts() {
        return taxAmounts;
    }

    public void setTaxAmounts(ArrayOfRecord value) {
        this.taxAmounts = value;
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

    public void setTotal(BigDecimal value) {
        this.total = value;
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_ITEM_LIST;
    }

    public TaskItem getTaskItem(RecordRef recordRef) {
        if (this.indexOf(recordRef) > -1)
            return (TaskItem) this.getTaskItems().getRecord().get(this.indexOf(recordRef));
        return null;
    }

    public BigDecimal getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(BigDecimal value) {
        this.amountDue = value;
    }

    public BigDecimal getTotalPayments() {
        return totalPayments;
    }

    public void setTotalPayments(BigDecimal value) {
        this.totalPayments = value;
    }

    public ArrayOfRecord getPayments() {
        return payments;
    }

    public void setPayments(ArrayOfRecord payments) {
        this.payments = payments;
    }

    private int indexOf(TaskItem taskItem) {
        return this.indexOf(RecordsUtils.createRecordRef(taskItem));
    }

    private int indexOf(RecordRef recordRef) {
        for (ListIterator i = this.getTaskItems().getRecord().listIterator(); i.hasNext();) {
            TaskItem ti = (TaskItem) i.next();
            if (((ti.getId() != null && ti.getId() > 0 && ti.getId().equals(new Long(recordRef.getId()))) || (ti
                    .getUID() != null && ti.getUID().length() > 0 && ti.getUID().equals(recordRef.getUID()))))
                return i.previousIndex();
        }
        return -1;
    }

    private void removeRelatedItems(TaskItem taskItem) {
        if (taskItem == null || taskItem.getRelatedItems() == null
                || taskItem.getRelatedItems().getRecordRef().isEmpty())
            return;
        ArrayOfRecordRef relatedItems = taskItem.getRelatedItems();

        for (Iterator<RecordRef> i = (relatedItems != null ? relatedItems.getRecordRef() : null).iterator(); i
                .hasNext();) {
            RecordRef recordRef = i.next();
            int k = this.indexOf(recordRef);
            if (k > -1)
                this.getTaskItems().getRecord().remove(k);
        }
    }

    public void removeTaskItem(ProgressionDao app, TaskItem taskItem, TaxConfig taxConfig) {
        int i = this.indexOf(taskItem);
        if (i > -1) {
            this.getTaskItems().getRecord().remove(i);

            removeRelatedItems(taskItem);
            for (TaskItem ti : (List<TaskItem>) (List) this.getTaskItems().getRecord()) {
                if (ti.getRelatedItems() != null && !ti.getRelatedItems().getRecordRef().isEmpty()) {
                    for (ListIterator m = ti.getRelatedItems().getRecordRef().listIterator(); m.hasNext();) {
                        RecordRef ref = (RecordRef) m.next();
                        if (taskItem.getUID() != null && taskItem.getUID().equals(ref.getUID())) {
                            ti.getRelatedItems().getRecordRef().remove(m.previousIndex());
                            break;
                        }
                    }
                }
            }
        }
        this.recomputeTotals(app, taxConfig);
    }

    /**
     * Recompute the TaskItemList totals (subtotal, taxes, total and amount
     * due). If you have access to the TaxConfig send it in, otherwise send in
     * null.
     * 
     * @param app
     * @param taxConfig
     */
    public void recomputeTotals(ProgressionDao app, TaxConfig taxConfig) {
        if (taskItems == null) {
            return;
        }

        if (app.hasModuleAcomba() && (taxConfig == null || taxConfig.getExternalId() != null)) {
            // need taxconfig externalid for this.
            recomputeItemListTotalsAcomba(taxConfig, app);
            return;
        }

        if (app.hasModuleSage50()) {
            recomputeItemListTotalsSage(app, taxConfig);
            return;
        }

        // subtotal non taxable
        Map<Long, BigDecimal> taxableAmount = this.computeSubtotals(app, taxConfig);
        // compute taxes
        this.recomputeTax(app, taxConfig, taxableAmount);

        this.finalizeTotals();

    }

    private void finalizeTotals() {
        // total taxes and sum in
        BigDecimal taxTotal = new BigDecimal("0");
        for (Record r2 : this.getTaxAmounts().getRecord()) {
            TaxAmount t = (TaxAmount) r2;
            taxTotal = taxTotal.add(t.getAmount());
            taxTotal = taxTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        // total with taxes
        total = subTotal.add(taxTotal);
        total = total.setScale(2, BigDecimal.ROUND_HALF_UP);

        this.recomputeAmountDue();
    }

    /**
     * Compute the subtotal for all the items and return a list of the amount to
     * apply taxes against
     * 
     * @return
     */
    private Map<Long, BigDecimal> computeSubtotals(ProgressionDao app, TaxConfig taxConfig) {

        RecordRef defaultTaxConfigRecordRef = taxConfig != null ? new RecordRef(taxConfig) : null;

        Map<Long, BigDecimal> taxConfigAmount = new HashMap<Long, BigDecimal>();

        // go through and add up items
        BigDecimal subTotal = new BigDecimal("0");
        for (Record r : this.taskItems.getRecord()) {
            if (r == null)
                continue;

            TaskItem ti = (TaskItem) r;
            ti.computeTotal(app);
            subTotal = subTotal.add(ti.getTotal());
            subTotal = subTotal.setScale(2, BigDecimal.ROUND_HALF_UP);

            if (ti.isTaxable()) {
                RecordRef taxConfigRecordRef = ti.getTaxConfigRef();
                if (taxConfigRecordRef == null)
                    taxConfigRecordRef = defaultTaxConfigRecordRef;

                if (taxConfigRecordRef != null) {
                    BigDecimal taxableItemTotal = taxConfigAmount.get(taxConfigRecordRef.getId());
                    taxableItemTotal = (taxableItemTotal == null) ? ti.getTotal() : taxableItemTotal
                            .add(ti.getTotal());
                    taxableItemTotal = taxableItemTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
                    taxConfigAmount.put(taxConfigRecordRef.getId(), taxableItemTotal);
                }
            }
        }
        this.subTotal = subTotal;
        return taxConfigAmount;
    }

    private void recomputeTax(ProgressionDao app, TaxConfig taxConfig,
            Map<Long, BigDecimal> taxableAmount) {
        // reset taxes
        if (taxAmounts == null)
            this.taxAmounts = new ArrayOfRecord();
        List<Record> taxConfigTotals = this.taxAmounts.getRecord();
        taxConfigTotals.clear();

        // check to see if tax config has taxes, otherwise we shouldn't make it
        // and then iterate through items and make a list of available taxconfig
        // totals. Add the parent taxconfig to taxes
        this.addTaxConfigToTaxTotals(taxConfigTotals, taxConfig);

        for (Record r : this.taskItems.getRecord()) {
            TaskItem ti = (TaskItem) r;
            if (ti.getTaxConfigRef() == null)
                continue;

            // if the item has a tax config, add it to totals
            TaxConfig childTaxConfig = (TaxConfig) app.get(ti.getTaxConfigRef());
            this.addTaxConfigToTaxTotals(taxConfigTotals, childTaxConfig);
        }

        // compute taxes
        for (Long taxConfigId : taxableAmount.keySet()) {
            BigDecimal taxableItemTotal = taxableAmount.get(taxConfigId);

            // get the associated tax config
            TaxConfig txDef = (TaxConfig) app.get(RecordType.TAX_CONFIG, taxConfigId);
            // Skip if the tax config has no taxes
            if (txDef == null || txDef.getTaxes() == null || txDef.getTaxes().getRecord().isEmpty())
                continue;

            // taxes flagged as taxable are added to the base of the following taxes
            BigDecimal taxTotal = new BigDecimal(0);
            for (Record r : txDef.getTaxes().getRecord()) {
                Tax tax = (Tax) r;
                BigDecimal taxAmount = taxableItemTotal.add(taxTotal);
                taxAmount = taxAmount.multiply(new BigDecimal(String.valueOf(tax.getPercent())));
                taxAmount = taxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
                // Get associated tax amount
                TaxAmount taxAmountForTax = this.getTaxAmountForTax(taxConfigTotals, tax.getId());

                // Apply tax value to total
                taxAmountForTax.setAmount(taxAmountForTax.getAmount().add(taxAmount));

                // if this tax was not flagged as taxable, we don't add it for
                // the next tax
                if (!tax.isTaxable())
                    continue;

                taxTotal = taxTotal.add(taxAmount);
            }
        }
    }

    private void addTaxToTaxAmounts(Tax tax, List<Record> taxAmounts) {
        TaxAmount ta = this.getTaxAmountForTax(taxAmounts, tax.getId());
        if (ta == null) {
            ta = new TaxAmount();
            ta.setAmount(new BigDecimal("0"));
            RecordRef ref = new RecordRef(tax);
            ta.setTaxRef(ref);
            taxAmounts.add(ta);
        }
    }

    public TaxAmount getTaxAmountForTax(List<? extends Record> taxConfigTotals, long taxId) {
        if (taxConfigTotals == null) {
            if (this.getTaxAmounts() != null)
                taxConfigTotals = this.getTaxAmounts().getRecord();
            else
                taxConfigTotals = null;
        }
        if (taxConfigTotals == null || taxConfigTotals.isEmpty())
            return null;
        for (Record r : taxConfigTotals) {
            TaxAmount ta = (TaxAmount) r;
            if (ta.getTaxRef().getId() == taxId)
                return ta;
        }
        return null;
    }

    private void addTaxConfigToTaxTotals(List<Record> taxAmounts, TaxConfig txDef) {
        if (txDef == null || txDef.getTaxes() == null || txDef.getTaxes().getRecord().isEmpty())
            return;

        for (Record r1 : txDef.getTaxes().getRecord()) {
            Tax tax = (Tax) r1;
            this.addTaxToTaxAmounts(tax, taxAmounts);
        }
    }

    /**
     * Compute TaskItemList totals for acomba
     * 
     * @param taxConfig
     * @param app
     */
    private void recomputeItemListTotalsAcomba(TaxConfig taxConfig, ProgressionDao app) {
        if (taxAmounts == null)
            this.taxAmounts = new ArrayOfRecord();
        List<Record> taxConfigTotals = this.taxAmounts.getRecord();
        taxConfigTotals.clear();

        // check to see if tax config has taxes, otherwise we shouldn't make it
        // and then iterate through items and make a list of available taxconfig
        // totals. Add the parent taxconfig to taxes
        this.addTaxConfigToTaxTotals(taxConfigTotals, taxConfig);

        // go through and add up items
        BigDecimal subTotal = new BigDecimal("0");
        for (Record r : this.taskItems.getRecord()) {
            if (r == null)
                continue;

            TaskItem ti = (TaskItem) r;

            ti.computeTotal(app);
            subTotal = subTotal.add(ti.getTotal());
            subTotal = subTotal.setScale(2, BigDecimal.ROUND_HALF_UP);

            this.computeItemTaxTotalAcomba(ti, taxConfig, app);
        }

        this.subTotal = subTotal;

        this.finalizeTotals();
    }

    /**
     * Compute taxes in order to determine the taxes for the taskitemlist
     * 
     * @param app
     * @param taxConfig
     */
    private void recomputeItemListTotalsSage(ProgressionDao app, TaxConfig taxConfig) {
        if (taxAmounts == null)
            this.taxAmounts = new ArrayOfRecord();
        List<Record> taxConfigTotals = this.taxAmounts.getRecord();
        taxConfigTotals.clear();

        // now iterate through items and make a list of available taxconfig
        // totals
        // add the parent taxconfig to taxes, then try to add the rest if they
        // exist
        this.addTaxConfigToTaxTotals(taxConfigTotals, taxConfig);

        for (Record r : this.taskItems.getRecord()) {
            if (r == null)
                continue;
            TaskItem ti = (TaskItem) r;
            if (ti.getTaxConfigRef() == null)
                continue;
            // if the item has a tax config, add it to totals
            this.addTaxConfigToTaxTotals(taxConfigTotals,
                    app.getTaxConfig(ti.getTaxConfigRef().getId()));
        }

        BigDecimal subTotal = new BigDecimal("0");
        for (Record r : this.getTaskItems().getRecord()) {
            if (r == null)
                continue;

            TaskItem ti = (TaskItem) r;
            ti.computeTotal(app);
            BigDecimal total = ti.getTotal();
            subTotal = subTotal.add(total);

            if (!ti.isTaxable())
                continue;
            // get tax config for selected item, falling back to the given one
            TaxConfig txDef = null;
            if (ti.getTaxConfigRef() != null)
                txDef = app.getTaxConfig(ti.getTaxConfigRef().getId());
            if (txDef == null)
                txDef = taxConfig;
            // Skip if txDef doesn't exist
            if (txDef == null || txDef.getTaxes() == null)
                continue;

            List<Record> taxes = txDef.getTaxes().getRecord();
            if (taxes == null)
                continue;

            BigDecimal taxTotal = new BigDecimal(0);
            for (Record r1 : taxes) {
                Tax tax = (Tax) r1;
                BigDecimal taxAmount = total.add(taxTotal);
                taxAmount = taxAmount.multiply(new BigDecimal(String.valueOf(tax.getPercent())));
                taxAmount = taxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
                // Get associated tax amount
                TaxAmount taxAmountForTax = this.getTaxAmountForTax(taxConfigTotals, tax.getId());

                // Apply tax value to total
                taxAmountForTax.setAmount(taxAmountForTax.getAmount().add(taxAmount));

                // if this tax was not flagged as taxable, we don't add it for
                // the next tax
                if (!tax.isTaxable())
                    continue;

                taxTotal = taxTotal.add(taxAmount);
            }
        }

        setSubTotal(subTotal);

        this.finalizeTotals();
    }

    private void computeItemTaxTotalAcomba(TaskItem ti, TaxConfig taxConfig, ProgressionDao app) {
        if (!ti.isTaxable())
            return;
        BigDecimal taxTotal;
        if (taxConfig == null || taxConfig.getTaxes() == null)
            return;

        taxTotal = new BigDecimal("0");
        Tax tax;
        for (Object element : taxConfig.getTaxes().getRecord()) {
            tax = (Tax) element;
            TaxAmount taxAmount = this.getTaxAmountForTax(taxAmounts.getRecord(), tax.getId());
            if (taxAmount == null)
                throw new RuntimeException("Problem occurred computing taxtotal");

            // get the item's tax definition to the get tax percent
            TaxConfig itemTaxConfig = null;
            if (ti.getTaxConfigRef() != null)
                itemTaxConfig = app.getTaxConfig(ti.getTaxConfigRef().getId());

            Tax itemTax = this.getTaxForExternalId(itemTaxConfig, tax.getExternalId());
            if (itemTax == null)
                itemTax = tax;
            BigDecimal taxCalc = taxTotal.add(ti.getTotal());
            taxCalc = taxCalc.multiply(new BigDecimal(String.valueOf(itemTax.getPercent())));
            if (itemTax.isTaxable())
                taxTotal = taxTotal.add(taxCalc);

            if (taxAmount.getAmount() == null)
                taxAmount.setAmount(new BigDecimal("0"));
            taxAmount.setAmount(taxAmount.getAmount().add(taxCalc));
        }
    }

    /**
     * Get tax for externalid, it only considers the id in an externalcode and
     * compares against that
     * 
     * @param taxConfig
     * @param externalId
     * @return
     */
    private Tax getTaxForExternalId(TaxConfig taxConfig, String externalId) {
        if (taxConfig == null || taxConfig.getTaxes() == null)
            return null;

        Tax tax = null;
        String externalId1 = this.getTaxIdFromAcombaExternalId(externalId);
        for (Object element : taxConfig.getTaxes().getRecord()) {
            tax = (Tax) element;
            String externalId2 = this.getTaxIdFromAcombaExternalId(tax.getExternalId());
            if (externalId2.equals(externalId1))
                return tax;
        }
        return null;
    }

    /**
     * Extract the id for acomba from the external id
     * 
     * @param externalId
     * @return
     */
    private String getTaxIdFromAcombaExternalId(String externalId) {
        if (GenericValidator.isBlankOrNull(externalId))
            return "";
        // the id is the part after the '_' separator
        String[] split = StringUtils.split(externalId, '_');

        if (split.length == 2)
            return split[1];
        return "";
    }

    public void recomputeAmountDue() {
        if (this.totalPayments != null)
            this.amountDue = this.total.subtract(this.totalPayments);
        else
            this.amountDue = this.total;
    }

    public boolean hasAmountDue() {
        return this.amountDue != null && Math.abs(this.amountDue.doubleValue()) >= 0.01;
    }

    public boolean hasNegativeAmountDue() {
        return this.amountDue != null && this.amountDue.doubleValue() <= -0.01;
    }

    @Override
    public String toString() {
        return "TaskItemList{" +
                "subTotal=" + subTotal +
                ", taskItems=" + taskItems +
                ", taxAmounts=" + taxAmounts +
                ", total=" + total +
                '}';
    }
}

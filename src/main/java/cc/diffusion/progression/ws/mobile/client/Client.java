/*
 * Client record with an address, a price list ref, a tax configuration ref and refs to its nodes
 * and resources. It also has a language, a rebate and a signature override flag. It implements
 * TaxableRecord through the tax configuration ref. getPropertyValue exposes label, typeRef and the
 * override flag by name and leaves other names to the superclass. label, typeRef and address are
 * inherited fields.
 */
package cc.diffusion.progression.ws.mobile.client;

import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.tax.TaxableRecord;

/**
 * Clients
 */
public class Client extends AddressedRecord implements TaxableRecord {

    private static final long serialVersionUID = 9022994509202723840L;

    protected RecordRef productPriceListRef;
    protected RecordRef taxConfigRef;
    protected ArrayOfRecordRef nodes;
    protected ArrayOfRecordRef resources;
    protected String lang;
    /**
     * Stored as a primitive, so it reads false until it is set.
     */
    private boolean overrideMandatorySignature;
    /**
     * Boxed, so null means no rebate was given, as opposed to 0.
     */
    protected Float rebate;

    public RecordRef getProductPriceListRef() {
        return productPriceListRef;
    }

    public void setProductPriceListRef(RecordRef productPriceListRef) {
        this.productPriceListRef = productPriceListRef;
    }

    @Override
    public RecordRef getTaxConfigRef() {
        return taxConfigRef;
    }

    @Override
    public void setTaxConfigRef(RecordRef taxConfigRef) {
        this.taxConfigRef = taxConfigRef;
    }

    public ArrayOfRecordRef getNodes() {
        return nodes;
    }

    public void setNodes(ArrayOfRecordRef nodes) {
        this.nodes = nodes;
    }

    public ArrayOfRecordRef getResources() {
        return resources;
    }

    public void setResources(ArrayOfRecordRef resources) {
        this.resources = resources;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public boolean isOverrideMandatorySignature() {
        return overrideMandatorySignature;
    }

    /**
     * Takes a Boolean but stores a boolean, so passing null throws NullPointerException during
     * unboxing.
     */
    public void setOverrideMandatorySignature(Boolean overrideMandatorySignature) {
        this.overrideMandatorySignature = overrideMandatorySignature;
    }

    public Float getRebate() {
        return rebate;
    }

    public void setRebate(Float rebate) {
        this.rebate = rebate;
    }

    /**
     * The lookup is case-insensitive and accepts a null ppn, because the string literal is the
     * receiver. The flag is returned boxed as a Boolean.
     */
    @Override
    public Object getPropertyValue(String ppn) {

        if ("label".equalsIgnoreCase(ppn)) {
            return label;
        } else if ("typeRef".equalsIgnoreCase(ppn)) {
            return typeRef;
        } else if ("overrideMandatorySignature".equalsIgnoreCase(ppn)) {
            return overrideMandatorySignature;
        } else {
            return super.getPropertyValue(ppn);
        }
    }

    @Override
    public RecordType getRecordType() {
        return RecordType.CLIENT;
    }

    /**
     * Adds client fields after the superclass text. rebate and the override flag are not printed.
     */
    @Override
    public String toString() {
        return super.toString() + " {address=" + address + ", typeRef=" + typeRef + ", productPriceListRef=" + productPriceListRef + ", taxConfigRef=" + taxConfigRef + ", nodes=" + nodes + ", resources=" + resources + ", label='" + label + "', lang='" + lang + "'}";
    }
}

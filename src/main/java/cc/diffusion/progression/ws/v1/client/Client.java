/*
 * Address-book record for a client, holding references to its nodes and assigned resources, to a
 * price list and a tax configuration, plus a language code. The address, label and typeRef fields
 * it reads are inherited through AddressedRecord. It reports itself as RecordType.CLIENT and
 * extends the superclass's name-based property lookup with label and typeRef.
 */
package cc.diffusion.progression.ws.v1.client;

import cc.diffusion.progression.ws.v1.base.AddressedRecord;
import cc.diffusion.progression.ws.v1.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.v1.base.RecordRef;
import cc.diffusion.progression.ws.v1.base.RecordType;

/**
 * Progression Client Address book entry
 *
 */
public class Client
        extends AddressedRecord
{

    /**
     * Pins the class version identity used by Java serialization if the superclass is
     * serializable; changing it makes previously serialized Client data fail to deserialize.
     */
    private static final long serialVersionUID = 9022994509202723840L;
    /**
     * Client's nodes
     */
    protected ArrayOfRecordRef nodes;
    /**
     * Resources assigned to the Client
     */
    protected ArrayOfRecordRef resources;
    /**
     * Language
     */
    protected String lang;
    /**
     * {@link ProductPriceList} applicable to this client.
     */
    protected RecordRef productPriceListRef;
    /**
     * {@link TaxConfig} applicable to this client.
     */
    protected RecordRef taxConfigRef;

    public RecordRef getProductPriceListRef()
    {
        return productPriceListRef;
    }

    public void setProductPriceListRef(RecordRef productPriceListRef)
    {
        this.productPriceListRef = productPriceListRef;
    }

    public RecordRef getTaxConfigRef()
    {
        return taxConfigRef;
    }

    public void setTaxConfigRef(RecordRef taxConfigRef)
    {
        this.taxConfigRef = taxConfigRef;
    }

    public ArrayOfRecordRef getNodes()
    {
        return nodes;
    }

    public void setNodes(ArrayOfRecordRef nodes)
    {
        this.nodes = nodes;
    }

    public ArrayOfRecordRef getResources()
    {
        return resources;
    }

    public void setResources(ArrayOfRecordRef resources)
    {
        this.resources = resources;
    }

    public String getLang()
    {
        return lang;
    }

    public void setLang(String lang)
    {
        this.lang = lang;
    }

    /**
     * Names are matched case-insensitively, so "LABEL" or "TypeRef" also hit here; a null name
     * fails both checks without throwing and goes to the superclass, as does every other name,
     * such as "lang" or "nodes".
     */
    @Override
    public Object getPropertyValue(String name)
    {
        if ("label".equalsIgnoreCase(name))
        {
            return this.label;
        }
        else if ("typeRef".equalsIgnoreCase(name))
        {
            return this.typeRef;
        }
        return super.getPropertyValue(name);
    }

    @Override
    public RecordType getRecordType()
    {
        return RecordType.CLIENT;
    }

    @Override
    public String toString()
    {
        // Appends a brace block to the superclass string; unset references and strings appear as
        // "null" through string concatenation rather than causing an exception.
        return super.toString()
                + " {" + "address=" + address + ", typeRef=" + typeRef + ", productPriceListRef=" + productPriceListRef + ", taxConfigRef=" + taxConfigRef + ", nodes=" + nodes + ", resources=" + resources + ", label='" + label + '\'' + ", lang='" + lang + '\'' + '}';
    }

}

package cc.diffusion.progression.ws.mobile.auth;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCieConfig {

    protected List<CieConfig> cieConfig;

    /**
     * Gets the value of the cieConfig property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the cieConfig property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCieConfig().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CieConfig }
     * 
     * 
     * @return
     *     The value of the cieConfig property.
     */
    public List<CieConfig> getCieConfig() {
        if (cieConfig == null) {
            cieConfig = new ArrayList<CieConfig>();
        }
        return this.cieConfig;
    }
    
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	if (this.cieConfig != null && !this.cieConfig.isEmpty()) {
			for (CieConfig cieConf : this.cieConfig) {
	    		builder.append("{");
	    		builder.append(cieConf.toString());
	    		builder.append("} ");
			}    		
    	}
    	return builder.toString();
    }
}

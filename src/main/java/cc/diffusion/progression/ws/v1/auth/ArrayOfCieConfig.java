/*
 * Holds a lazily created list of CieConfig entries and prints them as brace-wrapped text.
 */
package cc.diffusion.progression.ws.v1.auth;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCieConfig {

    protected List<CieConfig> cieConfig;

    public List<CieConfig> getCieConfig() {
        if (this.cieConfig == null) {
            this.cieConfig = new ArrayList<CieConfig>();
        }
        return this.cieConfig;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if ((cieConfig != null) && (!cieConfig.isEmpty())) {
            for (CieConfig cieConf : cieConfig) {
                // Two entries print as "{a} {b} ", trailing space included; a null or empty list
                // prints nothing.
                sb.append("{").append(cieConf.toString()).append("} ");
            }
        }
        return sb.toString();
    }
}

package cc.diffusion.progression.ws.v1.auth;

/**
 * <p>Java class for Permission.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;simpleType name="Permission">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="edit_tx_resources"/>
 *     &lt;enumeration value="edit_tx_client"/>
 *     &lt;enumeration value="edit_tx_node"/>
 *     &lt;enumeration value="edit_price_list"/>
 *     &lt;enumeration value="edit_tax_config"/>
 *     &lt;enumeration value="show_item_price"/>
 *     &lt;enumeration value="web_reports"/>
 *     &lt;enumeration value="web_dispatch"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
public enum Permission {
    edit_tx_resources,
    edit_tx_client,
    edit_tx_node,
    edit_price_list,
    edit_tax_config,
    show_item_price,
    web_reports,
    web_dispatch
}

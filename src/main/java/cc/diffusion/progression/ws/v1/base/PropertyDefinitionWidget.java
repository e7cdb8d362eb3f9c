package cc.diffusion.progression.ws.v1.base;

/**
 * <p>Java class for PropertyDefinitionWidget.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;simpleType name ="PropertyDefinitionWidget">
 *   &lt;restriction base ="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value ="TEXT"/>
 *     &lt;enumeration value ="PHONE"/>
 *     &lt;enumeration value ="EMAIL"/>
 *     &lt;enumeration value ="DATE"/>
 *     &lt;enumeration value ="INTEGER"/>
 *     &lt;enumeration value ="FLOAT"/>
 *     &lt;enumeration value ="TEXTAREA"/>
 *     &lt;enumeration value ="MULTIPLE"/>
 *     &lt;enumeration value ="OPTIONS"/>
 *     &lt;enumeration value ="DATETIME"/>
 *     &lt;enumeration value ="BOOLEAN"/>
 *     &lt;enumeration value ="TIME"/>
 *     &lt;enumeration value ="ENTITY"/>
 *     &lt;enumeration value ="META_OPTIONS"/>
 *     &lt;enumeration value ="CURRENCY"/>
 *     &lt;enumeration value ="LIST"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
public enum PropertyDefinitionWidget {
    TEXT,
    PHONE,
    EMAIL,
    DATE,
    INTEGER,
    FLOAT,
    TEXTAREA,
    MULTIPLE,
    OPTIONS,
    DATETIME,
    BOOLEAN,
    TIME,
    ENTITY,
    META_OPTIONS,
    CURRENCY,
    LIST
}

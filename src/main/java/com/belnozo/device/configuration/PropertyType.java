package com.belnozo.device.configuration;

/**
 * Property type (value-type) defines allowed property values
 */
public enum PropertyType {
    /**
     * Invalid Property. If you get this value it mostly because you provided the wrong
     * Parameter Id
     */
    INVALID_PROPERTY,
    /**
     * Boolean Property. Should be used passing a {@code boolean} value
     */
    BOOLEAN_PROPERTY,
    /**
     * Character Property. Should be used passing a {@code String} of length 1 or using a
     * {@code char} value
     */
    CHARACTER_PROPERTY,
    /**
     * Enumerate Property. Value should be passed using an {@code enum} type ONLY valid for setting.
     * Don't use this type with getters and call overridden function with int parameter as value
     * is returned as int type
     */
    ENUM_PROPERTY,
    /**
     * Numeric Property. Should be used passing an {@code int} value
     */
    NUMERIC_PROPERTY,
    /**
     * Text Property. Should be used passing a {@code String} value
     */
    TEXT_PROPERTY
}

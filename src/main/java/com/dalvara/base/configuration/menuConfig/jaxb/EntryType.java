/*
 * Maps each kind of menu entry to the lowercase string used in the XML menu configuration, so that
 * JAXB reads and writes entry types by that string.
 */
package com.dalvara.base.configuration.menuConfig.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for EntryType.
 * 
 */
@XmlType(name = "EntryType")
@XmlEnum
public enum EntryType {

    @XmlEnumValue("default")
    DEFAULT("default"),
    @XmlEnumValue("separator")
    SEPARATOR("separator"),
    @XmlEnumValue("checkbox")
    CHECKBOX("checkbox"),
    @XmlEnumValue("window")
    WINDOW("window"),
    @XmlEnumValue("submenu")
    SUBMENU("submenu");
    private final String value;

    EntryType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares v case-sensitively with each constant's string, so "Separator" or null matches
     * nothing and reaches the exception below.
     */
    public static EntryType fromValue(String v) {
        for (EntryType c : EntryType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

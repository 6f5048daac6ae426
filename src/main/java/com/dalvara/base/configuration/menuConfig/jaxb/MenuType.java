/*
 * Maps each kind of menu to its lowercase XML string; MenuConfiguration.getEntriesForMenuType
 * compares parsed menus with these constants by identity.
 */
package com.dalvara.base.configuration.menuConfig.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for MenuType.
 * 
 */
@XmlType(name = "MenuType")
@XmlEnum
public enum MenuType {

    @XmlEnumValue("default")
    DEFAULT("default"),
    @XmlEnumValue("application")
    APPLICATION("application"),
    @XmlEnumValue("window")
    WINDOW("window"),
    @XmlEnumValue("help")
    HELP("help");
    private final String value;

    MenuType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * An unknown string such as "tools" matches no constant and throws IllegalArgumentException
     * carrying that string.
     */
    public static MenuType fromValue(String v) {
        for (MenuType c : MenuType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}

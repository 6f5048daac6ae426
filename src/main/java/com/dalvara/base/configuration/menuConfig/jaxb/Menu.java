package com.dalvara.base.configuration.menuConfig.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;


/**
 * Java class for Menu complex type: one menu of the menu bar with its entries.
 * 
 * <pre>
 * &lt;complexType name="Menu">
 *   &lt;sequence>
 *     &lt;element name="entry" type="{}Entry" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 *   &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;attribute name="type" type="{}MenuType"/>
 *   &lt;attribute name="label" type="{http://www.w3.org/2001/XMLSchema}string"/>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Menu", propOrder = {
    "entry"
})
public class Menu {

    // Having no @XmlAttribute, this binds to the child "entry" elements, kept in document order.
    protected List<Entry> entry;
    @XmlAttribute
    protected String id;
    @XmlAttribute
    protected MenuType type;
    @XmlAttribute
    protected String label;

    /**
     * Gets the value of the entry property, the live list of this menu's entries.
     * 
     */
    public List<Entry> getEntry() {
        // Created on first call so callers never see null; changes to the returned list change
        // this menu.
        if (entry == null) {
            entry = new ArrayList<Entry>();
        }
        return this.entry;
    }

    public String getId() {
        return id;
    }

    public MenuType getType() {
        return type;
    }

    /**
     * The key of the menu's localized label.
     */
    public String getLabel() {
        return label;
    }

}

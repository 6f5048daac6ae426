package com.dalvara.base.configuration.menuConfig.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;


/**
 * Java class for Entry complex type: one menu item, separator or submenu.
 * 
 * <pre>
 * &lt;complexType name="Entry">
 *   &lt;sequence>
 *     &lt;element name="entry" type="{}Entry" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 *   &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;attribute name="type" type="{}EntryType"/>
 *   &lt;attribute name="label" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;attribute name="text" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;attribute name="enabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *   &lt;attribute name="accelerator" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;attribute name="handlerClass" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;attribute name="handlerMethod" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *   &lt;attribute name="data" type="{http://www.w3.org/2001/XMLSchema}string"/>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Entry", propOrder = {
    "entry"
})
public class Entry {

    // Only submenus hold entries; for the others the list stays null.
    protected List<Entry> entry;
    // Attributes missing from the XML leave their fields null; no defaults are set here.
    @XmlAttribute
    protected String id;
    @XmlAttribute
    protected EntryType type;
    @XmlAttribute
    protected String label;
    @XmlAttribute
    protected String text;
    // A Boolean rather than a boolean, so a missing attribute stays null instead of reading as
    // false.
    @XmlAttribute
    protected Boolean enabled;
    @XmlAttribute
    protected String accelerator;
    // Held only as a name; nothing here checks that such a class or method exists.
    @XmlAttribute
    protected String handlerClass;
    @XmlAttribute
    protected String handlerMethod;
    @XmlAttribute
    protected String data;

    /**
     * The entries of a submenu, or null.
     */
    public List<Entry> getEntry() {
        // Unlike Menu.getEntry, no list is created here, so callers must test for null before
        // iterating.
        return entry;
    }

    public String getId() {
        return id;
    }

    public EntryType getType() {
        return type;
    }

    /**
     * The key of the entry's localized label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * A text shown as it is, where the entry has no label.
     */
    public String getText() {
        return text;
    }

    /**
     * Null where the configuration doesn't say.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public String getAccelerator() {
        return accelerator;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public String getHandlerMethod() {
        return handlerMethod;
    }

    public String getData() {
        return data;
    }

}

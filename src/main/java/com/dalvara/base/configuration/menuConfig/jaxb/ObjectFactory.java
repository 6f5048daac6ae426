package com.dalvara.base.configuration.menuConfig.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface of this package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Empty namespace, so the root element must be an unqualified "menubar".
     */
    private final static QName _Menubar_QNAME = new QName("", "menubar");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes of this package.
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Menu }
     * 
     */
    public Menu createMenu() {
        return new Menu();
    }

    /**
     * Create an instance of {@link Entry }
     * 
     */
    public Entry createEntry() {
        return new Entry();
    }

    /**
     * Create an instance of {@link MenuBar }
     * 
     */
    public MenuBar createMenuBar() {
        return new MenuBar();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MenuBar }
     * {@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "menubar")
    public JAXBElement<MenuBar> createMenubar(MenuBar value) {
        // The null scope marks this as a global element declaration rather than one local to
        // another type.
        return new JAXBElement<MenuBar>(_Menubar_QNAME, MenuBar.class, null, value);
    }

}

package com.dalvara.base.configuration.menuConfig;

import com.dalvara.base.Starter;
import com.dalvara.base.configuration.menuConfig.jaxb.Entry;
import com.dalvara.base.configuration.menuConfig.jaxb.Menu;
import com.dalvara.base.configuration.menuConfig.jaxb.MenuBar;
import com.dalvara.base.configuration.menuConfig.jaxb.MenuType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

/**
 * This class is responsible for handling the JAXB configuration access and its
 * cached state
 * 
 */
public class MenuConfiguration {

	/**
	 * The Logger
	 */
    private final Logger logger = Logger.getLogger(MenuConfiguration.class.getName());
    
    /**
     * The menu bar that was configured and parsed
     */
    private MenuBar menuBarConfiguration = null;
    /**
     * the last entry
     */
    private Entry lastEntry = null;
    /**
     * The ID of the last entry
     */
    private String lastId = null;

    public MenuConfiguration() {

    }

    /**
     * Lazily parsed on first use and cached; every lookup method below triggers the read if
     * needed.
     */
    public MenuBar getMenuBarConfiguration() {
        if (this.menuBarConfiguration == null) {
            if (this.logger.isLoggable(Level.FINER)) {
                this.logger.log(Level.FINER, "Reading menu bar configuration...");
            }

            this.menuBarConfiguration = readMenuBarConfiguration();
        }

        return this.menuBarConfiguration;
    }

    private MenuBar readMenuBarConfiguration() {
        MenuBar menuConfig = null;
        JAXBContext jaxbContext;

        try {
            jaxbContext = JAXBContext.newInstance(MenuBar.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            // The resource name uses the Platform enum name, e.g. OS_X loads
            // "/resources/config/menuConfig_OS_X.xml", so one file is needed per platform.
            InputStream xmlInput = getClass().getResourceAsStream("/resources/config/menuConfig_" + Starter.getApplication().getPlatform() + ".xml");
            menuConfig = unmarshaller.unmarshal(new StreamSource(xmlInput), MenuBar.class).getValue();
            // An IOException from close is only logged; the already parsed menu bar is still
            // returned.
            xmlInput.close();
        } catch (JAXBException e) {
            this.logger.log(Level.SEVERE, "Unable to load menu configuration!", e);
            // A missing or malformed configuration ends the process, so callers never see a null
            // result from a JAXB failure.
            System.exit(1);
        } catch (IOException e) {
            this.logger.log(Level.SEVERE, "Unable to close InputStream after reading menu configuration.", e);
        }

        return menuConfig;
    }

    /**
     * Searches the entries for a menu with the given ID and returns these
     * entries
     * 
     * @param name
     *            the ID of the menu
     * @return A list of entries. Does not return null
     */
    public List<Entry> getEntriesForMenuWithID(String name) {
        List<Menu> menuColl = getMenuBarConfiguration().getMenu();

        for (Menu menu : menuColl) {
            // Returns the first menu with a matching ID; later menus with the same ID are never
            // reached. A null name throws.
            if (name.equals(menu.getId())) {
                // Returns the live list held by the menu object, so changes made by the caller
                // alter the cached configuration.
                return menu.getEntry();
            }
        }

        return new ArrayList<Entry>();
    }

    /**
     * Gets all entries which belong to the specified type
     * 
     * @param menuType
     *            the menu type
     * @return A list of entries. Does not return null
     */
    public List<Entry> getEntriesForMenuType(MenuType menuType) {
        List<Menu> menuColl = getMenuBarConfiguration().getMenu();

        for (Menu menu : menuColl) {
            // Only the first menu of the given type is used.
            if (menu.getType() == menuType) {
                return menu.getEntry();
            }
        }

        return new ArrayList<Entry>();
    }

    /**
     * Gets the Entry with the specified ID by looking at the Entries of all
     * configured menus. The last found entry is cached.
     * 
     * @param id
     *            the entry ID
     * @return The entry with the ID or null
     */
    public Entry getEntryByID(String id) {
        // Single-entry cache: only the most recent successful lookup is kept, and misses are never
        // cached. A null id throws here.
        if (id.equals(this.lastId)) {
            return this.lastEntry;
        }

        List<Menu> menuColl = getMenuBarConfiguration().getMenu();

        for (Menu menu : menuColl) {
            Entry entry = getEntryByID(menu.getEntry(), id);

            if (entry != null) {
                this.lastId = id;
                this.lastEntry = entry;

                return entry;
            }
        }

        return null;
    }

    /**
     * Gets the Entry with the specified ID by looking at the given entries
     * and, recursively, their sub entries
     * 
     * @param entryColl
     *            the list of entries
     * @param id
     *            the entry ID
     * @return The entry with the ID or null
     */
    private Entry getEntryByID(List<Entry> entryColl, String id) {
        // Entries without sub entries may carry a null list, which ends the recursion.
        if (entryColl != null) {
	        for (Entry entry : entryColl) {
	            if (id.equals(entry.getId())) {
	                return entry;
	            } else {
	                // Depth-first: a match inside an earlier entry's sub entries wins over a later
	                // sibling with the same ID.
	                Entry subEntry = getEntryByID(entry.getEntry(), id);
	
	                if (subEntry != null) {
	                    return subEntry;
	                }
	            }
	        }
        }

        return null;
    }
}

/*
 * Builds Swing menu bars from a MenuConfiguration, keeps a registry of application windows, and
 * saves and restores window geometry in the application preferences. Each bar is stored in
 * applicationMenus under its owner: a registered window, or this manager itself for the OS X
 * default bar. Item ids are stored as component names, so getJMenuItemsByID can find every copy of
 * an item across all bars. Enabled and checked states set through the public setters are recorded
 * per owner and replayed by updateMenuItemStates each time bars are built or rebuilt. Several
 * window methods log a warning when they are called off the event dispatch thread.
 */
package com.dalvara.base.ui;

import com.dalvara.base.Starter;
import com.dalvara.base.configuration.menuConfig.MenuConfiguration;
import com.dalvara.base.configuration.menuConfig.jaxb.Entry;
import com.dalvara.base.configuration.menuConfig.jaxb.EntryType;
import com.dalvara.base.configuration.menuConfig.jaxb.Menu;
import com.dalvara.base.configuration.menuConfig.jaxb.MenuType;
import com.dalvara.base.constants.AppConstants;
import com.dalvara.base.core.AbstractApplication;
import com.dalvara.base.ui.event.DefaultMenuItemActionListener;
import com.dalvara.base.ui.event.DefaultWindowListener;
import com.dalvara.base.ui.event.DefaultWindowStateListener;
import com.dalvara.base.ui.event.OSXAdapter;
import com.dalvara.base.ui.frame.AbstractApplicationWindow;
import com.dalvara.base.ui.menu.JExtendedMenu;
import com.dalvara.base.ui.menu.JWindowMenuCheckBoxMenuItem;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class UIManager {
	
	private final Logger logger = Logger.getLogger(UIManager.class.getName()); 
	
	/**
	 * Set by registerSpecialMenuHandlers so that the OS X about, preferences and quit handlers are
	 * installed only once, even though populateMenuBar runs for every bar it creates.
	 */
	private boolean specialMenuBarHandlersRegistered = false;
	
	/**
	 * Kept in registration order; getLastRegisteredApplicationWindow, showNextWindow and the
	 * generated Window menu entries all depend on this order.
	 */
	private List<AbstractApplicationWindow> applicationWindows = new ArrayList<AbstractApplicationWindow>();
	
	/**
	 * Keys are AbstractApplicationWindow instances or this, which owns the default bar. When a
	 * lookup passes a null target, every bar in this map is used.
	 */
	private Map<Object,JMenuBar> applicationMenus = new HashMap<Object, JMenuBar>();

	/**
	 * Per owner, maps a menu id to its enabled flag. Entries stored under this apply to every
	 * target and are checked before window-specific entries.
	 */
	private Map<Object,Map<String,Boolean>> menuItemStates = new HashMap<Object,Map<String,Boolean>>();
	
	/**
	 * Same layout as menuItemStates, but holds the checked flag of checkbox items.
	 */
	private Map<Object,Map<String,Boolean>> checkBoxMenuItemStates = new HashMap<Object,Map<String,Boolean>>();
	
	private boolean uiDisabled = false;
	
	/**
	 * Matched against the entries of an APPLICATION menu in registerSpecialMenuHandlers to wire
	 * the native OS X handlers.
	 */
	public final static String ABOUT_MENUITEM_ID = "menu.application.about";
	public final static String PREFERENCES_MENUITEM_ID = "menu.application.preferences";
	public final static String QUIT_MENUITEM_ID = "menu.application.quit";
	
	/**
	 * A single shared instance of each listener. unregisterApplicationWindow removes the same
	 * objects that addDefaultWindowListener added, because listener removal works by identity.
	 */
	private ActionListener menuItemActionListener = new DefaultMenuItemActionListener();
	private WindowListener defaultWindowListener = new DefaultWindowListener();
	private WindowStateListener defaultWindowStateListener = new DefaultWindowStateListener();
	
	private MenuConfiguration menuConfiguration = null;
	
	public UIManager(MenuConfiguration menuConfiguration) {
		// Must be assigned before the switch, because initDefaultMenuBar reads the configuration
		// through getMenuConfiguration.
		this.menuConfiguration = menuConfiguration;
		switch (Starter.getApplication().getPlatform()) {
		// The screen menu bar properties are set before the look and feel is installed, and only
		// for non-agent applications. Agent applications get neither these properties nor a
		// default bar.
		case OS_X:
			if (Starter.getApplication().isAgent() == false) { 
				System.setProperty("apple.laf.useScreenMenuBar", "true");
				System.setProperty("com.apple.mrj.application.apple.menu.about.name", Starter.getApplication().getApplicationName());
			}
			try {
				javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable to set look and feel!", e);
			}
			if (Starter.getApplication().isAgent() == false) { 
				initDefaultMenuBar();
			}
			break;
		// On other platforms no default bar is created. A look and feel failure is logged as
		// SEVERE here, but only as WARNING on OS X.
		default:
			try {
				javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to set native look and feel!", e);
			}
		}
	}
	
	/**
	 * Only Windows scales. The multiplier is the screen resolution divided by 96, so 144 dpi gives
	 * 1.5 and 96 dpi gives 1. Every other platform returns 1. The value is read again from the
	 * toolkit on every call.
	 */
	public float getDPIMultiplier() {
		float multiplier = 1;
		if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.WINDOWS) {
			multiplier = ((float)Toolkit.getDefaultToolkit().getScreenResolution())/96.0f;
		}
		return multiplier;
	}
	
	/**
	 * On OS X, reads the "scale" field of the default screen device by reflection and reports
	 * HiDPI only when that field holds the Integer 2. Any exception is printed and the result is
	 * false. On other platforms the result is true when the DPI multiplier exceeds 1, for example
	 * 120 dpi gives 1.25.
	 */
	public boolean isHiDPIDisplay() {
		if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
			GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice defaultScreenDevice = localGraphicsEnvironment.getDefaultScreenDevice();
			Field field;
			try {
				field = defaultScreenDevice.getClass().getDeclaredField("scale");
				if (field == null)
					return false;
				field.setAccessible(true);
				Object scale = field.get(defaultScreenDevice);
				if (scale instanceof Integer && ((Integer)scale).intValue() == 2) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return getDPIMultiplier() > 1;
	}
	
	/**
	 * Scales width and height through the double overload, so 400x300 at a multiplier of 1.5
	 * becomes 600x450.
	 */
	public Dimension getPixelsForDots(Dimension dotDimension) {
		Dimension pixelDimension = new Dimension();
		pixelDimension.setSize(getPixelsForDots(dotDimension.getWidth()), getPixelsForDots(dotDimension.getHeight()));
		return pixelDimension;
	}

	public float getPixelsForDots(float dots) {
		return dots * getDPIMultiplier();
	}
	
	public double getPixelsForDots(double dots) {
		return dots * getDPIMultiplier();
	}

	/**
	 * The cast truncates toward zero: 15 dots at 1.25 gives 18.75, which becomes 18.
	 */
	public int getPixelsForDots(int dots) {
		return (int)(dots * getDPIMultiplier());
	}

	private void setHiDPIFontSize() {
		if (getDPIMultiplier() == 1)
			return;
		Object[] keys = javax.swing.UIManager.getLookAndFeelDefaults().keySet().toArray(new Object[javax.swing.UIManager.getLookAndFeelDefaults().keySet().size()]);
		for(Object key : keys) {
			if(key != null && key.toString().toLowerCase().contains("font")) {
				if (key.toString().toLowerCase().contains("menu") || key.toString().toLowerCase().contains("tooltip") || key.toString().toLowerCase().contains("optionpane"))
					continue;
				Font font = javax.swing.UIManager.getDefaults().getFont(key);
				if(font != null) {
					Font newFont = font.deriveFont(getPixelsForDots((float)font.getSize()));
					javax.swing.UIManager.put(key, newFont);
				}
			}
		}
	}
	
	/**
	 * Stores the OS X default bar under the key this, then rebuilds the Window menus and applies
	 * the stored item states to it.
	 */
	private void initDefaultMenuBar() {
		JMenuBar menuBar = createJMenuBar();
		OSXAdapter.setDefaultMenuBar(menuBar);
		applicationMenus.put(this, menuBar);
		updateWindowMenus();
		updateMenuItemStates(this);
	}
	
	/**
	 * Acts only if a default bar already exists, which means OS X with a non-agent application. It
	 * rebuilds the bar from the current configuration and reapplies the stored states, so custom
	 * enabled and checked flags carry over to the new widgets.
	 */
	public void refreshDefaultMenuBar() {
		JMenuBar defaultMenuBar = applicationMenus.get(this);
		if (defaultMenuBar != null) {
			applicationMenus.remove(this);
			JMenuBar menuBar = createJMenuBar();
			OSXAdapter.setDefaultMenuBar(menuBar);
			applicationMenus.put(this, menuBar);
			updateWindowMenus();
			updateMenuItemStates(this);
		}
	}
	
	public void registerApplicationWindow(AbstractApplicationWindow window) {
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "Registered application window: "+window.getTitle());
		// The window joins the list before its bar is built, so the Window menu of its own bar
		// already lists it.
		applicationWindows.add(window);
		switch (Starter.getApplication().getPlatform()) {
		case OS_X:
			if (Starter.getApplication().isAgent() == false) {
				JMenuBar menuBar = createJMenuBar();
				window.setJMenuBar(menuBar);
				applicationMenus.put(window, menuBar);
			}
			break;
		default:
			// Outside OS X, only a window whose class name equals the configured main class gets a
			// bar. Other windows have no entry in applicationMenus, so targeting them in the
			// setters changes stored state but no widget.
			if(getMenuConfiguration().getMenuBarConfiguration().getMainClass() != null && 
					window.getClass().getName().equals(getMenuConfiguration().getMenuBarConfiguration().getMainClass())) {
				JMenuBar menuBar = createJMenuBar();
				window.setJMenuBar(menuBar);
				applicationMenus.put(window, menuBar);
			}
		}
		addDefaultWindowListener(window);
		// Applies the stored states and the window-only items, such as close and minimize, to the
		// new window's bar.
		updateMenuItemStates(window);
	}
	
	public boolean isRegisteredApplicationWindow(AbstractApplicationWindow window){
		return applicationWindows.contains(window);
	}
	
	/**
	 * Uses an exact class match, so subclasses of clazz are not counted. Returns null when no
	 * window of that class is registered.
	 */
	public <T extends AbstractApplicationWindow> T getLastRegisteredApplicationWindow(Class<T> clazz){
		List<T> windows = getRegisteredApplicationWindows(clazz);
		int size = windows.size();
		if (size > 0)
			return windows.get(size - 1);
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends AbstractApplicationWindow> List<T> getRegisteredApplicationWindows(Class<T> clazz){
		List<T> ret = new ArrayList<T>();
		for(AbstractApplicationWindow window : applicationWindows) {
			// Compares classes with ==, not isInstance, so only windows whose runtime class is
			// exactly clazz are returned.
			if (window.getClass() == clazz) {
				ret.add(clazz.cast(window));
			}
		}
		return ret;
	}
	
	public boolean hasRegisteredApplicationWindow(Class<? extends AbstractApplicationWindow> clazz){
		return getLastRegisteredApplicationWindow(clazz) != null;
	}
	
	/**
	 * Each Window-type menu is cleared and rebuilt rather than patched. populateMenu then appends
	 * one item per registered window, which keeps titles, selection marks and minimized markers
	 * current.
	 */
	public void updateWindowMenus() {
		logger.log(Level.FINEST, "Updating window menus...");
		List<JExtendedMenu> windowMenus = getWindowMenus();
		List<Entry> defaultWindowMenuEntries = getMenuConfiguration().getEntriesForMenuType(MenuType.WINDOW);
		for(JExtendedMenu windowMenu : windowMenus) {
			windowMenu.removeAll();
			populateMenu(windowMenu, defaultWindowMenuEntries);
		}
	}
	
	/**
	 * Contents are refreshed first and states reapplied afterwards. The rebuilt items are new
	 * components, so without the second loop they would lose every stored enabled and checked
	 * state.
	 */
	public void updateAllMenus() {
		logger.log(Level.FINEST, "Updating all menus...");
		for(JMenuBar menuBar : applicationMenus.values()) {
			updateJMenuBar(menuBar);
		}
		for(Object target : applicationMenus.keySet()){
			updateMenuItemStates(target);
		}
		logger.log(Level.FINEST, "Done updating all menus.");
	}
	
	public void updateMenuItemStates(Object target) {
		if (logger.isLoggable(Level.FINEST)) {
			if (target!= null) {
				if (target instanceof AbstractApplicationWindow) {
					logger.log(Level.FINEST, "Updating menu item states for window: "+((AbstractApplicationWindow)target).getTitle());
				} else if (target == this) {
					logger.log(Level.FINEST, "Updating menu item states for application.");
				} else {
					logger.log(Level.WARNING, "Updating menu item states for undefined target type ("+target.getClass().getCanonicalName()+")!");
				}
			} else {
				logger.log(Level.WARNING, "Updating menu item states for undefined target!");
			}
		}
		// The APPLICATION menu is skipped on OS X because it is not placed in the bar there; its
		// items are wired to native handlers instead.
		for (Menu menu : getMenuConfiguration().getMenuBarConfiguration().getMenu()) {
			if (menu.getType() == MenuType.APPLICATION && Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X)
				continue; // handled by os x
			updateMenuItemStatesForEntries(target, menu.getEntry());
		}
		// The window-control items are enabled only when the target is a window. They stay
		// disabled for the default bar (target this). Zoom also requires a resizable window. The
		// last argument false means these values are applied but not recorded as custom states.
		boolean enabled = target instanceof AbstractApplicationWindow;
		setMenuItemEnabled(target, "menu.file.closeWindow", enabled, false);
		setMenuItemEnabled(target, "menu.file.closeAllWindows", enabled, false);
		setMenuItemEnabled(target, "menu.window.minimizeWindow", enabled, false);
		setMenuItemEnabled(target, "menu.window.zoomWindow", enabled?((AbstractApplicationWindow)target).isResizable():false, false);
		setMenuItemEnabled(target, "menu.window.nextWindow", enabled, false);
	}
	
	/**
	 * Recurses into a submenu's children and then also handles the submenu entry itself. WINDOW
	 * entries and entries without an id are skipped. A stored state wins over the entry's enabled
	 * attribute, and checkboxes are unchecked unless a checked state was stored. Passing false
	 * keeps this replay from writing into the state maps.
	 */
	private void updateMenuItemStatesForEntries(Object target, List<Entry> entries) {
		for(Entry entry : entries) {
			if (EntryType.SUBMENU.equals(entry.getType())) {
				updateMenuItemStatesForEntries(target, entry.getEntry());
			}
			if (entry.getId() != null && EntryType.WINDOW.equals(entry.getType()) == false) {
				if (hasCustomMenuItemState(target, entry.getId())) {
					setMenuItemEnabled(target, entry.getId(), getCustomMenuItemState(target, entry.getId(), false), false);
				} else {
					setMenuItemEnabled(target, entry.getId(), entry.isEnabled() != null?entry.isEnabled():false, false);
				}				
				if (EntryType.CHECKBOX.equals(entry.getType())) {
					setMenuItemChecked(target, entry.getId(), getCustomCheckBoxMenuItemState(target, entry.getId(), false), false);
				}
			}
		}
	}

	/**
	 * Global states stored under this are looked up before the target's own states, and
	 * defaultValue is used when neither exists. A null target consults only the global states.
	 */
	private boolean getCustomCheckBoxMenuItemState(Object target,
			String menuItemID, boolean defaultValue) {
		if (checkBoxMenuItemStates.containsKey(this) && checkBoxMenuItemStates.get(this).containsKey(menuItemID)) {
			return checkBoxMenuItemStates.get(this).get(menuItemID).booleanValue();
		}
		if (target != null && checkBoxMenuItemStates.containsKey(target) && checkBoxMenuItemStates.get(target).containsKey(menuItemID)) {
			return checkBoxMenuItemStates.get(target).get(menuItemID).booleanValue();
		}
		return defaultValue;
	}

	/**
	 * Uses the same lookup order as getCustomMenuItemState. For example, after
	 * disableMenuItem("x") and then enableMenuItem(win, "x"), the global entry is found first, so
	 * the item is still reported as disabled for win.
	 */
	private boolean hasCustomMenuItemState(Object target, String menuItemID) {
		if (menuItemStates.containsKey(this) && menuItemStates.get(this).containsKey(menuItemID)) {
			return true;
		}
		if (target != null && menuItemStates.containsKey(target) && menuItemStates.get(target).containsKey(menuItemID)) {
			return true;
		}
		return false;
	}

	private boolean getCustomMenuItemState(Object target,
			String menuItemID, boolean defaultValue) {
		if (menuItemStates.containsKey(this) && menuItemStates.get(this).containsKey(menuItemID)) {
			return menuItemStates.get(this).get(menuItemID).booleanValue();
		}
		if (target != null && menuItemStates.containsKey(target) && menuItemStates.get(target).containsKey(menuItemID)) {
			return menuItemStates.get(target).get(menuItemID).booleanValue();
		}
		return defaultValue;
	}

	/**
	 * Returns the first window in registration order that is both visible and active, or null when
	 * none is, for example while the application is in the background.
	 */
	public AbstractApplicationWindow getFrontmostWindow() {
	
		for (AbstractApplicationWindow window : applicationWindows) {
			if (window.isVisible() && window.isActive()) {
				return window;
			}
		}
		return null;
	}
	
	/**
	 * Only the top-level menus of each bar are inspected, so a Window-type submenu would not be
	 * found. Types are compared by their string form.
	 */
	private List<JExtendedMenu> getWindowMenus() {
		List<JExtendedMenu> windowMenus = new ArrayList<JExtendedMenu>();
		for(JMenuBar menuBar : applicationMenus.values()) {
			int menuCnt = menuBar.getMenuCount();
			for (int i=0; i<menuCnt; i++) {
				JMenu menu = menuBar.getMenu(i);
				if (menu instanceof JExtendedMenu) {
					JExtendedMenu extendedMenu = (JExtendedMenu)menu;
					if (extendedMenu.getMenuType() != null && extendedMenu.getMenuType().toString().equals(JExtendedMenu.MenuType.WINDOW.toString())) {
						windowMenus.add(extendedMenu);
					}
				}
			}

		}
		return windowMenus;
	}
	
	public void unregisterApplicationWindow(AbstractApplicationWindow window) {
		if (logger.isLoggable(Level.FINER))
			logger.log(Level.FINER, "Unregistered application window: "+window.getTitle());
		// The bar and both state maps for the window are dropped before the window leaves the
		// list. The Window menus rebuilt afterwards therefore no longer list it.
		window.setJMenuBar(null);
		applicationMenus.remove(window);
		menuItemStates.remove(window);
		checkBoxMenuItemStates.remove(window);
		applicationWindows.remove(window);
		window.removeWindowListener(defaultWindowListener);
		window.removeWindowStateListener(defaultWindowStateListener);
		updateWindowMenus();
		// Reapplies the states of the default bar. On platforms without a default bar, no bar is
		// stored under this, so no widgets are found.
		updateMenuItemStates(this);
	}
	
	/**
	 * Adds the same shared listener instances that unregisterApplicationWindow later removes.
	 */
	private void addDefaultWindowListener(AbstractApplicationWindow window) {
		if (logger.isLoggable(Level.WARNING)) {
			if (!EventQueue.isDispatchThread())
				logger.log(Level.WARNING, "addDefaultWindowListener called outside of the EDT!");
		}
		window.addWindowListener(defaultWindowListener);
		window.addWindowStateListener(defaultWindowStateListener);
	}

	public void saveWindowPositions() {
		if (logger.isLoggable(Level.WARNING)) {
			if (!EventQueue.isDispatchThread())
				logger.log(Level.WARNING, "saveWindowPositions called outside of the EDT!");
		}
		for (AbstractApplicationWindow window : applicationWindows) {
			saveWindowState(window);
		}
	}
	
	public void saveWindowState(AbstractApplicationWindow window) {
		
		if (logger.isLoggable(Level.WARNING)) {
			if (!EventQueue.isDispatchThread())
				logger.log(Level.WARNING, "saveWindowPositions(window) called outside of the EDT!");
		}
		
		Preferences prefs = Starter.getApplication().getPreferences();
		
    	// The key prefix is the constant plus the simple class name (the text after the last dot).
    	// All windows of one class therefore share one preference slot, and the last one saved
    	// wins; for example, a.b.MainWindow writes the key prefix+"MainWindow_x".
    	String prefix = AppConstants.APPLICATION_PREFERENCES_WINDOW_PREFIX+(window.getClass().getName().substring(window.getClass().getName().lastIndexOf(".")+1));

    	// save current DPI multiplier
		prefs.putFloat(prefix+"_multiplier", getDPIMultiplier());
		
		// save x
		prefs.putInt(prefix+"_x", window.getX());
		// save y
		prefs.putInt(prefix+"_y", window.getY());
		// save width
		prefs.putInt(prefix+"_w", window.getSize().width);
		// save height
		prefs.putInt(prefix+"_h", window.getSize().height);
		
		prefs.putBoolean(prefix+"_fullscreen", window.isWindowFullScreen());
		
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "Saved window \""+window.getTitle()+"\" position and state: x="+window.getX()+" y="+window.getY()+" w="+window.getSize().width+" h="+window.getSize().height+" state="+window.getExtendedState()+" fullscreen="+window.isWindowFullScreen());
		
	}
	
	/**
	 * Restores the window to the last position, size and full screen state stored in the preferences. 
	 * @param window The applicationWindow to restore.
	 */
	public void restoreSavedWindowState(AbstractApplicationWindow window) {
		if (logger.isLoggable(Level.WARNING)) {
			if (!EventQueue.isDispatchThread())
				logger.log(Level.WARNING, "restoreSavedWindowState(window) called outside of the EDT!");
		}
		
		Preferences prefs = Starter.getApplication().getPreferences();

    	String prefix = AppConstants.APPLICATION_PREFERENCES_WINDOW_PREFIX+(window.getClass().getName().substring(window.getClass().getName().lastIndexOf(".")+1));
	
		// Integer.MIN_VALUE marks a missing key, because it is used as the default for every
		// coordinate and size.
		int x = prefs.getInt(prefix+"_x", Integer.MIN_VALUE);
		int y = prefs.getInt(prefix+"_y", Integer.MIN_VALUE);
		// The size is stored as it was, unscaled, so it is restored as it is.
		int w = prefs.getInt(prefix+"_w", Integer.MIN_VALUE);
		int h = prefs.getInt(prefix+"_h", Integer.MIN_VALUE);
		boolean fullScreen = prefs.getBoolean(prefix+"_fullscreen", false);
		
		// Location is applied when at least one coordinate was stored, and size when at least one
		// dimension was stored.
		if(x != Integer.MIN_VALUE || y != Integer.MIN_VALUE) {
			window.setLocation(x, y);
		}
		
		if(w!=Integer.MIN_VALUE || h!=Integer.MIN_VALUE) {
			window.setSize(w, h);
		}
		
		// Centres the window on the screen only when none of the four values exist, for example
		// the first time a window class is shown.
		if(x==Integer.MIN_VALUE && y==Integer.MIN_VALUE && w==Integer.MIN_VALUE && h==Integer.MIN_VALUE) {
			window.setLocationRelativeTo(null);
		}
		
		if (fullScreen){
			// Full screen is allowed on the window before toggling, so the stored full-screen
			// state can be restored.
			window.setWindowCanFullScreen(true);
			window.toggleFullScreen();
		}
		
		if (logger.isLoggable(Level.FINEST))
			logger.log(Level.FINEST, "Restored window \""+window.getTitle()+"\" position and state: x="+window.getX()+" y="+window.getY()+" w="+window.getSize().width+" h="+window.getSize().height+" state="+window.getExtendedState()+" fullscreen="+fullScreen);
	}
	
	/**
	 * Refreshes an existing bar in place. Configured menu i maps to bar index i minus the
	 * APPLICATION menus skipped so far; for example, with [APPLICATION, File, Edit] on OS X, File
	 * at index 1 goes to bar index 0. The cast relies on bars built by populateMenuBar, whose
	 * menus are all JExtendedMenu.
	 */
	private void updateJMenuBar(JMenuBar menuBar) {
		
		List<Menu> menus = getMenuConfiguration().getMenuBarConfiguration().getMenu();
		
		int applicationMenuCnt = 0;
		if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
			for (Menu menu : menus) {
				if (menu.getType() == MenuType.APPLICATION) {
					applicationMenuCnt ++;
				}
			}
		}
		
		// The bar is expected to hold one menu per configured menu, except the APPLICATION menus
		// that OS X keeps out of the bar. If the counts differ, the bar is emptied.
		if (menuBar.getMenuCount() != menus.size()-applicationMenuCnt) {
			menuBar.removeAll();
		}
		
		// Counted on OS X only, since application menus are in the bar on every other platform.
		int applicationMenusProcessedCnt = 0;
		for (int i=0; i<menus.size(); i++) {
			if (menus.get(i).getType() == MenuType.APPLICATION && Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
				applicationMenusProcessedCnt ++;
				continue;
			}
			menuBar.getMenu(i-applicationMenusProcessedCnt).removeAll();
			populateMenu((JExtendedMenu)menuBar.getMenu(i-applicationMenusProcessedCnt), menus.get(i).getEntry());
		}
	}

	private JMenuBar createJMenuBar() {
		
		JMenuBar menuBar = new JMenuBar();
		populateMenuBar(menuBar);
		return menuBar;
		
	}
	
	/**
	 * Creates one JExtendedMenu per configured menu, named by the menu id and labelled through the
	 * application's label lookup. An unrecognised type becomes DEFAULT.
	 */
	private void populateMenuBar(JMenuBar menuBar) {
		
		List<Menu> menus = getMenuConfiguration().getMenuBarConfiguration().getMenu();
		for(Menu menu : menus) {
			JExtendedMenu mi = new JExtendedMenu();
			mi.setName(menu.getId());
			if (menu.getType() != null) {
				switch(menu.getType()){
				case APPLICATION:
					// On OS X the APPLICATION menu is not added to the bar. Its entries are wired
					// to the native about, preferences and quit hooks instead, and this happens
					// only once across all bars.
					if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) {
						registerSpecialMenuHandlers(menu);
						continue;
					} else {
						mi.setMenuType(JExtendedMenu.MenuType.APPLICATION);
					}
					break;
				case HELP:
					mi.setMenuType(JExtendedMenu.MenuType.HELP);
					break;
				case WINDOW:
					mi.setMenuType(JExtendedMenu.MenuType.WINDOW);
					break;
				default:
					mi.setMenuType(JExtendedMenu.MenuType.DEFAULT);
				}
			}
			mi.setText(Starter.getApplication().getLabel(menu.getLabel()));
			populateMenu(mi, menu.getEntry());
			menuBar.add(mi);
		}
	}
	
	private void populateMenu(JExtendedMenu menu, List<Entry> entries) {
		
		List<String> mergedSpecialWindowHandlers = new ArrayList<String>();
		
		for(Entry entry : entries) {
			String label = null;
			// A label key is resolved through the application, a literal text is used as it is,
			// and with neither the item gets a null label.
			if (entry.getLabel() != null) {
				label = Starter.getApplication().getLabel(entry.getLabel());
			} else if (entry.getText() != null) {
				label = entry.getText();
			}
			if (EntryType.SEPARATOR.equals(entry.getType())) {
				menu.addSeparator();
			}
			else {
				JMenuItem mi;
				if (EntryType.CHECKBOX.equals(entry.getType())) {
					mi = new JCheckBoxMenuItem(label);
				} else if (EntryType.WINDOW.equals(entry.getType())) {
					mi = new JWindowMenuCheckBoxMenuItem(label);
					// A WINDOW entry with a handler class is bound to the first registered window
					// of that class. The class name is remembered so the generated list below does
					// not repeat that window.
					if (entry.getHandlerClass() != null) {
						mergedSpecialWindowHandlers.add(entry.getHandlerClass());
						for(AbstractApplicationWindow win : applicationWindows) {
							if (win.getClass().getName().equals(entry.getHandlerClass())) {
								((JWindowMenuCheckBoxMenuItem)mi).setWindow(win);
								setWindowMenuItemText(mi, win);
								break;
							}
						}
					}
				} else if (EntryType.SUBMENU.equals(entry.getType())) {
					mi = new JExtendedMenu(label);
					mi.setName(entry.getId());
					((JExtendedMenu)mi).setMenuType(JExtendedMenu.MenuType.SUBMENU);
					// Submenus are built recursively from their own child entries.
					populateMenu((JExtendedMenu)mi, entry.getEntry());
				}
				else {
					mi = new JMenuItem(label);
				}
				// The id becomes the component name, which getJMenuItemsByID matches. Every item,
				// submenus included, is given the shared action listener.
				mi.setName(entry.getId());
				mi.addActionListener(menuItemActionListener);
				menu.add(mi);
				if (entry.getAccelerator() != null) {
					setAcceleratorForMenuItem(mi, entry.getAccelerator());
				}
			}
		}
		
		// In Window menus, one checkbox item is added for each registered window not already bound
		// above. A single separator goes before the first added item, and only if the menu already
		// has items. These generated items are not named, so id lookups do not find them.
		if(menu.getMenuType().toString().equals(JExtendedMenu.MenuType.WINDOW.toString())) {
			boolean firstFound = true;
			for (AbstractApplicationWindow window : applicationWindows) {
				if (mergedSpecialWindowHandlers.contains(window.getClass().getName())) {
					continue;
				}
				if (firstFound && menu.getItemCount() > 0) {
					menu.addSeparator();
					firstFound = false;
				}
				JWindowMenuCheckBoxMenuItem mi = new JWindowMenuCheckBoxMenuItem(window.getTitle());
				mi.setWindow(window);
				mi.addActionListener(menuItemActionListener);
				menu.add(mi);
				setWindowMenuItemText(mi, window);
			}
		}
	}
	
	private void setAcceleratorForMenuItem(JMenuItem menuItem, String accelerator) {
		// parse accelerator, e.g. for x: "x"; for ctrl+x: "CTRL+X"; for shift+ctrl+c: SHIFT+CTRL+C
		String token = accelerator.trim();
		try {
			int defaultShortcutMask = Toolkit.getDefaultToolkit()
					.getMenuShortcutKeyMask();
			// A quoted token uses its first character with the platform shortcut mask; for
			// example, "n" in quotes gives Ctrl+N on Windows and Cmd+N on OS X. A bare pair of
			// quotes gives no accelerator.
			if (token.startsWith("\"") && token.endsWith("\"")) {
				if (token.length() > 2) {
					menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(token.charAt(1)), defaultShortcutMask));
				}
			} else {
				// Modifiers are ORed onto the platform shortcut mask, so "SHIFT+S" means
				// shortcut+Shift+S. The last part that is not a modifier becomes the key. Only the
				// parts of a '+' expression are upper-cased, so a token without '+' must already
				// be in upper case, such as F5.
				if (token.indexOf("+") != -1) {
					for(String part : token.split("\\+")) {
						String upperPart = part.toUpperCase();
						if(upperPart.equals("SHIFT")) {
							defaultShortcutMask |= KeyEvent.SHIFT_MASK;
						} else if(upperPart.equals("CTRL")) {
							defaultShortcutMask |= KeyEvent.CTRL_MASK;
						} else if(upperPart.equals("ALT")) {
							defaultShortcutMask |= KeyEvent.ALT_MASK;
						} else {
							token = upperPart;
						}
					}
				}
				// The field is looked up by name through reflection, so "X" is taken as "VK_X"; an
				// unknown name throws NoSuchFieldException, which is only printed, leaving the item
				// with no accelerator.
				menuItem.setAccelerator(KeyStroke.getKeyStroke((Integer) KeyEvent.class.getField(token.startsWith("VK_")?token:"VK_"+token).get(Integer.class), defaultShortcutMask));
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each handler method is looked up by name on the listener's class. A missing method throws
	 * NoSuchMethodException, which is printed, and that hook stays unset. Agent applications still
	 * get the quit handler.
	 */
	private void registerSpecialMenuHandlers(Menu menu) {
		if (specialMenuBarHandlersRegistered) return;
		specialMenuBarHandlersRegistered = true;
		for(Entry entry : menu.getEntry()) {
			if (entry.getType() == EntryType.SEPARATOR) continue;
			try {
				if (Starter.getApplication().isAgent() == false) {
					if (ABOUT_MENUITEM_ID.equals(entry.getId())) {
						OSXAdapter.setAboutHandler(menuItemActionListener, menuItemActionListener.getClass().getMethod("handleAbout", (Class[])null));
					} else if (PREFERENCES_MENUITEM_ID.equals(entry.getId())) {
						OSXAdapter.setPreferencesHandler(menuItemActionListener,  menuItemActionListener.getClass().getMethod("handlePreferences", (Class[])null));					
					}
				}
				if (QUIT_MENUITEM_ID.equals(entry.getId())) {
					OSXAdapter.setQuitHandler(menuItemActionListener, menuItemActionListener.getClass().getMethod("handleQuit", (Class[])null));
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	private void setWindowMenuItemText(JMenuItem mi,
			AbstractApplicationWindow win) {
		// The item is checked only for the visible, active window. A minimized (ICONIFIED) window
		// gets a diamond prefix on its text. The prefix is added to the current text, so this is
		// meant for freshly built items.
		mi.setSelected(win.isActive() && win.isVisible());
		if ((win.getExtendedState() & JFrame.ICONIFIED) > 0) {
			mi.setText("◆ "+mi.getText());
		}
	}

	public void showWindow(AbstractApplicationWindow window) {
		// Saved geometry is restored only when the window is not yet visible, so showing an open
		// window again keeps its current position and size.
		showWindow(window, !window.isVisible());
	}
	
	public void showWindow(final AbstractApplicationWindow window, boolean restoreState) {
		if(restoreState) {
			restoreSavedWindowState(window);
		}
		if (Starter.getApplication().getPlatform() == AbstractApplication.Platform.OS_X) { 
			OSXAdapter.requestForeground();
		}
		// Forcing always-on-top for a moment pushes the window in front of others; the earlier
		// flag is then put back. The Window menus are rebuilt afterwards so their check marks
		// follow the new front window.
		boolean wasAlwaysOnTop = window.isAlwaysOnTop();
		window.setVisible(true);
		window.setAlwaysOnTop(true);
		window.toFront();
		window.requestFocus();
		window.setAlwaysOnTop(wasAlwaysOnTop);
		updateWindowMenus();
	}
	
	public boolean isMenuItemEnabled(String id) {
		// With a null target, only the global states stored under this are consulted before the
		// configuration.
		return isMenuItemEnabled(null, id);
	}
	
	/**
	 * A stored state (global first, then per target) wins over the configuration. An id that
	 * appears in neither gives false.
	 */
	public boolean isMenuItemEnabled(Object target, String id) {
		boolean ret = false;
		if (hasCustomMenuItemState(target, id)) {
			return getCustomMenuItemState(target, id, false);
		} else {
			Entry entry = getMenuConfiguration().getEntryByID(id);
			if (entry != null) {
				// An entry with no enabled attribute is disabled, as in updateMenuItemStatesForEntries.
				return entry.isEnabled() != null?entry.isEnabled():false;
			}
		}
		return ret;
	}
	
	/**
	 * Reports only the stored checked state, with false when none exists, and never reads the
	 * widgets.
	 */
	public boolean isMenuItemChecked(Object target, String id) {
		return getCustomCheckBoxMenuItemState(target, id, false);
	}
	
	public void setMenuItemChecked(String id, boolean checked) {
		setMenuItemChecked(null, id, checked);
	}
	
	public void setMenuItemChecked(Object target, String id, boolean checked) {
		setMenuItemChecked(target, id, checked, true);
	}
	
	/**
	 * When saveItem is true, the state is recorded under the target, or under this when the target
	 * is null. Widgets are then updated in the target's bar, or in every bar for a null target. An
	 * id missing from the configuration is only logged, and nothing is stored.
	 */
	private void setMenuItemChecked(Object target, String id, boolean checked, boolean saveItem) {
		Collection<JMenuItem> jMenuItems = null;
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if (entry != null) {
			if (saveItem) {
				Object saveTarget = target;
				if (saveTarget == null) {
					saveTarget = this;
				}
				if(!checkBoxMenuItemStates.containsKey(saveTarget))
					checkBoxMenuItemStates.put(saveTarget, new HashMap<String,Boolean>());
				checkBoxMenuItemStates.get(saveTarget).put(id, checked);
			}
			jMenuItems = getJMenuItemsByID(target, id);
			if (jMenuItems != null) {
				for(JMenuItem jMenuItem : jMenuItems) {
					jMenuItem.setSelected(checked);
				}
			}
		} else {
			if (logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, "No menu item found with id=\""+id+"\"");	
		}
	}
	
	public void enableMenuItem(String id) {
		setMenuItemEnabled(null, id, true);
	}
	
	public void enableMenuItem(Object target, String id) {
		setMenuItemEnabled(target, id, true);
	}
	
	public void disableMenuItem(String id) {
		setMenuItemEnabled(null, id, false);
	}
	
	public void disableMenuItem(Object target, String id) {
		setMenuItemEnabled(target, id, false);
	}
	
	public void setMenuItemEnabled(String id, boolean enabled) {
		setMenuItemEnabled(null, id, enabled);
	}
	
	public void setMenuItemEnabled(Object target, String id, boolean enabled) {
		setMenuItemEnabled(target, id, enabled, true);
	}
	
	/**
	 * Works like setMenuItemChecked but for the enabled flag. The public overloads always record
	 * the state; the replay paths pass false.
	 */
	private void setMenuItemEnabled(Object target, String id, boolean enabled, boolean setState) {
		Collection<JMenuItem> jMenuItems = null;
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if (entry != null) {
			if (setState) {
				Object saveTarget = target;
				if (saveTarget == null) {
					saveTarget = this;
				}
				if(!menuItemStates.containsKey(saveTarget))
					menuItemStates.put(saveTarget, new HashMap<String,Boolean>());
				menuItemStates.get(saveTarget).put(id, enabled);
			}
			jMenuItems = getJMenuItemsByID(target, id);
			if (jMenuItems != null) {
				for(JMenuItem jMenuItem : jMenuItems) {
					jMenuItem.setEnabled(enabled);
				}
			}
		} else {
			if (logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, "No menu item found with id=\""+id+"\"");	
		}
	}
	
	private List<JMenuItem> getJMenuItemsByID(Object target, String id) {
		List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
		Collection<JMenuBar> menuBarsForTarget;
		// A null target searches every bar. A target without a bar returns an empty list and logs
		// at FINE.
		if (target == null) {
			menuBarsForTarget = applicationMenus.values();
		} else {
			menuBarsForTarget = new ArrayList<JMenuBar>();
			JMenuBar menuForTarget = applicationMenus.get(target);
			if (menuForTarget == null) {
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, "Could not get menu items by id (\""+id+"\") because the specified target has no menu.");
				return menuItems;
			}
			menuBarsForTarget.add(menuForTarget);
		}
		for(JMenuBar menuBar : menuBarsForTarget) {
			int menuCount = menuBar.getMenuCount();
			for (int i=0; i<menuCount; i++) {
				menuItems.addAll(findJMenuItemsByIDInJMenu(id, menuBar.getMenu(i)));
			}
		}
		if (logger.isLoggable(Level.WARNING)) {
			if (menuItems.size() == 0 && getMenuConfiguration().getEntryByID(id) == null)
				logger.log(Level.WARNING, "No menu item found with id=\""+id+"\"");	
		}
		return menuItems;
	}

	/**
	 * Searches depth-first. Because a JMenu is also a JMenuItem, a submenu whose name matches is
	 * returned along with any matching children. Separators come back from getItem as null and are
	 * skipped.
	 */
	private List<JMenuItem> findJMenuItemsByIDInJMenu(String id, JMenu jMenu) {
		List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
		int itemCount = jMenu.getItemCount();
		for(int i=0; i<itemCount; i++) {
			JMenuItem menuItem = jMenu.getItem(i);
			if (menuItem != null) {
				if (menuItem instanceof JMenu) {
					menuItems.addAll(findJMenuItemsByIDInJMenu(id, (JMenu)menuItem));
				}
				if (id.equals(menuItem.getName())) {
					menuItems.add(menuItem);
				}
			}
		}
		return menuItems;
	}

	/**
	 * Returns null for an id missing from the configuration, as do the two lookups that follow.
	 */
	@SuppressWarnings("static-method")
	public String getHandlerClassForMenuByID(String id) {
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if (entry != null) {
			return entry.getHandlerClass();
		}
		return null;
	}
	
	@SuppressWarnings("static-method")
	public String getHandlerMethodForMenuByID(String id) {
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if (entry != null) {
			return entry.getHandlerMethod();
		}
		return null;
	}

	@SuppressWarnings("static-method")
	public String getDataForMenuByID(String id) {
		Entry entry = getMenuConfiguration().getEntryByID(id);
		if (entry != null) {
			return entry.getData();
		}
		return null;
	}

	public void closeWindows() {
		for (AbstractApplicationWindow window : applicationWindows) {
			// The events are queued rather than handled at once, so each window's own closing
			// listeners run later on the event thread, after this loop has finished.
			window.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		}
	}

	public void closeCurrentWindow() {
		AbstractApplicationWindow window = getFrontmostWindow();
		if (window != null) {
			window.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		}
	}

	public void minimizeCurrentWindow() {
		for (AbstractApplicationWindow window : applicationWindows) {
			if (window.isVisible() && window.isActive()) {

				// ORing ICONIFIED keeps the other extended-state bits. Only the first visible,
				// active window is affected.
				window.setExtendedState(window.getExtendedState() | JFrame.ICONIFIED);
				break;
			}
		}
	}

	public void zoomCurrentWindow() {
		for (AbstractApplicationWindow window : applicationWindows) {
			if (window.isVisible() && window.isActive()) {
				window.setExtendedState(window.getExtendedState() | JFrame.MAXIMIZED_BOTH);
				break;
			}
		}
	}

	/**
	 * Shows the window registered after the active one, wrapping around from the last window to
	 * the first; for example, with [A, B, C], B active gives C and C active gives A. Nothing
	 * happens when no window is active. Saved geometry is not restored.
	 */
	public void showNextWindow() {
		AbstractApplicationWindow frontmostWindow = null; 
		for (AbstractApplicationWindow window : applicationWindows) {
			if (frontmostWindow != null) {
				showWindow(window, false);
				return;
			}
			if (window.isVisible() && window.isActive()) {
				frontmostWindow = window;
			}
		}
		if (frontmostWindow != null) {
			showWindow(applicationWindows.get(0), false);
		}
	}

	public MenuConfiguration getMenuConfiguration() {
		return menuConfiguration;
	}

}

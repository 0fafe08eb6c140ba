package monitor.architecture.generic.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.event.DebugEventListener;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.misc.FileExtensionFilter;
import monitor.ui.AboutDialog;
import monitor.ui.MainWindow;
import monitor.ui.MenuBuilder;
import monitor.ui.MessageWindow;
import monitor.ui.ToolBarBuilder;
import monitor.ui.UIManager;
import monitor.ui.components.FileChooser;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.DockingPort;

/**
 * Monitor Program architecture user interface abstract base class.
 */

public abstract class UserInterface implements SessionListener, StatusListener,
        DebugEventListener
{
	/**
	 * Must stay equal to the number of EVENT_CONFIG_RECENTn constants, because each entry read
	 * from the recent files list is shown through one of those five actions.
	 */
	static final int MAX_NUM_OF_RECENT_FILES = 5;
	
	/**
	 * Null when the location could not be resolved; storePersistentProperties then writes nothing.
	 * It is still set when the file does not exist yet, so the first exit creates it.
	 */
	protected File persistentPropertiesFile;

	private Properties persistentProperties;
	
	protected Architecture arch;

    /**
     * Reference to shared UIManager object.
     */
    protected UIManager uiManager;

    /**
     * Reference to main application frame.
     */
    protected JFrame mainFrame;

    /**
     * Null until a configuration has been loaded or saved, and again after a new configuration.
     * While it is null, a plain save falls through to save-as.
     */
    protected String configFileName;

    protected FileChooser configFileChooser;

    /**
     * Set while a compile, load or session restart runs on a worker thread. postEventUpdateUI
     * turns off every debug action while it is true.
     */
    protected boolean isCompilingLoading;

    /**
     * True between onSessionPreStart and onSessionStart, so "Restart session" cannot be chosen
     * while a session is still starting.
     */
    protected boolean isStartingSession;

    /**
     * Together with isContinue, this decides whether "Stop" is offered. Stop is enabled only while
     * a single step or a continue is in progress.
     */
    protected boolean isSingleStep;

    protected boolean isContinue;

    private Map<Object, String> stringMap;

    private Map<String, Object> properties;
    
    protected InstructionDisplayManager instructionDisplayManager;

    public static final String PROPERTY_SHOW_DEBUG_WINDOW = "show_debug_window";

    public static final String COMP_DEBUG_MSGS_NAME = "debug_msgs";

    /**
     * Initialize architecture UI object.
     */
    public UserInterface(Architecture arch)
    {
        // The listener is registered here, so session callbacks can come before preInit or init
        // has run.
        this.arch = arch;
        this.properties = new HashMap<String, Object>();
        this.stringMap = new HashMap<Object, String>();
        this.persistentProperties = new Properties();
        this.isCompilingLoading = false;
        // registerComponents unboxes this property without a null check, so this default must be
        // in place before preInit runs.
        this.setProperty(PROPERTY_SHOW_DEBUG_WINDOW, false);
        this.arch.addSessionListener(this);
    }

	public Architecture getArchitecture()
	{
		return arch;
	}

	public abstract void cleanup();
    
    /**
     * Get a reference to the shared UIManager object.
     * 
     * @return Reference to a UIManager object.
     */
    public UIManager getUIManager()
    {
        return uiManager;
    }
    
    /**
     * Perform initialization of UI before the UIManager has been initialized.
     * Implementations must call this method.
     * @param uiManager Reference to UIManager.
     * @return true if the initialization process was successful, false if otherwise.
     */
    public boolean preInit(String[] args, UIManager uiManager)
    {
    	this.uiManager = uiManager;
    	
    	// The arguments are parsed before registerComponents runs, because a -debug flag decides
    	// whether the debug message window gets registered.
    	for (int i = 0; i < args.length; i++)
    	{
    		if (args[i].equalsIgnoreCase("-debug"))
    			this.setProperty(PROPERTY_SHOW_DEBUG_WINDOW, true);
    	}
    	
    	// The && chain stops at the first step that returns false, so later steps never run. The
    	// order matters: the string table must exist before anything shows text, and the debug
    	// component must be registered before registerLoggerInterfaces looks it up.
    	boolean result = this.initPersistentProperties()
    			&& this.initStringTable()
    			&& this.registerComponents()
    			&& this.registerLoggerInterfaces();
    	
    	return result;
    }

    /**
     * Perform initialization after the UIManager is initialized.
     * Implementations must call this method.
     * @return true if the initialization process was successful, false if otherwise.
     */
    public boolean init(JFrame mainFrame)
    {
        // The frame is stored before updateMainTitle and before the window listener is added,
        // since both the exit handler and the title use it.
        this.mainFrame = mainFrame;
        
        updateMainTitle();
        
		//Register listener for exit
		mainFrame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// The same path as the Exit menu item, so closing the window also asks about
				// unsaved configuration changes and ends an active session.
				UserInterface.this.handleExitEvent(EVENT_EXIT, null);
				UserInterface.this.cleanup();
			}
		}
		);
		
		// Created before the handlers and actions are registered, so subclasses can rely on it
		// being present from then on.
		this.instructionDisplayManager = 
			createInstructionDisplayManager();
        
        // initEventActions needs the handlers registered first, because it looks up the actions
        // that uiManager keeps for these event IDs.
        boolean result = this.registerDockableWindows()
	        && this.registerEventHandlers()
	        && this.initEventActions();
        
        return result;
    }
    
    /**
     * Create menus.
     * @param menuBuilder Reference to menu builder.
     * @return true if no errors occurred, false if otherwise.
     */
    public boolean buildMenus(MenuBuilder menuBuilder)
    {
    	boolean result = this.buildAppMenus(menuBuilder)
    		&& this.buildWindowsMenu(menuBuilder)
    		&& this.buildHelpMenu(menuBuilder);
        
        return result;    	
    }
    
    /**
     * Build tool bar.
     * @param toolBarBuilder Tool bar builder.
     * @return true if no errors occurred, false if otherwise.
     */
    public boolean buildToolBar(ToolBarBuilder toolBarBuilder)
    {
    	return this.buildActionsToolBar(toolBarBuilder);
    }

    public boolean initDockingLayout(DockingPort dockingPort)
    {
        return true;
    }

    /**
     * Set a User Interface property.
     * @param name Name of property.
     * @param value Property value object.
     */
    public void setProperty(String name, Object value)
    {
        // Keys are property names such as PROPERTY_SHOW_DEBUG_WINDOW. Setting a name again
        // replaces its earlier value.
        properties.put(name, value);
    }
    
    /**
     * Get a User Interface property.
     * @param name Name of property.
     * @return Property value object or null if the property does not exist.
     */
    public Object getProperty(String name)
    {
    	return properties.get(name);
    }
    
    /**
     * Set a String mapping.
     * @param id Object ID.
     * @param str String to be associated with this ID.
     */
    public void setString(Object id, String str)
    {
    	// IDs are compared as map keys, which for the STR_ constants means by identity.
    	stringMap.put(id, str);
    }
    
    /**
     * Get a String from the String map.
     * @param id Object ID.
     * @return String associated with the specified ID or null if no such mapping exists.
     */
    public String getString(Object id)
    {
    	return stringMap.get(id);
    }
    
    /**
     * Returns the loading/compiling in progress status.
     * @return <CODE>true</CODE> if the loading/compiling is in progress
     */
    public boolean isCompilingLoading()
    {
        return isCompilingLoading;
    }
    
    /**
     * Get the number of spaces that represent the TAB character.
     * @return The number of spaces.
     */
    public int getTabSize()
    {
        return 4;
    }
    
    /**
     * Get a reference to the architecture instruction display implementation.
     * @return Reference to architecture instruction display.
     */
    public abstract InstructionDisplay getInstructionDisplay();
    
    /**
     * Get a reference to the architecture memory display implementation.
     * @return Reference to architecture memory display.
     */
    public abstract MemoryDisplay getMemoryDisplay(); 
    
    //*************************
    // Global event handlers
    //*************************
    
    /**
     * Handler for EXIT event.
     * @param eventId Event ID.
     * @param event Event information. 
     */
    public void handleExitEvent(Object eventId, ActionEvent event)
    {
        // Event IDs are unique Object instances, so identity comparison is enough to tell events
        // apart.
        if (eventId == EVENT_EXIT)
        {
            if (this.arch.hasConfigChanged())
            {
                // On Yes the save runs under EVENT_EXIT, which both save handlers accept. Exit
                // then goes on whatever the save returns. Only Cancel stops the exit.
                switch (JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(), 
                		this.getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT), 
                		this.getString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE), JOptionPane.YES_NO_CANCEL_OPTION))
                {
                    case JOptionPane.YES_OPTION:
                        this.handleConfigSaveEvent(eventId, event);
                        break;
                    
                    case JOptionPane.CANCEL_OPTION:
                        return;
                    
                    default:
                        break;
                }
            }
            
            // An active debug session is ended before the frame is disposed.
            Debugger debugger = this.arch.getDebugger();

            if (debugger != null && debugger.isInSession())
            	this.arch.endSession();

            // Persistent properties are written only on this exit path.
            this.storePersistentProperties();
            
            mainFrame.dispose();
            System.exit(0);
        }
    }

    /**
     * Handler for ABOUT event.
     * @param eventId Event ID.
     * @param event Event information. 
     */
    public void handleAboutEvent(Object eventId, ActionEvent event)
    {
        if (eventId == EVENT_ABOUT)
        {
            new AboutDialog(mainFrame, true).setVisible(true);
        }
    }
    
    //*****************************
    // Configuration event handlers
    //*****************************
    
    /**
     * Handler for configuration events. Global handler that calls specific event handlers.
     * @param eventId Event ID.
     * @param event Event information. 
     */
    public void handleConfigEvent(Object eventId, ActionEvent event)
    {
        // A new configuration also clears the session and forgets the file name, so the next save
        // asks for a file.
        if (eventId == EVENT_CONFIG_NEW)
        {
            this.arch.newConfig();
            this.arch.clearSession();
            this.configFileName = null;
        }
        else if (eventId == EVENT_CONFIG_LOAD)
        {
            // The session is cleared only when a configuration was really loaded. A cancelled
            // dialog or a failed load leaves it as it was.
            if (this.handleConfigLoadEvent(eventId, event))
                this.arch.clearSession();
        }
        else if (eventId == EVENT_CONFIG_SAVE)
        {
            this.handleConfigSaveEvent(eventId, event);
        }
        else if (eventId == EVENT_CONFIG_SAVE_AS)
        {
            this.handleConfigSaveAsEvent(eventId, event);
        }
        else if (eventId == EVENT_CONFIG_RECENT1 || eventId == EVENT_CONFIG_RECENT2 ||
        		 eventId == EVENT_CONFIG_RECENT3 || eventId == EVENT_CONFIG_RECENT4 ||
        		 eventId == EVENT_CONFIG_RECENT5)
        {
        	// Same rule as for a normal load: the session is cleared only if the recent file
        	// loaded.
        	if (this.handleConfigRecent(eventId, event))
        		this.arch.clearSession();
        }
        else if (eventId == EVENT_CONFIG_SAMPLE_WIZARD)
        {
        	this.handleConfigSampleWizard(eventId, event);
        }
        
        // Runs for every configuration event, including cancelled ones, so the title and the
        // enabled actions always reflect the current state.
        this.postEventUpdateUI(eventId, event);
    }
    
    /**
     * Does nothing here and reports that the event was not handled. Subclasses override it to
     * provide the sample wizard.
     */
    protected boolean handleConfigSampleWizard(Object eventId, ActionEvent event)
    {
    	return false;
    }
    
    /**
     * Handler for load configuration events.
     * @param eventId Event ID.
     * @param event Event information. 
     * @return <CODE>true</CODE> if the handler performed the necessary action, 
     * <CODE>false</CODE> if otherwise (e.g. if the event is not handled by this 
     * specific handler.).
     */
    protected boolean handleConfigLoadEvent(Object eventId, ActionEvent event)
    {
        // Cancel in the "save changes?" prompt aborts the load. Yes saves through
        // handleConfigEvent, which may open the save-as dialog first.
        if (eventId == EVENT_CONFIG_LOAD)
        {
            MainWindow mainWndI = uiManager.getMainWindow();
            JFrame mainFrame = mainWndI.getFrame();
            
            // Check for modified config
            if (this.arch.hasConfigChanged())
            {
                switch (JOptionPane.showConfirmDialog(mainFrame, 
                		this.getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
                		this.getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE), JOptionPane.YES_NO_CANCEL_OPTION))
                {
                    case JOptionPane.YES_OPTION:
                        this.handleConfigEvent(EVENT_CONFIG_SAVE, event);
                        break;
                    
                    case JOptionPane.CANCEL_OPTION:
                        return false;
                        
                    case JOptionPane.NO_OPTION:
                    	break;
                }
            }

            FileChooser fileChooser = this.getConfigFileChooser();
            
            if (fileChooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
            {
                // The old configuration is discarded before the path is even resolved. If anything
                // below fails, a fresh empty configuration stays and configFileName stays null.
                this.arch.newConfig();
                this.configFileName = null;
                
                String fileName;
                
                try
                {
                    fileName = fileChooser.getSelectedFile().getCanonicalPath();
                }
                catch (IOException e)
                {
                    JOptionPane.showMessageDialog(mainFrame, "Could not resolve configuration file path. (" + e + ")", 
                    		this.getString(STR_PROGRAM_BASE_NAME) + " - Load configuration", JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                File f = new File(fileName);
                
                // If the typed name does not exist, each extension of the selected filter is tried
                // in turn and the first existing file wins. For example, "proj" becomes
                // "proj.<ext>". If none matches, the original name goes to loadConfig and its
                // error is shown.
                if (!(f.exists() && f.isFile()))
                {
                    FileFilter fileFilter = fileChooser.getFileFilter();
                    
                    if (fileFilter instanceof FileExtensionFilter)
                    {
                        String[] fileExts = ((FileExtensionFilter)fileFilter).getFileExtensions();
                        
                        for (int i = 0; i < fileExts.length; i++)
                        {
                            String newFilePath = fileName + '.' + fileExts[i];
                            File newFile = new File(newFilePath);
                            
                            if (newFile.exists() && newFile.isFile())
                            {
                                fileName = newFilePath;
                                fileChooser.setSelectedFile(newFile);
                                break;
                            }
                        }
                    }
                }

                Cursor cursor = mainWndI.getCursor();
                // The finally block restores the cursor on success and on failure alike.
                mainWndI.setCursor(uiManager.getWaitCursor());
                
                try
                {
                    this.arch.loadConfig(fileName);
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(mainFrame, "Error loading configuration file. (" + e + ")", 
                    		this.getString(STR_PROGRAM_BASE_NAME) + " - Load configuration", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                finally
                {
                    mainWndI.setCursor(cursor);
                }
                
                // configFileName is only set after a successful load, so a failed load never
                // leaves a stale name in the title.
                this.configFileName = fileName;
                
                // Moves the loaded file to the top of the recent files list and rebuilds the menu.
                this.logToRecentFilesList(this.configFileName);
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Handler for save configuration events.
     * @param eventId Event ID.
     * @param event Event information. 
     * @return <CODE>true</CODE> if the handler performed the necessary action, 
     * <CODE>false</CODE> if otherwise (e.g. if the event is not handled by this 
     * specific handler.).
     */
    protected boolean handleConfigSaveEvent(Object eventId, ActionEvent event)
    {
        // Also accepts EVENT_EXIT, because the exit prompt saves through this handler.
        if (!(eventId == EVENT_CONFIG_SAVE || eventId == EVENT_EXIT))
            return false;
        
        // With no known file name this falls through to save-as, so the user picks a file.
        if (configFileName == null)
        {
            return this.handleConfigSaveAsEvent(eventId, event);
        }
        else
        {
            MainWindow mainWndI = uiManager.getMainWindow();
            Cursor cursor = mainWndI.getCursor();
            mainWndI.setCursor(uiManager.getWaitCursor());
            
            try
            {
                this.arch.saveConfig(this.configFileName);
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), 
                		"Error saving configuration file. (" + e + ")", 
                		this.getString(STR_PROGRAM_BASE_NAME) + " - Save configuration", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            finally
            {
                mainWndI.setCursor(cursor);
            }
        }
        
        // Re-saving an existing file still moves it to the top of the recent files list.
        this.logToRecentFilesList(this.configFileName);

        return true;
    }
    
    /**
     * Handler for save configuration as events.
     * @param eventId Event ID.
     * @param event Event information. 
     * @return <CODE>true</CODE> if the handler performed the necessary action, 
     * <CODE>false</CODE> if otherwise (e.g. if the event is not handled by this 
     * specific handler.).
     */
    protected boolean handleConfigSaveAsEvent(Object eventId, ActionEvent event)
    {
        // Accepts plain save and exit as well, since handleConfigSaveEvent falls through to this
        // handler when no file name is known yet.
        if (!(eventId == EVENT_CONFIG_SAVE_AS || eventId == EVENT_CONFIG_SAVE || eventId == EVENT_EXIT))
            return false;
        
        MainWindow mainWndI = uiManager.getMainWindow();
        JFrame mainFrame = mainWndI.getFrame();
        FileChooser fileChooser = this.getConfigFileChooser();
        
        if (fileChooser.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
        {
            String fileName;
            
            try
            {
                fileName = fileChooser.getSelectedFile().getCanonicalPath();
            }
            catch (IOException e)
            {
                JOptionPane.showMessageDialog(mainFrame, "Could not resolve configuration file path. (" + e + ")", 
                		this.getString(STR_PROGRAM_BASE_NAME) + " - Save configuration", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            // An extension is appended when the last dot does not come after the last separator,
            // that is, when the file name part has no dot. For example, "/home/u/proj" becomes
            // "/home/u/proj.<first ext>", while "/home/u/proj.cfg" is kept. Only the first
            // extension of the selected filter is used.
            int lastSep = fileName.lastIndexOf(File.separatorChar);
            int lastDot = fileName.lastIndexOf('.');
            
            if (lastDot < lastSep)
            {
	            FileFilter fileFilter = fileChooser.getFileFilter();
	            
	            if (fileFilter instanceof FileExtensionFilter)
	                fileName += "." + ((FileExtensionFilter)fileFilter).getFileExtensions()[0];
            }
            
            Cursor cursor = mainWndI.getCursor();
            mainWndI.setCursor(uiManager.getWaitCursor());
            
            try
            {
                this.arch.saveConfig(fileName);
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(mainFrame, "Error saving configuration file. (" + e + ")", 
                		this.getString(STR_PROGRAM_BASE_NAME) + " - Save configuration", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            finally
            {
                mainWndI.setCursor(cursor);
            }
            
            // configFileName is updated only after a successful write, so a failed save-as keeps
            // the previous target file.
            this.configFileName = fileName;
            
            this.logToRecentFilesList(this.configFileName);
            
            return true;
        }
        
        return false;
    }
	
    /**
     * Logs the filename of a config file to the recent files list, stored in the file
     * given by the architecture's recent config file location.
     * @param fileName The name of the file to add to the recent files list.
     * @return True if the writing was successful, false if an error occurred.
     */
	protected boolean logToRecentFilesList(String fileName)
	{
		// The returned value is used directly as the path of the list file.
		String RECENT_FILES_LOG = arch.getRecentConfigFilesListPath();
		String recentFilesList[] = new String[MAX_NUM_OF_RECENT_FILES];
		
		try
		{
			FileInputStream fstream = new FileInputStream(RECENT_FILES_LOG);
			DataInputStream in = new DataInputStream(fstream);
			// A missing or unreadable list file is only logged. The rewrite below then starts from
			// an empty list.
			for(int counter = 0; in.available() != 0 && counter < MAX_NUM_OF_RECENT_FILES; counter++)
					recentFilesList[counter] = in.readLine();
			in.close();
		}
		catch(Exception e)
		{
			Logger.error("Error logging to recent files list: " + e);
		}
		//Write all of the info to the file
		try
        {
                // The file is truncated and rewritten. The new name always becomes line 1.
                FileOutputStream out = new FileOutputStream(RECENT_FILES_LOG, false);
                PrintStream p = new PrintStream(out);
                p.println(fileName);
                int index = 0;


                boolean copyExists = false;

                //Copy the old info back to the file excluding any old copies of the file name we are adding
                for(; index < (MAX_NUM_OF_RECENT_FILES-1) && recentFilesList[index] != null; index++)
                {
                	if(recentFilesList[index].equals(fileName) != true)
                		p.println(recentFilesList[index]);
                	else
                		copyExists = true;
                }
                
                // When a duplicate was skipped, a slot is free, so the fifth old entry is kept. For
                // example, adding c to a,b,c,d,e turns c,a,b,d into c,a,b,d,e.
                if(copyExists && recentFilesList[index] != null && recentFilesList[index].equals(fileName) != true)
                	p.println(recentFilesList[index]);
                
                p.close();
        }
        catch(Exception e)
        {
                System.err.println("Error writing to file");
                return false;
        }

		// The menu is rebuilt only when the write succeeded.
		this.rebuildRecentFilesMenu();
		return true;
	}

	/**
	 * Replaces the "Open Recent Configuration File" submenu in place. Both lookups go by label
	 * text, so they must keep matching the labels used in buildMonitorMenu.
	 */
	public void rebuildRecentFilesMenu()
	{
		//Find the location of the Monitor menu
		int locationOfMonitorMenu = getLocationOfMenuItem(uiManager.getMainWindow().getMainMenuBar(), "Monitor");
		//Get a reference to the monitor menu
		JMenu monitorMenu = uiManager.getMainWindow().getMainMenuBar().getMenu(locationOfMonitorMenu);
		int locationOfRecentFilesMenu = getLocationOfMenuItem(monitorMenu, "Open Recent Configuration File");
		//Remove the old version of recent files
		uiManager.getMainWindow().getMainMenuBar().getMenu(locationOfMonitorMenu).remove(locationOfRecentFilesMenu);
		//Add the new version of recent files
		
		MenuBuilder menuBuilder = new MenuBuilder(uiManager.getMainWindow().getMainMenuBar());
		// The submenu is inserted again at the index of the removed one, so its position in the
		// Monitor menu does not change.
		menuBuilder.reopenMenu(locationOfMonitorMenu);
        menuBuilder.beginMenuAtIndex("Open Recent Configuration File",locationOfRecentFilesMenu);
        // Called again to give the recent file actions their new names. As a side effect, every
        // program and debug action is reset to disabled until the next postEventUpdateUI.
        this.initEventActions();
        
        int numberOfRecentFiles = getNumberOfRecentFiles();
        
        if(numberOfRecentFiles >= 1)
        	menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_RECENT1));
        if(numberOfRecentFiles >= 2)
        	menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_RECENT2));
        if(numberOfRecentFiles >= 3)        
        	menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_RECENT3));
        if(numberOfRecentFiles >= 4)
        	menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_RECENT4));
        if(numberOfRecentFiles >= 5)
        	menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_RECENT5));
        
        // The first endMenu closes the submenu, the second closes the reopened Monitor menu.
        menuBuilder.endMenu();
        menuBuilder.endMenu();
    }
	
	/**
	 * Returns the location within the given JMenu of a given String. If the String is
	 * not a top level item within the Menu, -1 is returned.
	 * @param menu The menu to search over.
	 * @param name The name of the component to search for.
	 * @return The location within the JMenu of the given String.
	 */
	
	public int getLocationOfMenuItem(JMenu menu,String name)
	{
		// Returns the index of the first item whose text equals name exactly, or -1 if there is
		// none.
		int result = -1;
		int itemCount = menu.getMenuComponentCount();
		JMenuItem item;
		boolean finished = false;
		for(int j = 0; j < itemCount  && finished == false; j++)
		{
			// Swing's getItem returns null for separators and for components that are not menu
			// items, so those entries are skipped.
			if((item = menu.getItem(j)) != null)
				if(item.getText().equals(name))
				{
					finished = true;
					result = j;
				}
		}
		return result;		
	}
	
	// Same search as above, over the menus of a menu bar
	public int getLocationOfMenuItem(JMenuBar menuBar,String name)
	{
		// Returns -1 when no top-level menu has that title.
		int result = -1;
		int itemCount = menuBar.getMenuCount();
		JMenuItem item;
		boolean finished = false;
		for(int j = 0; j < itemCount  && finished == false; j++)
		{
			if((item = menuBar.getMenu(j)) != null)
				if(item.getText().equals(name))
				{
					finished = true;
					result = j;
				}
		}
		return result;		
	}        
	
	/**
	 * Returns the number of items in the recent files menu.
	 * @return The number of items in the recent files menu.
	 */
	int getNumberOfRecentFiles()
	{
		// Counts down from slot 5 and stops at the first slot that has a name, so the result is
		// the highest filled position. For a list file with 3 lines: 5 and 4 are empty, 3 is
		// filled, so the result is 3. Each check reads the file again.
		int result = MAX_NUM_OF_RECENT_FILES;
		boolean finishedSearching = false;
		for(int j = 0; j < MAX_NUM_OF_RECENT_FILES  && finishedSearching == false; j++)
		{
			if(getRecentFileName(MAX_NUM_OF_RECENT_FILES - j) == null)
				result--;
			else
				finishedSearching = true;
		}
		return result;
		
	}
	
	/**
	 * Returns the filename of the Nth most recent file. 1 is treated as the number
	 * of the most recent file, 2 as the second most recent, etc...
	 * @param number The position of the file to return
	 * @return The filename of the Nth most recent file.
	 */
	protected String getRecentFileName(int number)
	{
		// Position 1 is the first line. The result is null when the file has fewer lines than
		// number, or when it cannot be read.
		String RECENT_FILES_LOG = this.arch.getRecentConfigFilesListPath();
		String result = null;

		try
        {
                FileInputStream fstream = new FileInputStream(RECENT_FILES_LOG);
                DataInputStream in = new DataInputStream(fstream);
                // Lines are only skipped while data remains, so asking for position 5 in a 2-line
                // file reads 2 lines and then returns null.
                for(int j = 0; j < number - 1; j ++)
                	if(in.available() != 0)
                		in.readLine();
                	
                if(in.available() != 0)
                	result = in.readLine();
                in.close();
        }
        catch(Exception e)
        {
                System.err.println("File input error");
        }
        
        return result;
	}
	
	/**
     * Handler for recent file load events.
     * @param eventId Event ID.
     * @param event Event information. 
     * @return <CODE>true</CODE> if the handler performed the necessary action, 
     * <CODE>false</CODE> if otherwise (e.g. if the event is not handled by this 
     * specific handler.).
     */
	protected boolean handleConfigRecent(Object eventId, ActionEvent event)
	{
        // Shares the "save changes?" prompt with handleConfigLoadEvent. Cancel aborts, Yes saves
        // first.
        if (!(eventId==EVENT_CONFIG_RECENT1 || eventId == EVENT_CONFIG_RECENT2 ||
        	  eventId == EVENT_CONFIG_RECENT3 || eventId == EVENT_CONFIG_RECENT4 ||
        	  eventId == EVENT_CONFIG_RECENT5))
            return false;
                
        MainWindow mainWndI = uiManager.getMainWindow();
        JFrame mainFrame = mainWndI.getFrame();

        // Check for modified config
        if (this.arch.hasConfigChanged())
        {
            switch (JOptionPane.showConfirmDialog(mainFrame, 
            		this.getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG),
            		this.getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE), JOptionPane.YES_NO_CANCEL_OPTION))
            {
                case JOptionPane.YES_OPTION:
                    this.handleConfigEvent(EVENT_CONFIG_SAVE, event);
                    break;
                
                case JOptionPane.CANCEL_OPTION:
                    return false;
                    
                case JOptionPane.NO_OPTION:
                	break;
            }
        }
        
		String fileName;
        
        // Maps the event to a list position. Any other recent event falls through to position 5.
        if(eventId == EVENT_CONFIG_RECENT1)
        	fileName = getRecentFileName(1);
        else
        if(eventId == EVENT_CONFIG_RECENT2)
        	fileName = getRecentFileName(2);
        else
        if(eventId == EVENT_CONFIG_RECENT3)
        	fileName = getRecentFileName(3);
        else
        if(eventId == EVENT_CONFIG_RECENT4)
        	fileName = getRecentFileName(4);
        else
        	fileName = getRecentFileName(5);        	 

        // As in a normal load, the current configuration is discarded before loading.
        arch.newConfig();
        configFileName = null;
        Cursor cursor = mainWndI.getCursor();
        mainWndI.setCursor(uiManager.getWaitCursor());
        
        try
        {
            this.arch.loadConfig(fileName);
        }
        catch (Exception e)
        {
        	// A file that fails to load is removed from the list, so the menu stops offering it.
        	removeFromRecentList(fileName);

            JOptionPane.showMessageDialog(mainFrame, "Error loading configuration file. (" + e + ")", 
            		this.getString(STR_PROGRAM_BASE_NAME) + " - Load configuration", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        finally
        {
            mainWndI.setCursor(cursor);
        }
        
        this.configFileName = fileName;
        
        // A successful load moves the file to the top of the list.
        this.logToRecentFilesList(this.configFileName);
        
        return true;
	}
	
	/**
	 * Removes a file name from the recent file list.
	 * @param fileName File name to be removed from the recent list.
	 * @return True if successful; otherwise false.
	 */
	public boolean removeFromRecentList(String fileName)
	{
		String RECENT_FILES_LOG = this.arch.getRecentConfigFilesListPath();
		//Set up an array capable of holding all of the file names
		String recentFilesList[] = new String[MAX_NUM_OF_RECENT_FILES];

		try
        {
			FileInputStream fstream = new FileInputStream(RECENT_FILES_LOG);
			DataInputStream in = new DataInputStream(fstream);
			//Copy the contents of the file into memory
			for(int counter = 0; in.available() != 0 && counter < MAX_NUM_OF_RECENT_FILES; counter++)
					recentFilesList[counter] = in.readLine();
			in.close();
        }
		catch(Exception e)
		{
			Logger.error("File input error " + e);
		}
		//Write all of the info back to file excluding the one we're removing
        try
        {
        	FileOutputStream out = new FileOutputStream(RECENT_FILES_LOG, false);
        	PrintStream p = new PrintStream(out);
        	
        //Copy the old info back to the file excluding any copies of the file name we are removing
        for(int index = 0; index < MAX_NUM_OF_RECENT_FILES && recentFilesList[index] != null; index++)
        {
        	if(recentFilesList[index].equals(fileName) != true)
        		p.println(recentFilesList[index]);
        }
        p.close();
        this.rebuildRecentFilesMenu();
        return true;
        }
        catch(Exception e)
        {
                Logger.error("Error writing to file");
        }      
        return false;
	}
    
    /**
     * Handler for program events.
     * @param eventId Event ID.
     * @param event Event information. 
     */
    public void handleProgEvent(Object eventId, ActionEvent event)
    {
        // Compile, load, compile & load and connect run on a worker thread. Every other event only
        // refreshes the UI.
        if (eventId == EVENT_PROG_COMPILE || eventId == EVENT_PROG_LOAD || 
        	eventId == EVENT_PROG_COMPILE_LOAD || eventId == EVENT_DBG_CONNECT)
        {
            final boolean compile = (eventId == EVENT_PROG_COMPILE || eventId == EVENT_PROG_COMPILE_LOAD);
            final boolean load = (eventId == EVENT_PROG_LOAD || eventId == EVENT_PROG_COMPILE_LOAD || eventId == EVENT_DBG_CONNECT);
            
            // Yes ends the session, which blocks until it has ended. No abandons the load.
            if (load && this.arch.getDebugger() != null && this.arch.getDebugger().isInSession())
            {
                // Ask if user wants to end session before loading program
            	switch (JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(), 
            			this.getString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG), 
            			this.getString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE), JOptionPane.YES_NO_OPTION))
            	{
            		case JOptionPane.YES_OPTION:
		                this.handleDbgEndSessionEvent(EVENT_DBG_END_SESSION, null);
            			break;
            		
            		case JOptionPane.NO_OPTION:
            		case JOptionPane.CLOSED_OPTION:
                        return;
            	}
            }
            
            // Called before the thread starts, so isCompilingLoading disables the actions before
            // the work begins.
            this.onCompileLoadStart(eventId, event);
            
            Thread compileLoadThread = new Thread()
            {
                public void run()
                {
                    Cursor cursor = uiManager.getMainWindow().getCursor();
                    uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                    boolean success = true;
                    
                    if (compile)
                    {
                        // A failed compile leaves success false, which skips the load step below.
                        if (success)
                            success &= arch.compileProgram();
                        
                        if (!success)
                        {
                            JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), 
                            		getString(STR_PROG_COMPILE_ERRORS), 
                            		getString(STR_PROG_COMPILE_ERRORS_TITLE), 
                            		JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    
                    if (load && success)
                    {
                        success &= arch.startSession();
                        
                        if (!success)
                        {
                            JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), 
                            		getString(STR_PROG_LOAD_ERRORS), 
                            		getString(STR_PROG_LOAD_ERRORS_TITLE), 
                            		JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    
                    uiManager.getMainWindow().setCursor(cursor);
                    
                    // Always called, even on failure, so isCompilingLoading is cleared and the
                    // actions come back.
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            
            // Daemon threads do not keep the JVM alive after the frame is disposed.
            compileLoadThread.setDaemon(true);
            compileLoadThread.start();
        }
        else
            this.postEventUpdateUI(eventId, event);
    }
    
    //***************************
    // Debugger event handlers
    //***************************
    
    /**
     * Handler for debugger events. Global handler that calls specific event handlers.
     * @param eventId Event ID.
     * @param event Event information. 
     */
    public void handleDbgEvent(Object eventId, ActionEvent event)
    {
        // Stop and restart run on the calling thread. Single step, continue, reset and restart
        // session each start their own worker thread.
        if (eventId == EVENT_DBG_END_SESSION)
            this.handleDbgEndSessionEvent(eventId, event);
        else if (eventId == EVENT_DBG_RESTART_SESSION)
            this.handleDbgRestartSessionEvent(eventId, event);
        else if (eventId == EVENT_DBG_CONNECT)
            this.handleDbgConnect(eventId, event);
        else if (eventId == EVENT_DBG_STEP_OVER_SUBROUTINE)
        	this.handleDbgStepOverSubroutine(eventId, event);
        else if (eventId == EVENT_DBG_SINGLE_STEP)
            this.handleDbgSingleStepEvent(eventId, event);
        else if (eventId == EVENT_DBG_CONTINUE)
            this.handleDbgContinueEvent(eventId, event);
        else if (eventId == EVENT_DBG_STOP)
        {
            try
            {
                this.arch.getDebugger().stopExec();
            }
            catch (DebuggerException e)
            {
                // A failed stop or restart is only logged. The UI update below still runs.
                Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform stop operation. (" + e  + ")");
            }

        }
        else if (eventId == EVENT_DBG_RESTART)
        {
            try
            {
                this.arch.getDebugger().restartExec();
            }
            catch (DebuggerException e)
            {
                Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform restart operation. (" + e  + ")");
            }
        }
        else if (eventId == EVENT_DBG_RESET_SYSTEM)
            this.handleDbgResetSystemEvent(eventId, event);
        
        this.postEventUpdateUI(eventId, event);
    }
    
    /**
     * Handler for connect to client event.
     * @param eventId Event ID.
     */	
    protected abstract boolean handleDbgConnect(Object eventId, ActionEvent event);

	/**
	 * Subclasses supply step-over. It is routed through handleDbgEvent like the other debug
	 * events.
	 */
	protected abstract boolean handleDbgStepOverSubroutine(Object eventId, ActionEvent event);
    /**
     * Handler for end session event.
     * @param eventId Event ID.
     * @param event Event information. 
     * @return <CODE>true</CODE> if the handler performed the necessary action, 
     * <CODE>false</CODE> if otherwise (e.g. if the event is not handled by this 
     * specific handler.).
     */
    
    protected boolean handleDbgEndSessionEvent(Object eventId, ActionEvent event)
    {
        // Blocks the calling thread until endSession returns true, polling every 100 ms. An
        // interrupt only cuts one sleep short.
        if (eventId == EVENT_DBG_END_SESSION)
        {
            MainWindow mainWindow = uiManager.getMainWindow();
            Cursor cursor = mainWindow.getCursor();
            mainWindow.setCursor(uiManager.getWaitCursor());
            
        	// Keep trying to end session until the end session method returns true
            while (!this.arch.endSession())
            {
                // Sleep while session is ending (check for change in 0.1 sec)
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}                
            }
            
            mainWindow.setCursor(cursor);
        }

        // Cleared for every event ID passed in, even when no session was ended.
        connectedToProcessor = false;
		return true;
    }
    
    /**
     * Handler for system reset event.
     * @param eventId Event ID.
     * @param event Event information. 
     * @return <CODE>true</CODE> if the handler performed the necessary action, 
     * <CODE>false</CODE> if otherwise (e.g. if the event is not handled by this 
     * specific handler.).
     */
    protected boolean handleDbgResetSystemEvent(Object eventId, ActionEvent event)
    {
    	// The thread below uses these local copies, taken when the event arrives.
    	final Architecture arch = this.arch;
    	final UIManager uiManager = this.uiManager;
    	
        if (eventId == EVENT_DBG_RESET_SYSTEM)
        {
            Thread resetThread = new Thread()
            {
                public void run()
                {
                    MainWindow mainWindow = uiManager.getMainWindow();
                    Cursor cursor = mainWindow.getCursor();
                    mainWindow.setCursor(uiManager.getWaitCursor());
                    arch.resetSystem();
                    mainWindow.setCursor(cursor);
                }
            };
            
            resetThread.setDaemon(true);
            resetThread.start();
        }

        return true;
    }
    
    /**
     * Handler for restart session event.
     * @param eventId Event ID.
     * @param event Event information. 
     * @return <CODE>true</CODE> if the handler performed the necessary action, 
     * <CODE>false</CODE> if otherwise (e.g. if the event is not handled by this 
     * specific handler.).
     */

    protected boolean handleDbgRestartSessionEvent(Object eventId, ActionEvent event)
    {
        if (eventId == EVENT_DBG_RESTART_SESSION)
        {
            // Shares the compile/load in-progress flag, so the same actions are disabled during a
            // restart.
            onCompileLoadStart(eventId, event);
            
        	Thread restartThread = new Thread()
        	{
                public void run()
        		{
                	Cursor cursor = uiManager.getMainWindow().getCursor();
                    uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());
                    boolean success = arch.restartSession();
                    
                    if (!success)
                    {
                        JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(), 
                        		getString(STR_PROG_LOAD_ERRORS), 
                        		getString(STR_PROG_LOAD_ERRORS_TITLE), 
                        		JOptionPane.ERROR_MESSAGE);
                    }
                    
                    uiManager.getMainWindow().setCursor(cursor);
                    
                    // Always called, even if the restart failed, so the UI leaves the in-progress
                    // state.
                    onCompileLoadEnd(eventId, event, success);
                }
            };
            
            restartThread.setDaemon(true);
            restartThread.start();
            
        }

        return true;
    }
    
    /**
     * Handler for single step event.
     * @param eventId Event ID.
     * @param event Event information. 
     * @return <CODE>true</CODE> if the handler performed the necessary action, 
     * <CODE>false</CODE> if otherwise (e.g. if the event is not handled by this 
     * specific handler.).
     */
    protected boolean handleDbgSingleStepEvent(Object eventId, ActionEvent event)
    {
        if (eventId == EVENT_DBG_SINGLE_STEP)
        {
			singleStepEventAction();
        }
        
        return true;
    }
    
    /**
     * Actions for handler for single step event.
     */
	public void singleStepEventAction()
	{
		// Runs on a daemon thread so the caller returns at once. On failure the debug action is
		// ended before the error is logged.
		Thread singleStepThread = new Thread()
		{
			public void run()
			{ 
			    try
			    {
			        arch.getDebugger().singleStepExec();
			    }
			    catch (DebuggerException e)
			    {
			    	arch.getDebugger().endDebugAction();
			        Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform single step operation. (" + e  + ")");
			    }
			}
		};
		
		singleStepThread.setDaemon(true);
		singleStepThread.start();
	}
    
    /**
     * Handler for continue event.
     * @param eventId Event ID.
     * @param event Event information. 
     * @return <CODE>true</CODE> if the handler performed the necessary action, 
     * <CODE>false</CODE> if otherwise (e.g. if the event is not handled by this 
     * specific handler.).
     */
    protected boolean handleDbgContinueEvent(Object eventId, ActionEvent event)
    {
        if (eventId == EVENT_DBG_CONTINUE)
        {
            // Continue runs on its own daemon thread, so the stop action stays usable while it
            // runs.
            Thread continueThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        arch.getDebugger().continueExec();
                    }
                    catch (DebuggerException e)
                    {
                        Logger.log(DebuggerOutput.ERROR, "ERROR: Could not perform continue operation. (" + e  + ")");
                    }
                }
            };
            
            continueThread.setDaemon(true);
            continueThread.start();
        }
        
        return true;
    }
    
    /**
     * Update main window title.
     * To be used for example when debugger status string changes or the configuration 
     * changes.
     */
    public void updateMainTitle()
    {
       	// While connected to a processor, the title shows a fixed status instead of the file name
       	// and the debugger status.
       	if(connectedToProcessor == true)
		{
			MainWindow mainWndI = (MainWindow)uiManager.getComponentFactory().getComponent("debug_client_main_window");
        	mainWndI.setTitleText(this.getString(STR_PROGRAM_BASE_NAME) + " - Connected to Processor");
		}
		else
		{
		    Debugger debugger = this.arch.getDebugger();
		    
			// Example: for "/home/u/proj.cfg" with unsaved changes and the debugger title
			// "Running", the title is the base name + " - proj.cfg* : Running". Only the part
			// after the last separator is shown.
			StringBuilder title = new StringBuilder(this.getString(STR_PROGRAM_BASE_NAME));
	    	
	    	if (this.configFileName != null || debugger != null)
                title.append(" - ");

	    	if (this.configFileName != null)
	        {
	            title.append(this.configFileName.substring(this.configFileName.lastIndexOf(File.separatorChar) + 1));
	            
		        if (this.arch.hasConfigChanged())
		            title.append("*");
		        if (debugger != null)
		            title.append(" : ");
	        }
	    	
	        if (debugger != null)
	        {
	        	if(debugger.getTitleString() != null)
	        		title.append(debugger.getTitleString());
	        }
	        
	        MainWindow mainWndI = (MainWindow)uiManager.getComponentFactory().getComponent("debug_client_main_window");
	        mainWndI.setTitleText(title.toString());
		}
    }
    
    //**************************
    // Architecture initializers
    //**************************

    /**
     * Initialize string table with user interface text strings.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean initStringTable()
    {
    	// STR_PROGRAM_BASE_NAME must be set first, because the title strings below are built from
    	// it.
    	this.setString(STR_PROGRAM_BASE_NAME, "Acme Monitor Program [" + arch.getName() + "]");
    	this.setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG, 
    			"The current " + this.arch.getName() + " configuration has been modified.\n" +
                "Click Yes to save changes and then load a new configuration, No to continue without saving, or Cancel to not load a new configuration.");
    	this.setString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE, 
    			this.getString(STR_PROGRAM_BASE_NAME) + " - Save configuration changes before load?");
    	this.setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT,
    			"The current " + this.arch.getName() + " configuration has been modified.\n" +
                "Click Yes to save changes and exit, No to exit without saving, or Cancel to not exit.");
    	this.setString(STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE,
    			this.getString(STR_PROGRAM_BASE_NAME) + " - Save configuration changes before exit?");
    	this.setString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG,
    			"There is currently an active " + arch.getName() + " debugging session.\n" +
                "Click Yes to end the current session and proceed with the load operation or No to cancel the load operation.");
    	this.setString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE,
    			this.getString(STR_PROGRAM_BASE_NAME) + " - End current debugging session?");
    	this.setString(STR_PROG_COMPILE_ERRORS, "Errors were encountered during the compilation process.");
    	this.setString(STR_PROG_COMPILE_ERRORS_TITLE, 
    			this.getString(STR_PROGRAM_BASE_NAME) + " - Compilation errors");
    	this.setString(STR_PROG_LOAD_ERRORS, "Errors were encountered during the loading process.");
    	this.setString(STR_PROG_LOAD_ERRORS_TITLE, this.getString(STR_PROGRAM_BASE_NAME) + " - Loading errors");

    	return true;
    }

    /**
     * Register components with Component Factory.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean registerComponents()
    {
        // The cast unboxes the property, which relies on the default set in the constructor.
        if ((Boolean)this.getProperty(PROPERTY_SHOW_DEBUG_WINDOW))
        {
	        // Register Debug Messages component
	        try
	        {
	            uiManager.getComponentFactory().registerComponent(COMP_DEBUG_MSGS_NAME, 
	                    MessageWindow.class.getConstructor(String.class, String.class), "Debug");
	        }
	        catch (NoSuchMethodException e)
	        {
	            // A missing constructor is turned into an unchecked exception rather than a false
	            // result.
	            throw new RuntimeException("Error registering Debug messages component.", e);
	        }
        }

        return true;
    }
    
    /**
     * Register architecture interfaces with Logger.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean registerLoggerInterfaces()
    {
    	 // Register Debug message interface with Logger
        Logger.Output outputDebug = (Logger.Output)uiManager.getComponentFactory().getComponent(COMP_DEBUG_MSGS_NAME);

        // The debug component exists only when -debug was given, so the lookup result is checked
        // for null.
        if (outputDebug != null)
            Logger.registerMessageType(Logger.MSG_DEBUG, outputDebug, Logger.MSG_DEBUG_COLOR);

        return true;
    }
    
    /**
     * Register dockable windows with UIManager.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean registerDockableWindows()
    {
    	return true;
    }
    
    /**
     * Register event handlers with UIManager. The UIManager already has event handlers 
     * registered for System, File, Edit and Window events.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean registerEventHandlers()
    {
        // Handlers are bound by method name, so renaming any handleXxx method breaks registration
        // at startup with a RuntimeException.
        try
        {
        	//Program
            this.uiManager.registerEventHandler(EVENT_EXIT, this, "handleExitEvent");
            this.uiManager.registerEventHandler(EVENT_ABOUT, this, "handleAboutEvent");
            
            //Config
            this.uiManager.registerEventHandler(EVENT_CONFIG_NEW, this, "handleConfigEvent");
            this.uiManager.registerEventHandler(EVENT_CONFIG_LOAD, this, "handleConfigEvent");
            this.uiManager.registerEventHandler(EVENT_CONFIG_SAVE, this, "handleConfigEvent");
            this.uiManager.registerEventHandler(EVENT_CONFIG_SAVE_AS, this, "handleConfigEvent");
            this.uiManager.registerEventHandler(EVENT_CONFIG_SAMPLE_WIZARD, this, "handleConfigEvent");
            //Recent Files
            this.uiManager.registerEventHandler(EVENT_CONFIG_RECENT1, this, "handleConfigEvent");
            this.uiManager.registerEventHandler(EVENT_CONFIG_RECENT2, this, "handleConfigEvent");
            this.uiManager.registerEventHandler(EVENT_CONFIG_RECENT3, this, "handleConfigEvent");
            this.uiManager.registerEventHandler(EVENT_CONFIG_RECENT4, this, "handleConfigEvent");
            this.uiManager.registerEventHandler(EVENT_CONFIG_RECENT5, this, "handleConfigEvent");
           
            //Exec Prog
            this.uiManager.registerEventHandler(EVENT_PROG_COMPILE, this, "handleProgEvent");
            this.uiManager.registerEventHandler(EVENT_PROG_LOAD, this, "handleProgEvent");
            this.uiManager.registerEventHandler(EVENT_PROG_COMPILE_LOAD, this, "handleProgEvent");

            //Debug
            this.uiManager.registerEventHandler(EVENT_DBG_SINGLE_STEP, this, "handleDbgEvent");
            this.uiManager.registerEventHandler(EVENT_DBG_CONTINUE, this, "handleDbgEvent");
            this.uiManager.registerEventHandler(EVENT_DBG_RESTART, this, "handleDbgEvent");
            this.uiManager.registerEventHandler(EVENT_DBG_STOP, this, "handleDbgEvent");
            this.uiManager.registerEventHandler(EVENT_DBG_RESET_SYSTEM, this, "handleDbgEvent");
            this.uiManager.registerEventHandler(EVENT_DBG_END_SESSION, this, "handleDbgEvent");
            this.uiManager.registerEventHandler(EVENT_DBG_RESTART_SESSION, this, "handleDbgEvent");
            // Connect is routed to handleProgEvent, not handleDbgEvent.
            this.uiManager.registerEventHandler(EVENT_DBG_CONNECT, this, "handleProgEvent");
       	    this.uiManager.registerEventHandler(EVENT_DBG_STEP_OVER_SUBROUTINE, this, "handleDbgEvent");
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException(e);
        }

        return true;
    }
    
    /**
     * Initialize user interface event actions.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean initEventActions()
    {
        // Also called from rebuildRecentFilesMenu. Each run sets every program and debug action to
        // disabled, and postEventUpdateUI enables them again.
        Action action;
            
        /* Program */
        action = uiManager.getEventAction(EVENT_EXIT);
        action.putValue(Action.NAME, "Exit");
        action.putValue(Action.MNEMONIC_KEY, new Integer('X'));
        action.putValue(Action.SHORT_DESCRIPTION, "Exit the Acme Monitor Program.");

        action = uiManager.getEventAction(EVENT_ABOUT);
        action.putValue(Action.NAME, "About");
        action.putValue(Action.SHORT_DESCRIPTION, "Display information about the Acme Monitor Program.");

        /* Load/Save */
        action = uiManager.getEventAction(EVENT_CONFIG_NEW);
        action.putValue(Action.NAME, "New configuration");
        action.putValue(Action.SHORT_DESCRIPTION, "Start from a fresh configuration.");
        
        action = uiManager.getEventAction(EVENT_CONFIG_LOAD);
        action.putValue(Action.NAME, "Load configuration...");
        action.putValue(Action.SHORT_DESCRIPTION, "Load a configuration file.");
        
        action = uiManager.getEventAction(EVENT_CONFIG_SAVE);
        action.putValue(Action.NAME, "Save configuration");
        action.putValue(Action.SHORT_DESCRIPTION, "Save the current configuration to the last saved configuration file.");
        
        action = uiManager.getEventAction(EVENT_CONFIG_SAVE_AS);
        action.putValue(Action.NAME, "Save configuration as...");
        action.putValue(Action.SHORT_DESCRIPTION, "Select configuration file name and save configuration.");
        
        action = uiManager.getEventAction(EVENT_CONFIG_SAMPLE_WIZARD);
        action.putValue(Action.NAME, "Load sample programs...");
        action.putValue(Action.SHORT_DESCRIPTION, 
        		"Load sample programs provided with the Acme Monitor Program");
        
        //Recent Files
        action = uiManager.getEventAction(NO_RECENT_FILES);
        // Filler action for an empty recent files submenu. It is disabled in buildMonitorMenu.
        action.putValue(Action.NAME, "No Recent Configuration Files");
        
        // Only positions that exist in the list get a name. The names are prefixed with their
        // position, for example "1 /home/u/proj.cfg".
        String fileName = this.getRecentFileName(1);
        if(fileName != null)
        {
        	action = uiManager.getEventAction(EVENT_CONFIG_RECENT1);
        	action.putValue(Action.NAME, "1 " + fileName);
        	action.putValue(Action.SHORT_DESCRIPTION, "Open " + fileName);
        }
        
        fileName = this.getRecentFileName(2);
        if(fileName != null)
        {
        	action = uiManager.getEventAction(EVENT_CONFIG_RECENT2);
        	action.putValue(Action.NAME, "2 " + fileName);
        	action.putValue(Action.SHORT_DESCRIPTION, "Open " + fileName);
        }
        
        fileName = this.getRecentFileName(3);
        if(fileName != null)
        {
        	action = uiManager.getEventAction(EVENT_CONFIG_RECENT3);
        	action.putValue(Action.NAME, "3 " + fileName);
        	action.putValue(Action.SHORT_DESCRIPTION, "Open " + fileName);
        }
        
        fileName = this.getRecentFileName(4);
        if(fileName != null)
        {
        	action = uiManager.getEventAction(EVENT_CONFIG_RECENT4);
        	action.putValue(Action.NAME, "4 " + fileName);
        	action.putValue(Action.SHORT_DESCRIPTION, "Open " + fileName);
        }
        
        fileName = this.getRecentFileName(5);
        if(fileName != null)
        {
        	action = uiManager.getEventAction(EVENT_CONFIG_RECENT5);
        	action.putValue(Action.NAME, "5 " + fileName);
        	action.putValue(Action.SHORT_DESCRIPTION, "Open " + fileName);
        }
        
        /* Exec Prog */
        action = uiManager.getEventAction(EVENT_PROG_COMPILE);
        action.putValue(Action.NAME, "Compile");
        action.putValue(Action.SHORT_DESCRIPTION, "Compile the current program configuration.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/compile.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EVENT_PROG_LOAD);
        action.putValue(Action.NAME, "Load");
        action.putValue(Action.SHORT_DESCRIPTION, "Load the current program configuration and start the debugging session.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/load.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD);
        action.putValue(Action.NAME, "Compile & Load");
        action.putValue(Action.SHORT_DESCRIPTION, "Compile & load the current program configuration and start the debugging session.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/compile_load.gif")));
        action.setEnabled(false);
        
        /* Debug */
        action = uiManager.getEventAction(EVENT_DBG_SINGLE_STEP);
        action.putValue(Action.NAME, "Single step");
        action.putValue(Action.SHORT_DESCRIPTION, "Single step one instruction.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/single_step.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EVENT_DBG_CONTINUE);
        action.putValue(Action.NAME, "Continue");
        action.putValue(Action.SHORT_DESCRIPTION, "Continue program execution from current instruction.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/continue.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EVENT_DBG_STOP);
        action.putValue(Action.NAME, "Stop");
        action.putValue(Action.SHORT_DESCRIPTION, "Stop program execution at current point.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/stop.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EVENT_DBG_RESTART);
        action.putValue(Action.NAME, "Restart");
        action.putValue(Action.SHORT_DESCRIPTION, "Restart program execution at initial address.");
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/restart.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM);
        action.putValue(Action.NAME, "Reset system");
        action.putValue(Action.SHORT_DESCRIPTION, "Reset the entire system/processor.");
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EVENT_DBG_END_SESSION);
        action.putValue(Action.NAME, "End session");
        action.putValue(Action.SHORT_DESCRIPTION, "End current debugging session.");
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/end_session.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EVENT_DBG_RESTART_SESSION);
        action.putValue(Action.NAME, "Restart session");
        action.putValue(Action.SHORT_DESCRIPTION, "Restart debugging using the same settings as last session.");
        action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/generic/icons/restart_session.gif")));
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EVENT_DBG_CONNECT);
        action.putValue(Action.NAME, "Connect to Processor");
        action.putValue(Action.SHORT_DESCRIPTION, "Connect to processor without loading a program.");
        action.setEnabled(false);
        
        action = uiManager.getEventAction(EVENT_DBG_STEP_OVER_SUBROUTINE);
        action.putValue(Action.NAME, "Step Over Subroutine");
        action.putValue(Action.SHORT_DESCRIPTION, "Step over a subroutine, otherwise single step");
        action.setEnabled(false);
        
        return true;
    }
    
    /**
     * Build application-specific menus.
     * @param menuBuilder Reference to menu builder.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean buildAppMenus(MenuBuilder menuBuilder)
    {
        // The Monitor menu is built first, and the && chain skips the Actions menu if it fails.
        boolean result = this.buildMonitorMenu(menuBuilder)
            && this.buildActionsMenu(menuBuilder);
        
        return result;
    }
    
    /**
     * Build Monitor Program application menu items.
     * @param menuBuilder Reference to menu builder.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean buildMonitorMenu(MenuBuilder menuBuilder)
    {
    	menuBuilder.beginMenu("Monitor");
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_NEW));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_LOAD));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_SAVE));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_SAVE_AS));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_SAMPLE_WIZARD));
        menuBuilder.addSeparator();
        
        //Recent Files
        menuBuilder.beginMenu( "Open Recent Configuration File");
        // With an empty list, only the disabled filler item is shown. Otherwise the submenu shows
        // slots 1 up to the highest filled one.
        int numberOfRecentFiles = this.getNumberOfRecentFiles();
        if(numberOfRecentFiles == 0)
        menuBuilder.addMenuItem(uiManager.getEventAction(NO_RECENT_FILES));
        if(numberOfRecentFiles >= 1)
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_RECENT1));
        if(numberOfRecentFiles >= 2)
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_RECENT2));
        if(numberOfRecentFiles >= 3)        
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_RECENT3));
        if(numberOfRecentFiles >= 4)
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_RECENT4));
        if(numberOfRecentFiles >= 5)
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_RECENT5));
        menuBuilder.endMenu();
        menuBuilder.addSeparator();
		menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_EXIT));
        uiManager.getEventAction(NO_RECENT_FILES).setEnabled(false);
        menuBuilder.endMenu();
        
        return true;
    }
    
    /**
     * Build Actions application menu items.
     * @param menuBuilder Reference to menu builder.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean buildActionsMenu(MenuBuilder menuBuilder)
    {
        menuBuilder.beginMenu("Actions");
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_PROG_COMPILE));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_PROG_LOAD));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD));
        menuBuilder.addSeparator();
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_SINGLE_STEP));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_STEP_OVER_SUBROUTINE));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_CONTINUE));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_STOP));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_RESTART));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM));
        menuBuilder.addSeparator();
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_END_SESSION));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_RESTART_SESSION));
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_DBG_CONNECT));
        menuBuilder.endMenu();
        
        return true;
    }

    /**
     * Build Windows menu. 
     * Implementations can override this method to customize the menu if desired.
     * @param menuBuilder Menu builder.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean buildWindowsMenu(MenuBuilder menuBuilder)
    {
        menuBuilder.beginMenu("Windows");
        
        Iterator<DockableWindow> dockableWndIter = uiManager.getRegisteredDockableWindows().iterator();
        
        while (dockableWndIter.hasNext())
        {
            DockableWindow dockableWnd = dockableWndIter.next();
            menuBuilder.addMenuItem(dockableWnd.getMenuItem());
        }
        
        menuBuilder.endMenu();
        
        return true;
    }
    
    /**
     * Build Help menu. 
     * @param menuBuilder Menu builder.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean buildHelpMenu(MenuBuilder menuBuilder)
    {
        menuBuilder.beginMenu("Help");
        menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_ABOUT));
        menuBuilder.endMenu();
        
        return true;
    }
    
    /**
     * Build actions tool bar.
     * @param toolBarBuilder Tool bar builder.
     * @return true if no errors occurred, false if otherwise.
     */
    protected boolean buildActionsToolBar(ToolBarBuilder toolBarBuilder)
    {
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_PROG_COMPILE));
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_PROG_LOAD));
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD));
        toolBarBuilder.addSeparator();
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_SINGLE_STEP));
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_CONTINUE));
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_STOP));
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_RESTART));
        toolBarBuilder.addSeparator();
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_END_SESSION));
        toolBarBuilder.addButton(uiManager.getEventAction(EVENT_DBG_RESTART_SESSION));
        
        return true;
    }
    
    //*******************
    // Utility methods
    //*******************
    
    /**
     * Get file extension filters for configurations.
     * @return Array with configuration file extension filters.
     */
    protected abstract FileExtensionFilter[] getConfigFileExtFilters();
    
    /**
     * Get a reference to the configuration file chooser. If a configuration
     * file chooser is set, it attempts to return it. If one is not set, one
     * is created using the configuration file extension filters and its
     * configuration is set.
     * @return Reference to the FileChooser for configuration files.
     */
    protected FileChooser getConfigFileChooser()
    {
        // Created once and then reused, so the chosen directory and filter carry over between
        // dialogs. The filter that ends up first in the chooser's list is selected initially.
        if (this.configFileChooser == null)
        {
            this.configFileChooser = new FileChooser();
            FileExtensionFilter fileExtFilters[] = this.getConfigFileExtFilters();

            for (int i = 0; i < fileExtFilters.length; i++)
                this.configFileChooser.addChoosableFileFilter(fileExtFilters[i]);

            this.configFileChooser.setAcceptAllFileFilterUsed(true);
            this.configFileChooser.setFileFilter(this.configFileChooser.getChoosableFileFilters()[0]);
            this.configFileChooser.setMultiSelectionEnabled(false);
        }

        return this.configFileChooser;
    }
    
    /**
     * Post-event UI tasks. To be called after handling Actions or Debug Actions
     * events to carry out generic activities, such as updating UI properties and
     * state. If an overriding implementation already calls this implementation,
     * no granular calling of UI updater methods is necessary. However, if overriding
     * subsistently calls UI updater methods, this implementation should not be called
     * as it would produce redundant multiple calls.
     * @param event Event information.
     */
    protected void postEventUpdateUI(Object eventId, ActionEvent event)
	{
		// Everything here is derived from the current state, so this can be called any number of
		// times.
		this.updateMainTitle();
		
		Debugger debugger = this.arch.getDebugger();

		// Update menu items
	    uiManager.getEventAction(EVENT_DBG_END_SESSION).setEnabled(
	            debugger != null && debugger.isInSession() && !this.isCompilingLoading() &&
	            (!debugger.areDebugActionsInProgress() || debugger.areDebugActionsStoppable()));
	            
	    uiManager.getEventAction(EVENT_DBG_RESTART_SESSION).setEnabled(debugger != null && !debugger.isInSession() && 
	            !isStartingSession && !this.isCompilingLoading());
	    
	    uiManager.getEventAction(EVENT_DBG_STEP_OVER_SUBROUTINE).setEnabled(
	    		debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() && 
	    		!this.isCompilingLoading());
	    
	    uiManager.getEventAction(EVENT_DBG_SINGLE_STEP).setEnabled(
	    		debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() && 
	    		!this.isCompilingLoading());
	    
	    uiManager.getEventAction(EVENT_DBG_CONTINUE).setEnabled(
	    		debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress() && 
	    		!this.isCompilingLoading());
	    
	    // Stop needs a debug action in progress and one of the single-step or continue flags,
	    // which the listener callbacks keep up to date.
	    uiManager.getEventAction(EVENT_DBG_STOP).setEnabled(
	    		debugger != null && debugger.isInSession() && debugger.areDebugActionsInProgress() && 
	    		!this.isCompilingLoading() && (isSingleStep || isContinue));
	    
	    // System reset is never offered while connected to a processor.
	    uiManager.getEventAction(EVENT_DBG_RESET_SYSTEM).setEnabled(debugger != null && debugger.isInSession() 
	    		&& !this.isCompilingLoading() && !connectedToProcessor);	//exclude system reset if connected to processor
	    
	    uiManager.getEventAction(EVENT_DBG_RESTART).setEnabled(debugger != null && debugger.isInSession() 
	    		&& !debugger.areDebugActionsInProgress() && !this.isCompilingLoading());

	    // Each of these reads the recent files list file again.
	    uiManager.getEventAction(EVENT_CONFIG_RECENT1).setEnabled(getRecentFileName(1) != null);
	    uiManager.getEventAction(EVENT_CONFIG_RECENT2).setEnabled(getRecentFileName(2) != null);
	    uiManager.getEventAction(EVENT_CONFIG_RECENT3).setEnabled(getRecentFileName(3) != null);
	    uiManager.getEventAction(EVENT_CONFIG_RECENT4).setEnabled(getRecentFileName(4) != null);
	    uiManager.getEventAction(EVENT_CONFIG_RECENT5).setEnabled(getRecentFileName(5) != null);
	}

	protected void onCompileLoadStart(Object eventId, ActionEvent event)
	{
	    // Set before the UI update so the actions are disabled for the whole operation.
	    this.isCompilingLoading = true;
	    this.postEventUpdateUI(eventId, event);
	}
	
	protected void onCompileLoadEnd(Object eventId, ActionEvent event, boolean success)
	{
	    this.isCompilingLoading = false;
	    this.postEventUpdateUI(eventId, event);
	}	   
    
    //*******************************
    // Listener implementations
    //*******************************
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.event.SessionListener#onSessionPreStart(monitor.architecture.generic.Architecture)
     */
    public void onSessionPreStart(Architecture arch)
    {
        // The debugger listeners are attached for each session and removed in onSessionEnd, so
        // they are never registered twice.
        arch.getDebugger().addStatusListener(this);
        arch.getDebugger().addDebugEventListener(this);
        this.isStartingSession = true;
        this.postEventUpdateUI(null, null);
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.event.SessionListener#onSessionStart(monitor.architecture.generic.Architecture)
     */
    public void onSessionStart(Architecture arch)
    {
        this.isStartingSession = false;
        this.postEventUpdateUI(null, null);
    }

    /* (non-Javadoc)
     * @see monitor.architecture.generic.event.SessionListener#onSessionPreEnd(monitor.architecture.generic.Architecture)
     */
    public void onSessionPreEnd(Architecture arch)
    {
    }

    /* (non-Javadoc)
     * @see monitor.architecture.generic.event.SessionListener#onSessionEnd(monitor.architecture.generic.Architecture)
     */
    public void onSessionEnd(Architecture arch)
    {
        // Removed here so the next onSessionPreStart can add them again.
        arch.getDebugger().removeStatusListener(this);
        arch.getDebugger().removeDebugEventListener(this);
    }

    /* (non-Javadoc)
     * @see monitor.architecture.generic.event.SessionListener#onSessionClear(monitor.architecture.generic.Architecture)
     */
    public void onSessionClear(Architecture arch)
    {
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onDebugActionStart(monitor.architecture.generic.debugger.Debugger)
     */
    public void onDebugActionStart(Debugger debugger)
    {
        this.postEventUpdateUI(null, null);
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onDebugActionEnd(monitor.architecture.generic.debugger.Debugger)
     */
    public void onDebugActionEnd(Debugger debugger)
    {
        this.postEventUpdateUI(null, null);
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onSingleStepStart(monitor.architecture.generic.debugger.Debugger)
     */
    public void onSingleStepStart(Debugger debugger)
    {
        // The flag is set before the update, so Stop becomes enabled while the step runs.
        this.isSingleStep = true;
        this.postEventUpdateUI(UserInterface.EVENT_DBG_SINGLE_STEP, null);
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onSingleStepEnd(monitor.architecture.generic.debugger.Debugger)
     */
    public void onSingleStepEnd(Debugger debugger)
    {
        this.isSingleStep = false;
        this.postEventUpdateUI(UserInterface.EVENT_DBG_SINGLE_STEP, null);
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onContinueStart(monitor.architecture.generic.debugger.Debugger)
     */
    public void onContinueStart(Debugger debugger)
    {
        // Set before the update so Stop becomes enabled during continue.
        this.isContinue = true;
        this.postEventUpdateUI(UserInterface.EVENT_DBG_CONTINUE, null);
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onContinueEnd(monitor.architecture.generic.debugger.Debugger)
     */
    public void onContinueEnd(Debugger debugger, boolean forcedHalt)
    {
        this.isContinue = false;
        this.postEventUpdateUI(UserInterface.EVENT_DBG_CONTINUE, null);
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.DebugEventListener#onSystemReset(monitor.architecture.generic.debugger.Debugger)
     */
    public void onSystemReset(Debugger debugger)
    {
        this.postEventUpdateUI(UserInterface.EVENT_DBG_RESET_SYSTEM, null);
    }
    
    /* (non-Javadoc)
     * @see monitor.architecture.generic.debugger.event.StatusListener#onStatusChanged(monitor.architecture.generic.debugger.Debugger, java.lang.String)
     */
    public void onStatusChanged(final Debugger debugger, String status)
    {
    	updateMainTitle();
    }
    
    /**
     * Returns the instructionDisplayManager.
     * @return The instructionDisplayManager.
     */
    public InstructionDisplayManager getInstructionDisplayManager()
    {
        return instructionDisplayManager;
    }

    /**
     * Create a InstructionDisplayManager object.
     * @return The InstructionDisplayManager object.
     */
    protected abstract InstructionDisplayManager createInstructionDisplayManager();
    
    /**
     * Initializes the persistent properties object.
     * @return true if successful
     */
    protected boolean initPersistentProperties()
    {
    	// Obtain filename of the persistent properties XML
    	URI persistentPropertiesURI;
    	
    	try
    	{
    		// Persistence is optional: every failure below returns true, so startup goes on
    		// without it.
    		persistentPropertiesURI = UserInterface.class.getProtectionDomain().
    			getCodeSource().getLocation().toURI();
    	}
    	catch (URISyntaxException e)
    	{
    		return true; 	// Ignore persistence (do not generate an error)
    	}
    	
    	persistentPropertiesFile = new File(persistentPropertiesURI);
    	
    	String fileName;
    	
    	try
    	{
    		fileName = persistentPropertiesFile.getCanonicalPath();
    	}
    	catch (IOException e)
    	{
    		persistentPropertiesFile = null;
    		return true; 	// Ignore persistence (do not generate an error)
    	}
    	
    	// For a jar, the properties file sits in the jar's directory. For a class directory, it
    	// sits inside that directory.
    	if (fileName.endsWith(".jar")) 
    		fileName = fileName.substring(0, fileName.lastIndexOf(File.separatorChar) + 1);
   		
    	persistentPropertiesFile = new File(fileName + File.separator + 
    			"monitor.properties");
    	
    	FileInputStream in;
    	
    	try
    	{
    		in = new FileInputStream(persistentPropertiesFile);
    	}
    	catch (FileNotFoundException e)
    	{
    		// A missing file is not an error. persistentPropertiesFile stays set, so the file is
    		// created on exit.
    		return true; 	// Ignore persistence (do not generate an error)
    	}
    	
    	try
    	{
    		persistentProperties.loadFromXML(in);
    	}
    	catch (IOException e)
    	{
    		// Ignore persistence (do not generate an error)
    	}
    	finally
    	{
    		try { in.close(); } catch (IOException e) {}
    	}
    	
    	return true;
    }
    
    /**
     * Store persistent properties.
     */
    protected void storePersistentProperties()
    {
    	// Null only when the location could not be resolved at startup.
    	if (persistentPropertiesFile != null)
    	{
    		FileOutputStream out;
    		
    		try
    		{
    			out = new FileOutputStream(persistentPropertiesFile);
    		}
    		catch (FileNotFoundException e)
    		{
    			return; // Ignore persistence (do not generate an error)
    		}
        	
        	try
        	{
        		// Storage errors are ignored so that exit always finishes.
        		persistentProperties.storeToXML(out, null);
        		out.close();
        	}
        	catch (IOException e)
        	{
        		// Ignore persistence (do not generate an error)
        	}
    	}
    }
    
    public void addPersistentProperty(String name, String value)
    {
    	// Values are stored as strings, which is what the cast in getPersistentProperty relies on.
    	persistentProperties.put(name, value);
    }
    
    public String getPersistentProperty(String name)
    {
    	return (String)persistentProperties.get(name);
    }
    
    //*********************
    // Static Global Object Constants (for UserInterface)
    //*********************
    
    // Event
    /** Exit Monitor Program event */
    public static final Object EVENT_EXIT = new Object();

    /** About dialog event */
    public static final Object EVENT_ABOUT = new Object();

    /** New configuration event */
    public static final Object EVENT_CONFIG_NEW = new Object();

    /** Load configuration event */
    public static final Object EVENT_CONFIG_LOAD = new Object();

    /** Save configuration event */
    public static final Object EVENT_CONFIG_SAVE = new Object();

    /** Save configuration as event */
    public static final Object EVENT_CONFIG_SAVE_AS = new Object();

    /** Load sample program event */
    public static final Object EVENT_CONFIG_SAMPLE_WIZARD = new Object();

    /** Constant to signify that there are no recent files (filler to use as an event name) */
    public static final Object NO_RECENT_FILES = new Object();

    /** Open most recent file event */
    public static final Object EVENT_CONFIG_RECENT1 = new Object();

    /** Open 2nd most recent file event */
    public static final Object EVENT_CONFIG_RECENT2 = new Object();

    /** Open 3rd most recent file event */
    public static final Object EVENT_CONFIG_RECENT3 = new Object();
    
    /** Open 4th most recent file event */
    public static final Object EVENT_CONFIG_RECENT4 = new Object();
    
    /** Open 5th most recent file event */
    public static final Object EVENT_CONFIG_RECENT5 = new Object();
    
    /** Compile event */
    public static final Object EVENT_PROG_COMPILE = new Object();

    /** Load event */
    public static final Object EVENT_PROG_LOAD = new Object();

    /** Compile & Load event */
    public static final Object EVENT_PROG_COMPILE_LOAD = new Object();

    /** Single step event */
    public static final Object EVENT_DBG_SINGLE_STEP = new Object();

    /** Continue event */
    public static final Object EVENT_DBG_CONTINUE = new Object();

    /** Restart event */
    public static final Object EVENT_DBG_RESTART = new Object();

    /** Stop event */
    public static final Object EVENT_DBG_STOP = new Object();

    /** Reset system event */
    public static final Object EVENT_DBG_RESET_SYSTEM = new Object();

    /** End debug session event */
    public static final Object EVENT_DBG_END_SESSION = new Object();

    /** Restart session */
    public static final Object EVENT_DBG_RESTART_SESSION = new Object();

    /** Connect to Processor event */
    public static final Object EVENT_DBG_CONNECT = new Object();
    
    /**Step Over Subroutine*/
    public static final Object EVENT_DBG_STEP_OVER_SUBROUTINE = new Object();

    // String
    /** Question to ask when the config changed and we are trying to load a config */
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG = new Object();

    /** Question title to ask when the config changed and we are trying to load a config */
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE = new Object();

    /** Question to ask when the config changed and we are trying to exit */
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT = new Object();

    /** Question title to ask when the config changed and we are trying to exit */
    public static final Object STR_CONFIG_CHANGED_ASK_BEFORE_EXIT_TITLE = new Object();

    /** Question to ask when there is an active session and we are trying to load a program */
    public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG = new Object();

    /** Question title to ask when there is an active session and we are trying to load a program */
    public static final Object STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE = new Object();

    /** Message displayed when encountering a compilation error */
    public static final Object STR_PROG_COMPILE_ERRORS = new Object();

    /** Message title displayed when encountering a compilation error */
    public static final Object STR_PROG_COMPILE_ERRORS_TITLE = new Object();
    
    /** If true, client is connected to processor not loaded with program*/
    public boolean connectedToProcessor = false;

    /** Message displayed when encountering a loading error */
    public static final Object STR_PROG_LOAD_ERRORS = new Object();

    /** Message title displayed when encountering a loading error */
    public static final Object STR_PROG_LOAD_ERRORS_TITLE = new Object();
    
    /** Program base name */
    public static final Object STR_PROGRAM_BASE_NAME = new Object();

}

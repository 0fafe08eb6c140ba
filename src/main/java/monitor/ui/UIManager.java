/*
 * Builds and starts the Swing user interface. init registers the main and splash window
 * constructors with the component factory, installs the Plastic 3D look and feel, configures
 * FlexDock docking and perspectives, and then calls the architecture user interface's preInit with
 * this manager. run needs init to have been called first. It shows the splash, creates the main
 * window, and asks the architecture user interface to initialize it, lay out docking, and fill the
 * menus and toolbar, stopping at the first failure. Each event id maps to one shared Action, which
 * uses reflection to call the handlers registered for that id.
 */
package monitor.ui;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

import monitor.Globals;
import monitor.ui.docking.DockableFactory;
import monitor.ui.docking.DockableWindow;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.floating.policy.DefaultFloatPolicy;
import org.flexdock.docking.floating.policy.FloatPolicyManager;
import org.flexdock.perspective.Perspective;
import org.flexdock.perspective.PerspectiveFactory;
import org.flexdock.perspective.PerspectiveManager;

public class UIManager
{
	/**
	 * Keys under which init registers the window constructors with the component factory and run
	 * later fetches the windows.
	 */
	public static final String COMP_MAIN_WINDOW = "debug_client_main_window";
    public static final String COMP_SPLASH_WINDOW = "debug_client_splash_window";
	
	private ComponentFactory compFactory;
	private Cursor waitCursor;
	/**
	 * Created in init, filled by registerDockable and walked once by run, so init must come before
	 * any registration.
	 */
	private Vector<DockableWindow> dockableWindows;
	private MainWindow mainWndI;
	/**
	 * Filled lazily by getEventInfo, with one entry per event id, found through the id's equals
	 * and hashCode.
	 */
	private Map<Object,EventIdInfo> eventMap;
	
	
	public ComponentFactory getComponentFactory()   { return compFactory; }
	public MainWindow getMainWindow()               { return mainWndI;    }
	
	/**
	 * Reads the directory stored as a persistent property by the architecture user interface; null
	 * when none has been stored yet.
	 */
	public File getFileChooserCurrentDirectory()
	{
		String dir = Globals.gArch.getUserInterface().getPersistentProperty(PROPERTY_FILE_CHOOSER_DIRECTORY);
		return (dir!=null) ? new File(dir) : null;
	}
	
	/**
	 * Stores the canonical path; if it cannot be resolved the IOException is dropped and nothing
	 * is written.
	 */
	public void setFileChooserCurrentDirectory(File fileChooserCurDir)
	{
		try
		{
		Globals.gArch.getUserInterface().addPersistentProperty(PROPERTY_FILE_CHOOSER_DIRECTORY,fileChooserCurDir.getCanonicalPath());
		}
		catch (IOException e) {}
	}
	
	public Cursor getWaitCursor()                   { return waitCursor;  }
	
	/**
	 * Returns false if the look and feel cannot be set or preInit refuses. The cursor, dockable
	 * list and event map are created before preInit, so preInit can already register dockables and
	 * event handlers.
	 */
	public boolean init(String[] args)
	{
		
		// Register the default components.
		compFactory = new ComponentFactory();
		
		try
		{
	    // Constructors are looked up by reflection; a missing signature aborts start-up with a
	    // RuntimeException rather than a false return.
	    compFactory.registerComponent(COMP_MAIN_WINDOW,
								      MonitorWindow.class.getConstructor(String.class));
		compFactory.registerComponent(COMP_SPLASH_WINDOW,
								      SplashWindow.class.getConstructor(String.class, String.class),
								      "Starting the Altera Monitor Program...");
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException("Error registering default components.",e);
		}
		
		// Use the JGoodies Plastic 3D look and feel.
		
	    try
		{
	    	javax.swing.UIManager.setLookAndFeel(new Plastic3DLookAndFeel());	    	
	    	
	    }
	    catch (Exception e)
		{
	    	JOptionPane.showMessageDialog(null,
	                                      "Error setting look & feel (" + e + ")","",
	                                      JOptionPane.ERROR_MESSAGE);
	    	return false;
		}
	    
	    CustomLayoutStyle.register();
	    
	    initDocking();
		
		waitCursor = new Cursor(Cursor.WAIT_CURSOR);
		dockableWindows = new Vector<DockableWindow>();
		eventMap = new HashMap<Object,EventIdInfo>();
		
		
	    if (!Globals.gArch.getUserInterface().preInit(args, this))
			return false;
	    
	    return true;
	}
	
	/**
	 * Once the main window exists, every failing step disposes it and returns false, so each later
	 * step runs only after the earlier ones succeed; the splash is disposed only after the main
	 * window is shown.
	 */
	public boolean run()
	{
		// Create and show the splash screen.
		
		JWindow splashWnd = (JWindow)compFactory.getComponent(COMP_SPLASH_WINDOW);
		
		if (splashWnd!=null)
		    splashWnd.setVisible(true);
			
		// Create the main window.
		
		JFrame mainFrame = (JFrame)compFactory.getComponent(COMP_MAIN_WINDOW);
		
		// The registered main window component must also implement MainWindow, since the docking
		// port, menu bar and toolbar all come from it.
		mainWndI = (MainWindow)mainFrame;
		
		if (!Globals.gArch.getUserInterface().init(mainFrame))
		{
			mainFrame.dispose();
			return false;
		}
		
		// Runs before initDockingLayout, so every dockable registered so far has been given its
		// menu item when the layout is built.
		initDockables();
		
		if (!Globals.gArch.getUserInterface().initDockingLayout(mainWndI.getDockingPort()))
		{
			mainFrame.dispose();
			return false;
		}
		
		if (!Globals.gArch.getUserInterface().buildMenus(new MenuBuilder(mainWndI.getMainMenuBar())))
		{
			mainFrame.dispose();
	    	return false;
		}
		
		if (!Globals.gArch.getUserInterface().buildToolBar(new ToolBarBuilder(mainWndI.getMainToolBar())))
		{
			mainFrame.dispose();
			return false;
		}
		
		mainFrame.setVisible(true);
		
		// Close splash
		
		if (splashWnd!=null)
			splashWnd.dispose();
		
		return true;
	}

	public void registerDockable(DockableWindow dockableWnd)
	{
		// this is needed to 'touch' the docking manager so that the gui elements are set up
		DockingManager.getDockable(dockableWnd.getPersistentId());
		// Registration order is the order in which run hands each window its menu item.
		dockableWindows.add(dockableWnd);
	}
	
	/**
	 * Read-only view over the live list, so later registrations show through it.
	 */
	public List<DockableWindow> getRegisteredDockableWindows()
	{
		return Collections.unmodifiableList(dockableWindows);
	}
	
	/**
	 * Fetches the component by factory id and returns FlexDock's dockable for it.
	 */
	public Dockable getDockable(String id)
	{
		return DockingManager.getDockable(compFactory.getComponent(id));
	}
	
	/**
	 * Creates the id's entry on first use, so the same Action can be given to menus and toolbars
	 * before any handler exists; it fires every handler added later.
	 */
	public Action getEventAction(Object eventId)
	{
		return getEventInfo(eventId).action;
	}
	
	/**
	 * The handler must be a public method taking (Object, ActionEvent) on the instance's class,
	 * else getMethod throws NoSuchMethodException; registering the same method twice makes it run
	 * twice.
	 */
	public void registerEventHandler(Object eventId, Object instance, String methodName) throws NoSuchMethodException
	{
		EventIdInfo eventInfo = getEventInfo(eventId);
		eventInfo.eventHandlers.add(new EventHandler(instance,instance.getClass().getMethod(methodName,Object.class,ActionEvent.class)));
	}
	
	/**
	 * Walks up from the component's parent, so the component itself is never tested, and returns
	 * the nearest DockableWindow ancestor or null if there is none.
	 */
	public static DockableWindow getDockableWindow(Component comp)
	{
		Component parent = comp.getParent();
		
		while ((parent!=null) && !(parent instanceof DockableWindow))
			parent = parent.getParent();
		
		return (DockableWindow)parent;
	}

    /**
     * Enables floating with the default float policy, auto-persists layouts under the fixed key,
     * and loads the CURRENT_PERSPECTIVE_NAME perspective. An id with no saved perspective gets a
     * new one whose id doubles as its name, with its initial sequence created.
     */
    private void initDocking()
	{
		DockingManager.setFloatingEnabled(true);
		FloatPolicyManager.getInstance().addPolicy(DefaultFloatPolicy.getInstance());
		DockingManager.setDockableFactory(new DockableFactory());
		DockingManager.setDefaultPersistenceKey(DOCKING_PERSISTENCE_KEY);
		DockingManager.setAutoPersist(true);
		
		PerspectiveManager pm = PerspectiveManager.getInstance();
		
		PerspectiveManager.setRestoreFloatingOnLoad(true);
	    PerspectiveManager.setFactory(new PerspectiveFactory() {
	    	public Perspective getPerspective(String persistentId)
	    	{
	    		Perspective p = new Perspective(persistentId, persistentId);
	    		p.getInitialSequence(true);
	    		return p;
	    	}
	    });	    
	    
	    // load perspective
	    pm.loadPerspective(CURRENT_PERSPECTIVE_NAME, true);
	}
	
	/**
	 * Gives each registered window a fresh check-box menu item bearing its title; the window's
	 * initDocking decides what to do with that item.
	 */
	private void initDockables()
	{
		Iterator<DockableWindow> dockableWndIter = dockableWindows.iterator();
				
		while (dockableWndIter.hasNext())
		{
			DockableWindow dockableWnd = dockableWndIter.next();
			// add docked window's actions to the docking menu
			JCheckBoxMenuItem wndMenuItem = new JCheckBoxMenuItem(dockableWnd.getTitle());
			dockableWnd.initDocking(wndMenuItem);
		}
	   }	
		
	/**
	 * The Action captures the id rather than the entry, so it dispatches through handleEvent and
	 * also sees handlers added after it was created.
	 */
	private EventIdInfo getEventInfo(Object eventId)
	{
		EventIdInfo eventInfo = eventMap.get(eventId);
		
		if (eventInfo==null)
		{
			Action action = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					handleEvent(eventId,e);
				}
			};
			
			eventInfo = new EventIdInfo(action);
			eventMap.put(eventId,eventInfo);
		}
			
		return eventInfo;
	}
	
	/**
	 * Runs the handlers in registration order on the calling thread; the first one that throws is
	 * wrapped in a RuntimeException and the rest are skipped.
	 */
	private void handleEvent(Object eventId, ActionEvent event)
	{
		EventIdInfo eventInfo = eventMap.get(eventId);
		
		if (eventInfo!=null)
		{
			Iterator<EventHandler> eventHandlerIter = eventInfo.eventHandlers.iterator();
			
			while (eventHandlerIter.hasNext())
			{
				EventHandler eventHandler = eventHandlerIter.next();
				
				try
				{
					eventHandler.method.invoke(eventHandler.instance,eventId,event);
				}
				catch (Exception e)
				{
          throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * Pairs a target object with the method that registerEventHandler found on it.
	 */
	private static class EventHandler
	{
		public final Object instance;
	    public final Method method;

	    public EventHandler(Object instance, Method method)
	    {
	      this.instance = instance;
	      this.method = method;
	    }
	}
	
	/**
	 * One per event id: the shared Action plus its handler list, a Vector that starts with room
	 * for one.
	 */
	private static class EventIdInfo
	{
		public final List<EventHandler> eventHandlers = new Vector<EventHandler>(1);
		
		public final Action action;
			
		public EventIdInfo(Action action)
		{
			this.action = action;
		}
	}
	
	/**
	 * Key under which FlexDock auto-persists the docking layout.
	 */
	private static final String DOCKING_PERSISTENCE_KEY = "altera-nios-monitor";
	private static final String CURRENT_PERSPECTIVE_NAME = "monitor";
	private static final String PROPERTY_FILE_CHOOSER_DIRECTORY = "file-chooser-directory";
}

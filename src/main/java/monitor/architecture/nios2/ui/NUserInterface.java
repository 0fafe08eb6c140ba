/*
 * Nios II front end of the debugger window, built on the generic UserInterface. It registers the
 * windows by name, docks them, builds menus and toolbars, and sets up the Nios-specific actions
 * and their handlers. Config events open the system or program dialog, load a sample
 * configuration, or re-read memory devices from the system PTF. Compile, load and connect events
 * run on a daemon thread, and connect swaps in a blank SREC program config that is put back
 * afterwards. The arch, disassemblyView and connectedToProcessor state is read by
 * postEventUpdateUI, which recomputes which actions are enabled.
 */
package monitor.architecture.nios2.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import monitor.Logger;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.generic.ui.instruction.InstructionDisplay;
import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.generic.ui.memory.MemoryDisplay;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.debugger.instruction.NInstruction;
import monitor.architecture.nios2.ui.instruction.NInstructionDisplayManager;
import monitor.architecture.nios2.ui.register.NRegisterWindow;
import monitor.misc.FileExtensionFilter;
import monitor.ui.BreakpointWindow;
import monitor.ui.ComponentFactory;
import monitor.ui.DisassemblyWindow;
import monitor.ui.GDBMessageWindow;
import monitor.ui.InfoAndErrorsMessageWindow;
import monitor.ui.MainWindow;
import monitor.ui.MemoryWindow;
import monitor.ui.MenuBuilder;
import monitor.ui.SampleWizard;
import monitor.ui.TerminalWindow;
import monitor.ui.ToolBarBuilder;
import monitor.ui.TraceWindow;
import monitor.ui.UIManager;
import monitor.ui.WatchWindow;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.disassembly.DisassemblyView;
import monitor.ui.view.memory.MemoryView;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingConstants;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.DockingPort;
import org.flexdock.docking.activation.ActiveDockableTracker;

/**
 * Event ids are plain Object instances compared with ==, so a handler matches only the exact
 * constant instance. Windows are looked up through the component factory by the string names
 * declared below.
 */
public class NUserInterface extends UserInterface {

  // ************************************************
  // Constructors
  // ************************************************
  
  public NUserInterface(Nios2 arch) {
    super(arch);
    // Keeps a Nios2-typed reference to the same object handed to the superclass, so Nios2-only
    // calls such as getNiosInstallDir and extractMemoryDevices need no cast.
    this.arch = arch;
  }

  

  // ***********************************************
  // Public methods
  // ***********************************************

  
  // Called in the debugger thread before a debug session starts.
  public void onSessionPreStart(Architecture arch) {
    // The GDB message window is attached as a logger output of the debugger for the length of one
    // session. The cast assumes the debugger is an NDebugger. onSessionEnd detaches the same
    // component, which keeps registrations paired across repeated sessions.
    super.onSessionPreStart(arch);
    ( (NDebugger) arch.getDebugger() ).registerLoggerOutput((Logger.Output) uiManager.getComponentFactory().getComponent(COMP_GDB));
  }  
  

  public void onSessionEnd(Architecture arch) {
    // Detaches the GDB window that onSessionPreStart attached, fetched by the same COMP_GDB name
    // so it is the matching component.
    super.onSessionEnd(arch);
    ( (NDebugger) arch.getDebugger() ).unregisterLoggerOutput((Logger.Output) uiManager.getComponentFactory().getComponent(COMP_GDB));
  }


  public void cleanup() {
  }


  public InstructionDisplay getInstructionDisplay() {
    // The disassembly window's view doubles as the InstructionDisplay that the generic code writes
    // instructions into.
    DisassemblyWindow wnd = (DisassemblyWindow) uiManager.getComponentFactory().getComponent(COMP_DISASSEMBLY_NAME);
    return wnd.getDisassemblyView();
  }


  public MemoryDisplay getMemoryDisplay() {
    // The memory window's view serves as the MemoryDisplay in the same way.
    MemoryWindow wnd = (MemoryWindow) uiManager.getComponentFactory().getComponent(COMP_MEMORY_NAME);
    return wnd.getMemoryView();
  }


  public boolean initDockingLayout(DockingPort dockingPort) {
    // The disassembly window goes into the port first, because every later dock call targets a
    // dockable that is already placed.
    Dockable disassembly = uiManager.getDockable(COMP_DISASSEMBLY_NAME);
    DockingManager.dock(disassembly, dockingPort, DockingConstants.CENTER_REGION);
    
    Dockable breakpoint = uiManager.getDockable(COMP_BREAKPOINTS_NAME);
    // Breakpoints, memory, watches and trace are docked into the disassembly's CENTER region, so
    // they share its area as stacked tabs.
    disassembly.dock(breakpoint, DockingConstants.CENTER_REGION);

    Dockable memory = uiManager.getDockable(COMP_MEMORY_NAME);
    disassembly.dock(memory, DockingConstants.CENTER_REGION);

    Dockable watch = uiManager.getDockable(COMP_WATCHES_NAME);
    disassembly.dock(watch, DockingConstants.CENTER_REGION);

    Dockable trace = uiManager.getDockable(COMP_TRACE_NAME);
    disassembly.dock(trace, DockingConstants.CENTER_REGION);
    
    Dockable terminal = uiManager.getDockable(COMP_TERMINAL_NAME);
    // The terminal is split off below the disassembly, and the info and errors window is then
    // split east of the terminal. The two 0.5 proportions set after that split divide the bottom
    // area evenly.
    disassembly.dock(terminal, DockingConstants.SOUTH_REGION);
    DockingManager.setSplitProportion(terminal, 0.7f);

    Dockable generalMsgs = uiManager.getDockable(COMP_INFO_ERRORS_NAME);
    terminal.dock(generalMsgs, DockingConstants.EAST_REGION);
    DockingManager.setSplitProportion(generalMsgs, 0.5f);
    DockingManager.setSplitProportion(terminal, 0.5f);

    Dockable gdbMsgs = uiManager.getDockable(COMP_GDB);
    // GDB messages share the info and errors area as a tab.
    generalMsgs.dock(gdbMsgs, DockingConstants.CENTER_REGION);

    Dockable registers = uiManager.getDockable(COMP_REGISTERS_NAME);
    // Registers sit to the east of the disassembly; the 0.8 proportion applies to that split.
    disassembly.dock(registers, DockingConstants.EAST_REGION);
    DockingManager.setSplitProportion(registers, 0.8f);

    // Activation is queued on the Swing event thread rather than done inline, so it runs only
    // after the docking calls above have returned. It brings the disassembly and info and errors
    // tabs to the front of their stacks.
    SwingUtilities.invokeLater(
      new Runnable() {
         public void run() {
           // Activate the disassembly and info & errors windows
           ActiveDockableTracker.requestDockableActivation( disassembly.getComponent(), disassembly, true );
           ActiveDockableTracker.requestDockableActivation( generalMsgs.getComponent(), generalMsgs, true );
         }
      }
    );

    
    return true;
  }


  public boolean buildToolBar(ToolBarBuilder toolBarBuilder) {
    // The && short-circuits, so the actions toolbar is built only if the config toolbar succeeds;
    // buildConfigToolBar always returns true.
    return buildConfigToolBar(toolBarBuilder) && buildActionsToolBar(toolBarBuilder);
  }


  public void handleConfigEvent(Object eventId, ActionEvent event) {
    // The main window is looked up by its registered name and cast to Frame to serve as the owner
    // of each dialog.
    Component mainComp = uiManager.getComponentFactory().getComponent("debug_client_main_window");

    // After OK, the new config replaces the old one, and the debug session is cleared only when
    // the architecture reports a change. Cancelling leaves everything as it was.
    if (eventId == EVENT_CONFIG_SYSTEM) {
      // Modify System Config
      SystemConfigDlg dlg = new SystemConfigDlg( (Frame) mainComp, true, arch, arch.getSystemConfig() );
      if (dlg.showDialog() == SystemConfigDlg.DlgAction.OK) {
        arch.setSystemConfig(dlg.getSystemConfig());
        if ( arch.hasConfigChanged() ) 
          arch.clearSession();
      }
    }
    else if (eventId == EVENT_CONFIG_PROGRAM) {
      // Modify Program Config
      ProgramConfigDlg dlg = new ProgramConfigDlg( (Frame) mainComp, true, arch, arch.getProgramConfig(), arch.getSystemConfig() );
      // doClick is used instead of setSelected so that the checkbox's action listeners run as if
      // the user had unticked it. It must come before setEnabled(false), because Swing's default
      // button model ignores presses on a disabled button.
      boolean useDeviceDriversEnabled = arch.canUseDeviceDrivers();
      if (dlg.chkUseDeviceDrivers.isSelected() && !useDeviceDriversEnabled)
        dlg.chkUseDeviceDrivers.doClick(); // deselect device drivers when they can't be used
      dlg.chkUseDeviceDrivers.setEnabled(useDeviceDriversEnabled);
      if (dlg.showDialog() == ProgramConfigDlg.DlgAction.OK) {
        arch.setProgramConfig(dlg.getProgramConfig());
        if ( arch.hasConfigChanged() )
          arch.clearSession();
      }
    }

    // Always delegates to the superclass afterwards, so events not handled above, such as save,
    // still reach the generic handling.
    super.handleConfigEvent(eventId, event);
  }

  
  public void handleTutorialEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_TUTORIAL) {

      // Resolves to <NiosInstallDir>/bin/monitor/help/tutorial.pdf using the platform separator.
      String tutorialFile = arch.getNiosInstallDir() + File.separator  + 
      		                  "bin" + File.separator + "monitor" + File.separator + "help" + File.separator + "tutorial.pdf";
 
      try {
        // rundll32 with url.dll,FileProtocolHandler hands the file to the default Windows handler
        // for PDFs. exec returns without waiting for the reader. Only a failure to start the
        // process is reported, as an error dialog.
        Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", tutorialFile});
        } catch (IOException e) {
        JOptionPane.showMessageDialog(uiManager.getComponentFactory().getComponent("debug_client_main_window"), "Error launching PDF reader. (" + e + ")", getString(STR_PROGRAM_BASE_NAME), JOptionPane.ERROR_MESSAGE);
        return;
      }

    }
  }


  public UIManager getUIManager() {
    return uiManager;
  }


  
  // ************************************************
  //  Event Handling
  // ************************************************

  protected boolean handleConfigSampleWizard(Object eventId, ActionEvent event) {
    // Ask user what to do if current configuration has been changed
    if (eventId == EVENT_CONFIG_SAMPLE_WIZARD) {
      
      // Returns false for any other event id, and also when the user cancels here. Yes saves
      // through handleConfigEvent, which passes EVENT_CONFIG_SAVE on to the superclass. Closing
      // the dialog returns CLOSED_OPTION, which matches no case and so carries on as No does.
      if (arch.hasConfigChanged()) {
        switch(JOptionPane.showConfirmDialog(mainFrame, getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG), getString(STR_CONFIG_CHANGED_ASK_BEFORE_LOAD_CONFIG_TITLE), JOptionPane.YES_NO_CANCEL_OPTION)) {
          case JOptionPane.YES_OPTION :
            // Save current Config
            handleConfigEvent(EVENT_CONFIG_SAVE, event);
            break;
          case JOptionPane.NO_OPTION :
            // Proceed without saving the modified Config
            break;
          case JOptionPane.CANCEL_OPTION :
            // Cancel load operation
            return false;
        }
      }
      
      // On OK the config and session are reset, and configFileName is cleared so that no earlier
      // file name carries over. The config load and the PTF load each sit in their own try, so a
      // failure in one is logged and the next step still runs. A cancelled wizard returns true.
      SampleWizard dialog = new SampleWizard(mainFrame, true, arch);
      if (dialog.showDialog() == SampleWizard.DialogAction.OK) {
        arch.newConfig();
        arch.clearSession();
        configFileName = null;
        try {
          arch.loadConfig(dialog.getConfigurationFile());
        } catch (Exception e) {
        Logger.error( "Error loading configuration: " + e);
        }
        
        PTFFile newPTF;
        try {
          newPTF = new PTFFile(dialog.getPtfFile());
          arch.getSystemConfig().setSystemPTF(newPTF);
        } catch (Exception e) {
        Logger.error( "Error loading system PTF File: " + e);
        }
           
        try{
		      // The save directory is normalised to '/' separators. Each source file's base name
		      // is the text after the last File.separator, or the whole string if there is none.
		      // The stored path converts '/' back to the platform separator. For example, on
		      // Windows, C:\proj\main.s with save dir D:\work gives D:/work\main.s and is stored
		      // as D:\work\main.s.
		      if (dialog.copyFiles ) {
	    			//Copy Contents of the Directory(that has the modified result in Sample Wizard)
	    			String[] filesToCopy = arch.getProgramConfig().getSourceFiles();
	    			String directoryToCopyTo = dialog.getSaveDirectory();
	    			// Holds the new location of each source file, in the same order as
	    			// getSourceFiles, so the program config can be pointed at the copies
	    			// afterwards.
	    			String[] copiedFilesInNewLocation = new String[filesToCopy.length];
	    			int fileIndex = 0;
	    			directoryToCopyTo = directoryToCopyTo.replace('\\', '/');
	    			directoryToCopyTo = directoryToCopyTo.replace(File.separatorChar, '/');
	    			
	    			//Copy source Files from the directory.
	    			for(; fileIndex < filesToCopy.length; fileIndex++){
	    			  File copyFrom = new File(filesToCopy[fileIndex]);
	    			  // Get the name of each file.
	    			  String nameOfFile = filesToCopy[fileIndex].substring(filesToCopy[fileIndex].lastIndexOf(File.separator)+1);
	    			  // Create the new string location of the files
	    			  String copyToString = directoryToCopyTo + File.separator + nameOfFile;
	    			  // Generate the files
	    			  File copyTo = new File(copyToString);
	    			  // Copy the files over
	    			  copyFile(copyFrom, copyTo);
	    			  // Update copiedFilesLocation to the new location
	    			  copiedFilesInNewLocation[fileIndex] = copyToString.replace('/', File.separatorChar);
	    			}
		    			
	    			fileIndex = 0;
	    			//Copy Include Files from the library
	    			String[] includeFiles = dialog.getIncludeFiles();
	    			// The loop stops at the first null entry, so getIncludeFiles must return an
	    			// array with a null after the last real path. Include files are copied the
	    			// same way, but their new paths are not recorded in the program config.
	    			for (; includeFiles[fileIndex] != null; fileIndex++){
	    			  // Get the name of each file.
	    			  String nameOfFile = includeFiles[fileIndex].substring(includeFiles[fileIndex].lastIndexOf(File.separator)+1);
	    			  // Create the new string location of the files
	    			  String copyToString = directoryToCopyTo + File.separator + nameOfFile;
	    			  // Copy each file from include directory to save directory.
	    			  String copyFromString = includeFiles[fileIndex];
	    			  // Generate the files
	    			  File copyTo = new File(copyToString);
	    			  File copyFrom = new File(copyFromString);
	    			  // Copy the file over
	    			  copyFile(copyFrom, copyTo);
	    			}
	    			  					  
	    			
	    			//Point the program config at the copied source files
	    			arch.getProgramConfig().setSourceFiles( copiedFilesInNewLocation );
	    			// The config file is named after the last segment of the wizard's configuration
	    			// file path, placed in the save directory. For example, "C:\samples\demo.ncf" saved
	    			// to "D:\work" gives "D:\work\demo.ncf".
	    			configFileName = dialog.getSaveDirectory() + File.separator + dialog.getConfigurationFile().substring(dialog.getConfigurationFile().lastIndexOf(File.separator) + 1); //.ncf file in sourceFile Directory
	    			// The config is saved under the name built above and added to the recent files
	    			// list, so the sample reopens from its copied location.
	    			arch.saveConfig(configFileName);
	    			logToRecentFilesList(configFileName);
	    		}
		    	try { 
	          // Memory devices are re-read from the CPU device and the system PTF whether or not
	          // files were copied. Only success here makes the wizard path return true.
	          arch.extractMemoryDevices(arch.getSystemConfig().getCPUDevice(), arch.getSystemConfig().getSystemPTF());
	          return true;
          } catch (Exception e) {
            Logger.error( "Error loading system ptf: " + e);
	        }
          return false;
        }catch (Exception e){
        	// Any failure while copying or saving lands here. It skips the memory device
        	// extraction and returns false.
        	Logger.error("Error saving configuration in save directory: " + e);
        	return false;
        }
      }
      else {
        return true;
      }
    }
    
    else {
      return false;
    }
  }
  
  
  protected boolean handleConfigLoadEvent(Object eventId, ActionEvent event) {
    // The superclass result is ignored. The return value reflects only whether memory devices
    // could be extracted from the PTF of the newly loaded config.
    super.handleConfigLoadEvent(eventId, event);
    try { 
      arch.extractMemoryDevices(arch.getSystemConfig().getCPUDevice(), arch.getSystemConfig().getSystemPTF());
      return true;
    } catch (Exception e) {
      Logger.error( "Error loading system ptf: " + e);
    }
    return false;
  }
  
  
  protected boolean handleConfigRecent(Object eventId, ActionEvent event) {
    // Same as a normal load: after the recent config is opened, the memory devices are rebuilt
    // from its PTF, and the result depends only on that step.
    super.handleConfigRecent(eventId, event);
    try { 
      arch.extractMemoryDevices(arch.getSystemConfig().getCPUDevice(), arch.getSystemConfig().getSystemPTF());
      return true;
    } catch (Exception e) {
      Logger.error( "Error loading system ptf: " + e);
    }
    return false;
  }
  
  
  // Copies the in file to the out file.
  // If the out file does not exist, it is created
  public void copyFile(File in, File out) 
  throws Exception {
     // Try-with-resources closes both streams even when a read or write throws, and the exception
     // then propagates to the caller. FileOutputStream truncates an existing target.
     try (FileInputStream fis  = new FileInputStream(in);
          FileOutputStream fos = new FileOutputStream(out)) {
     byte[] buf = new byte[1024];
     int bytesRead = 0;
     // read returns -1 at end of file. Writing only bytesRead bytes keeps a short final chunk,
     // such as 300 of 1024 bytes, from carrying stale buffer contents.
     while ((bytesRead = fis.read(buf)) != -1) {
       fos.write(buf, 0, bytesRead);
       }
     }
  }
   
  

  protected boolean handleDbgResetSystemEvent(Object eventId, ActionEvent event) {
    // Reset the system in a background thread
    if (eventId == EVENT_DBG_RESET_SYSTEM) {
      // The reset runs off the calling thread and is bracketed by onCompileLoadStart and
      // onCompileLoadEnd, so the UI shows the same busy state as a compile or load. The wait
      // cursor is replaced by the saved cursor once resetSystem returns.
      Thread resetThread = new Thread() {
        public void run() {
          onCompileLoadStart(eventId, event);

          MainWindow mainWindow = uiManager.getMainWindow();
          Cursor cursor = mainWindow.getCursor();
          mainWindow.setCursor(uiManager.getWaitCursor());
        
          boolean success = arch.resetSystem();
        
          mainWindow.setCursor(cursor);
                    
          onCompileLoadEnd(eventId, event, success);
        }
      };

      // As a daemon, the thread does not keep the JVM alive if the window closes mid-reset.
      resetThread.setDaemon(true);
      resetThread.start();
    }
    
    // Returns true for every event id, including ones it did not act on.
    return true;    
  }
  
  
  public void handleProgEvent(Object eventId, ActionEvent event) {
    if (eventId == EVENT_PROG_COMPILE || eventId == EVENT_PROG_LOAD || eventId == EVENT_PROG_COMPILE_LOAD || eventId == EVENT_DBG_CONNECT ) {
      // For example, COMPILE_LOAD sets both flags, COMPILE sets only compile, and LOAD or CONNECT
      // set only load.
      final boolean compile = eventId == EVENT_PROG_COMPILE || eventId == EVENT_PROG_COMPILE_LOAD;
      final boolean load = eventId == EVENT_PROG_LOAD || eventId == EVENT_PROG_COMPILE_LOAD || eventId == EVENT_DBG_CONNECT;
      // Captured before CONNECT swaps in the blank program. The worker thread puts it back as its
      // final step, whether compile and load succeeded or not.
      final ProgramConfig previousProgramConfig = arch.getProgramConfig(); // Used to restore the original Program Config afterwards
      
      
      // Check if there is an on-going session
      // if program will be downloaded to the processor
      if (load && arch.getDebugger() != null && arch.getDebugger().isInSession()) {
        // On Yes, the end-session handler is called directly with a null event, so the session has
        // fully ended before loading begins. No or closing the dialog abandons the whole event.
        switch(JOptionPane.showConfirmDialog(uiManager.getMainWindow().getFrame(), getString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG), getString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE), JOptionPane.YES_NO_OPTION)) {
          case JOptionPane.YES_OPTION :
            // End the session directly in this thread so it has ended completely before loading
            handleDbgEndSessionEvent(EVENT_DBG_END_SESSION, null);
            break;
          case JOptionPane.NO_OPTION :
          case JOptionPane.CLOSED_OPTION :
            // Cancel load operation
            return;
        }
      }
      
      
      // Modify Program Config
      if (eventId == EVENT_DBG_CONNECT) {
        // Create a new blank srec to load to the processor
    	  ProgramConfig newProgramConfig = new ProgramConfig();
    	  newProgramConfig.setProgramType( ProgramType.SREC );
        // The blank program is <NiosInstallDir>/bin/monitor/blank.srec.
        String newFileName = arch.getNiosInstallDir() + File.separator  + 
		                     "bin" + File.separator + "monitor" + File.separator + "blank.srec";
    	  newProgramConfig.setSRECFileName( newFileName );

    	  arch.setProgramConfig(newProgramConfig);
        
        // This flag disables Load, Connect and Reconnect in postEventUpdateUI. Any other event in
        // this group clears it.
        connectedToProcessor = true;
        arch.lastSessionWasConnectToProcessor = true;
      }
      else {
        connectedToProcessor = false;
        arch.lastSessionWasConnectToProcessor = false;
      }

      // Called on the current thread before the worker starts, so the busy UI state is in place
      // before any work begins.
      onCompileLoadStart(eventId, event);

      Thread compileLoadThread = new Thread() {
        public void run() {
          // success starts true, so a load-only event goes straight to startSession. A failed
          // compile leaves it false and skips the load.
          boolean success = true;
          Cursor cursor = uiManager.getMainWindow().getCursor();
          uiManager.getMainWindow().setCursor(uiManager.getWaitCursor());

          //Only Compile if compiling is desired (ie compileload)
          if(compile){
            if (success) {
              success &= arch.compileProgram();
            }
            if (!success) {
              JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
                                            getString(STR_PROG_COMPILE_ERRORS),
                                            getString(STR_PROG_COMPILE_ERRORS_TITLE),
                                            JOptionPane.ERROR_MESSAGE);
   
            }
          }
        // Only Load program if loading is desired
          if (load && success) {
            // &= keeps an earlier failure. After an error dialog, success still flows into
            // onCompileLoadEnd so the UI can show the failed state.
            success &= arch.startSession();
            if ( !success ) {
              JOptionPane.showMessageDialog(uiManager.getMainWindow().getFrame(),
                                            getString(STR_PROG_LOAD_ERRORS),
                                            getString(STR_PROG_LOAD_ERRORS_TITLE),
                                            JOptionPane.ERROR_MESSAGE);
            }
          }
          uiManager.getMainWindow().setCursor(cursor);

          onCompileLoadEnd(eventId, event, success);

          arch.setProgramConfig(previousProgramConfig); // restore the original program config (connecting to the processor switched to a blank SREC)
        }
      };
      
      compileLoadThread.setDaemon(true);
      compileLoadThread.start();
    }
    
    else {
      // Other event ids only refresh the enabled state of the actions.
      postEventUpdateUI(eventId, event);
    }
  }
  

  // Override where the step-over event is handled.
  protected boolean handleDbgStepOverSubroutine(Object eventId, ActionEvent event){
  	
  	boolean success = true;
  	// The address of the next instruction, 4 bytes on, as hex without a prefix. For example,
  	// current 0x1000 gives "1004". disassemblyView is set in buildActionsMenu, so that menu must
  	// be built first.
  	String nextAddress = disassemblyView.getCurrentInstructionAddress().add(BigInteger.valueOf(4)).toString(16);
  	
  	
  	NInstruction currentInstruction = null;
  	try {
			currentInstruction = (NInstruction) arch.getDebugger().getDisassembler().disassemble(disassemblyView.getCurrentInstructionAddress());
		} catch (Exception e) {
		  Logger.error("Error: Could not disassemble the current instruction " + e);
		}
    String opCode = currentInstruction.getOpCodeAsString();
  	// If the instruction is not a call, then handle it as a single 
  	// instruction step
  	if (!opCode.equals("call")){
  		singleStepEventAction();
  	}
  	
  	// If the instruction is a call, then handle it as a step-over subroutine
  	else {
  	  try{
  	    // Set breakpoint at next instruction
        arch.getDebugger().sendCommand("Z" + "1," + nextAddress + ",4");
        } catch (Exception e){
  	    Logger.error("Problem sending command to debugger " + e);
        }
  	  
  	  
  		// Run the program
      try{
        // Each command has its own try, so a failure to insert the breakpoint is logged and
        // execution still continues. The z1 removal is sent once continueExec returns.
        arch.getDebugger().continueExec();
      }catch (Exception e){
        Logger.error("Problem sending command to debugger: " + e);
      }
  		
      // Remove breakpoint from next instruction after break
      try{
        arch.getDebugger().sendCommand("z" + "1," + nextAddress + ",4");
        } catch (Exception e){
        Logger.error("Problem sending command to debugger: " + e);
      }
  	}
  	// success is never changed, so this returns true.
  	return success;
  }
  
  // ************************************************
  //  Instance Variables
  // ************************************************
  private Nios2 arch;
  
  /**
   * Keys for the component factory and for dockable lookups. Renaming one changes every lookup
   * that uses it in this class.
   */
  public static final String COMP_BREAKPOINTS_NAME   = "breakpoints";
  public static final String COMP_DISASSEMBLY_NAME   = "disassembly";
  public static final String COMP_MEMORY_NAME        = "memory";
  public static final String COMP_INFO_ERRORS_NAME   = "info_and_errors";
  public static final String COMP_GDB                = "gdb";
  public static final String COMP_REGISTERS_NAME     = "registers";
  public static final String COMP_TERMINAL_NAME      = "terminal";
  public static final String COMP_TRACE_NAME         = "trace";
  public static final String COMP_WATCHES_NAME       = "watches";

  /**
   * Each is a distinct identity token, so handlers must compare against the same instance.
   */
  public static final Object EVENT_CONFIG_SYSTEM   = new Object();
  public static final Object EVENT_CONFIG_PROGRAM  = new Object();
  public static final Object EVENT_TUTORIAL        = new Object();
    
  public static final Object EVENT_GDB_USER_INPUT  = new Object();
  
  // Set when the Actions menu is built; used by the step-over handling
  public DisassemblyView disassemblyView;
  
  
  // ***********************************************
  // Protected methods
  // ***********************************************
  protected boolean initEventActions() {
    // Action text, mnemonics and icons are set here. Icons are loaded from the classpath. Program
    // config, Save and Save As start disabled, and postEventUpdateUI enables them once the system
    // config is valid.
    if (!super.initEventActions()) return false;

    Action action;
    
    action = uiManager.getEventAction(EVENT_CONFIG_SYSTEM);
    action.putValue(Action.NAME, "Configure system...");
    action.putValue(Action.SHORT_DESCRIPTION, "Configure the Nios II system.");
    action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_S));
    action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/nios2/icons/config_system.gif")));

    action = uiManager.getEventAction(EVENT_CONFIG_PROGRAM);
    action.putValue(Action.NAME, "Configure program...");
    action.putValue(Action.SHORT_DESCRIPTION, "Configure the Nios II program.");
    action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_P));
    action.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/monitor/architecture/nios2/icons/config_program.gif")));
    action.setEnabled(false); // disabled by default

    action = uiManager.getEventAction(EVENT_TUTORIAL);
    action.putValue(Action.NAME, "Tutorial");
    action.putValue(Action.SHORT_DESCRIPTION, "Display the tutorial for the Debug Console Suite [Nios II].");

    action = uiManager.getEventAction(EVENT_CONFIG_SAVE);
    action.setEnabled(false);
    action = uiManager.getEventAction(EVENT_CONFIG_SAVE_AS);
    action.setEnabled(false);
    
    // The generic end and restart session actions are relabelled Disconnect and Reconnect to match
    // the GDB session model.
    action = uiManager.getEventAction(EVENT_DBG_END_SESSION);
    action.putValue(Action.NAME, "Disconnect");
    action.putValue(Action.SHORT_DESCRIPTION, "Disconnect from current GDB session.");
    
    action = uiManager.getEventAction(EVENT_DBG_RESTART_SESSION);
    action.putValue(Action.NAME, "Reconnect");
    action.putValue(Action.SHORT_DESCRIPTION, "Start a GDB session using settings from last session.");
    
    action = uiManager.getEventAction(EVENT_DBG_CONNECT);
    action.putValue(Action.NAME, "Connect to Processor");
    action.putValue(Action.SHORT_DESCRIPTION, "Connect to processor without loading a program");
    
    
    return true;
  }
  
  // Loads the blank program so the processor is connected and initialized for debugging
  protected boolean handleDbgConnect( Object eventId, ActionEvent event ) {
    // Points the current program config at <NiosInstallDir>/bin/monitor/blank.s and returns
    // whatever loadProgram reports.
    String fileName = arch.getNiosInstallDir() + File.separator  + 
    "bin" + File.separator + "monitor" + File.separator + "blank.s";
    
    arch.getProgramConfig().setSRECFileName( fileName );
    
    return arch.loadProgram();
  }
  
  
   
  protected boolean initStringTable() {
    if (!super.initStringTable()) return false;

    // The active-session prompt names the architecture through arch.getName(), so its wording
    // follows the architecture.
    setString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG, "There is currently an active " + arch.getName()
                                                     + " debugging session.\n"
                                                     + "Click Yes to disconnect from the current session and proceed with the load operation or No to cancel the load operation.");
    setString(STR_ACTIVE_SESSION_ASK_BEFORE_LOAD_PROG_TITLE,
              getString(STR_PROGRAM_BASE_NAME) + " - Disconnect current debugging session?");

    setString(STR_PROG_COMPILE_ERRORS, "Errors were encountered during the compilation process. Please see the Info & Errors window for more details.");
    setString(STR_PROG_LOAD_ERRORS,    "Errors were encountered during the loading process. Please see the Info & Errors window for more details.");

    return true;
  }
  
  
  protected InstructionDisplayManager createInstructionDisplayManager() {
    // Supplies the Nios-specific instruction display manager in place of the generic one.
    return new NInstructionDisplayManager();
  }
  
 
  protected boolean registerEventHandlers() {
    if (!super.registerEventHandlers()) return false;
  
    try {
      // Handlers are bound by method name, so renaming handleConfigEvent or handleTutorialEvent
      // makes registration throw NoSuchMethodException. Both config events go to one method, which
      // tells them apart by identity.
      uiManager.registerEventHandler(EVENT_CONFIG_SYSTEM,  this, "handleConfigEvent");
      uiManager.registerEventHandler(EVENT_CONFIG_PROGRAM, this, "handleConfigEvent");
      uiManager.registerEventHandler(EVENT_TUTORIAL, this, "handleTutorialEvent");
    } catch (NoSuchMethodException e) { throw new RuntimeException(e); }  // Should never happen if the program is correct
  
    return true;
  }
  
  
  protected boolean registerComponents() {
    if (!super.registerComponents()) return false;
  
    ComponentFactory compFactory = uiManager.getComponentFactory();
    try {
      // Each window is registered by its constructor taking a String. The two message windows take
      // a second String, the title passed as the last argument.
      compFactory.registerComponent(COMP_BREAKPOINTS_NAME,  BreakpointWindow.class.getConstructor(new Class[] {String.class}));
      compFactory.registerComponent(COMP_DISASSEMBLY_NAME,  DisassemblyWindow.class.getConstructor(new Class[] {String.class}));
      compFactory.registerComponent(COMP_MEMORY_NAME,       MemoryWindow.class.getConstructor(new Class[] {String.class}));
      compFactory.registerComponent(COMP_REGISTERS_NAME,    NRegisterWindow.class.getConstructor(new Class[] {String.class}));
      compFactory.registerComponent(COMP_TERMINAL_NAME,     TerminalWindow.class.getConstructor(new Class[] {String.class}));
      compFactory.registerComponent(COMP_TRACE_NAME,        TraceWindow.class.getConstructor(new Class[] {String.class}));
      compFactory.registerComponent(COMP_WATCHES_NAME,      WatchWindow.class.getConstructor(new Class[] {String.class}));

      compFactory.registerComponent(COMP_INFO_ERRORS_NAME,  InfoAndErrorsMessageWindow.class.getConstructor(new Class[] {String.class, String.class}), "Info & Errors");
      compFactory.registerComponent(COMP_GDB,               GDBMessageWindow.class.getConstructor(new Class[] {String.class, String.class}), "GDB server");

      // Set Architecture for the windows in which the Architecture needs to be accessed.
      ((GDBMessageWindow)          uiManager.getComponentFactory().getComponent(NUserInterface.COMP_GDB                )).getEditableMessageView().setArch(arch);
      ((InfoAndErrorsMessageWindow)uiManager.getComponentFactory().getComponent(NUserInterface.COMP_INFO_ERRORS_NAME )).getEditableMessageView().setArch(arch);
       
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Error registering component.", e);  // Should never happen if the program is correct
    }      
  
    return true;
  }
  
  
  protected boolean registerLoggerInterfaces() {
    if (!super.registerLoggerInterfaces()) return false;
  
    ComponentFactory compFactory = uiManager.getComponentFactory();
    
    // InfoAndErrorsMessageView
    Logger.Output infoErrors = (Logger.Output) compFactory.getComponent(COMP_INFO_ERRORS_NAME);
    // Plain logger messages and debugger output of every type listed here go to the info and
    // errors window, each with its own color. GDB server output is attached per session in
    // onSessionPreStart instead.
    Logger.registerMessageType(Logger.MSG_INFO,    infoErrors, Logger.MSG_INFO_COLOR);
    Logger.registerMessageType(Logger.MSG_WARNING, infoErrors, Logger.MSG_WARNING_COLOR);
    Logger.registerMessageType(Logger.MSG_ERROR,   infoErrors, Logger.MSG_ERROR_COLOR);
    Logger.registerMessageType(DebuggerOutput.INFO,    infoErrors, DebuggerOutput.DEFAULT_INFO_COLOR);
    Logger.registerMessageType(DebuggerOutput.WARNING, infoErrors, DebuggerOutput.DEFAULT_WARNING_COLOR);
    Logger.registerMessageType(DebuggerOutput.ERROR,   infoErrors, DebuggerOutput.DEFAULT_ERROR_COLOR);
    Logger.registerMessageType(DebuggerOutput.FORCED_HALT,   infoErrors, DebuggerOutput.DEFAULT_FORCED_HALT_COLOR);
    Logger.registerMessageType(DebuggerOutput.BREAKPOINT,    infoErrors, DebuggerOutput.DEFAULT_BREAKPOINT_COLOR);
    return true;
  }
  
  
  protected boolean registerDockableWindows() {
    ComponentFactory compFactory = uiManager.getComponentFactory();
    
    // The superclass is not called. initDockingLayout fetches these same nine windows through
    // getDockable by name.
    uiManager.registerDockable((DockableWindow) compFactory.getComponent(COMP_DISASSEMBLY_NAME));
    uiManager.registerDockable((DockableWindow) compFactory.getComponent(COMP_BREAKPOINTS_NAME));
    uiManager.registerDockable((DockableWindow) compFactory.getComponent(COMP_MEMORY_NAME));
    uiManager.registerDockable((DockableWindow) compFactory.getComponent(COMP_WATCHES_NAME));
    uiManager.registerDockable((DockableWindow) compFactory.getComponent(COMP_TRACE_NAME));
    uiManager.registerDockable((DockableWindow) compFactory.getComponent(COMP_REGISTERS_NAME));
    uiManager.registerDockable((DockableWindow) compFactory.getComponent(COMP_INFO_ERRORS_NAME));
    uiManager.registerDockable((DockableWindow) compFactory.getComponent(COMP_GDB));
    uiManager.registerDockable((DockableWindow) compFactory.getComponent(COMP_TERMINAL_NAME));

    return true;
  }
  
  
  protected boolean buildAppMenus(MenuBuilder menuBuilder) {
    // Menus are added in this order: the monitor menu, Configuration, then Actions. The &&
    // short-circuits, so a failed menu stops the ones after it.
    return buildMonitorMenu(menuBuilder) && buildNiosMenu(menuBuilder) && buildActionsMenu(menuBuilder);
  }
  
  
  protected boolean buildActionsMenu(MenuBuilder menuBuilder) {
    if (!super.buildActionsMenu(menuBuilder)) return false;
    
    // Reopens the Actions menu built by the superclass and appends the disassembly and memory
    // commands after a separator.
    menuBuilder.reopenMenu();
    menuBuilder.addSeparator();

    DisassemblyWindow disassemblyWnd = (DisassemblyWindow) uiManager.getComponentFactory().getComponent(COMP_DISASSEMBLY_NAME);
    // Stores the view in the field that handleDbgStepOverSubroutine reads, so step-over depends on
    // this menu having been built.
    disassemblyView = disassemblyWnd.getDisassemblyView();
    menuBuilder.addMenuItem(uiManager.getEventAction(disassemblyView.EVENT_GOTO_INSTRUCTION));
    menuBuilder.addSeparator();
    
    MemoryWindow memoryWnd = (MemoryWindow) uiManager.getComponentFactory().getComponent(COMP_MEMORY_NAME);
    MemoryView memoryView = memoryWnd.getMemoryView();
    menuBuilder.addMenuItem(uiManager.getEventAction(memoryView.EVENT_GOTO_ADDRESS));
    menuBuilder.addMenuItem(uiManager.getEventAction(memoryView.EVENT_FILL));
    menuBuilder.addMenuItem(uiManager.getEventAction(memoryView.EVENT_LOAD_FILE));

    menuBuilder.endMenu();
    return true;
  }
  

  protected boolean buildWindowsMenu(MenuBuilder menuBuilder) {
    // Replaces the generic Windows menu without calling the superclass. Each beginMenu is paired
    // with an endMenu so the nested Message windows submenu closes before its parent.
    menuBuilder.beginMenu("Windows");

    ComponentFactory compFactory = uiManager.getComponentFactory();

    menuBuilder.addMenuItem( ( (DockableWindow) compFactory.getComponent(COMP_DISASSEMBLY_NAME)).getMenuItem());
    menuBuilder.addMenuItem( ( (DockableWindow) compFactory.getComponent(COMP_BREAKPOINTS_NAME)).getMenuItem());
    menuBuilder.addMenuItem( ( (DockableWindow) compFactory.getComponent(COMP_MEMORY_NAME)).getMenuItem());
    menuBuilder.addMenuItem( ( (DockableWindow) compFactory.getComponent(COMP_WATCHES_NAME)).getMenuItem());
    menuBuilder.addMenuItem( ( (DockableWindow) compFactory.getComponent(COMP_TRACE_NAME)).getMenuItem());
    menuBuilder.addMenuItem( ( (DockableWindow) compFactory.getComponent(COMP_REGISTERS_NAME)).getMenuItem());
    menuBuilder.addMenuItem( ( (DockableWindow) compFactory.getComponent(COMP_TERMINAL_NAME)).getMenuItem());

    menuBuilder.beginMenu("Message windows");
    menuBuilder.addMenuItem( ( (DockableWindow) compFactory.getComponent(COMP_INFO_ERRORS_NAME)).getMenuItem());
    menuBuilder.addMenuItem( ( (DockableWindow) compFactory.getComponent(COMP_GDB)).getMenuItem());
    menuBuilder.endMenu();

    menuBuilder.endMenu();
    return true;
  }
  
  
  protected boolean buildHelpMenu(MenuBuilder menuBuilder) {
    if (!super.buildHelpMenu(menuBuilder)) return false;
    
    menuBuilder.reopenMenu();
    // Index 0 puts Tutorial first in the Help menu, and the separator at index 1 sets it apart
    // from the superclass's items.
    menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_TUTORIAL), 0);
    menuBuilder.addSeparator(1);
    menuBuilder.endMenu();
    
    return true;
  }
  
  
  public boolean init(JFrame mainFrame) {
    // environment variables are checked during initialization. If they are not found,
    // then the program exits with an error message
    if (arch.getQuartusInstallDir() == null) {
      JOptionPane.showMessageDialog(mainFrame, "Environment variable QUARTUS_ROOTDIR not found. Ensure that Quartus II is installed and has been run at least once.");
      return false;
    }
      
    if (arch.getNiosInstallDir() == null) {
      JOptionPane.showMessageDialog(mainFrame, "Environment varilable SOPC_KIT_NIOS2 not found. Ensure that Nios II is installed.");
      return false;
    }

    return super.init(mainFrame);
  }
  
  
  protected FileExtensionFilter[] getConfigFileExtFilters() {
    // Only .ncf files are offered in the config open and save dialogs.
    return new FileExtensionFilter[] { new FileExtensionFilter("Nios II Configuration File (*.ncf)", "ncf") };
  }
  
  
  protected void postEventUpdateUI(Object eventId, ActionEvent event) {
    super.postEventUpdateUI(eventId, event);
    
    // The flags are computed once and then drive every rule below. For example, during an active
    // session with a compilable program and no debug action running, New, Load and the recent
    // configs are disabled, while Compile stays enabled.
    boolean validSysConfig    = arch.getSystemConfig()  != null && arch.getSystemConfig().isValid();
    boolean compilable        = arch.getProgramConfig() != null && arch.getProgramConfig().isCompilable();
    boolean loadable          = arch.getProgramConfig() != null && arch.getProgramConfig().isLoadable();
    boolean isCompilingLoading = isCompilingLoading();
    boolean isSessionActive   = arch.getDebugger() != null && arch.getDebugger().isInSession();
    // A running debug action that cannot be stopped blocks Compile, Load and Compile & Load.
    boolean nonStoppableDbgAction = arch.getDebugger() != null && arch.getDebugger().areDebugActionsInProgress() && !arch.getDebugger().areDebugActionsStoppable(); // a non-stoppable debug action in progress blocks compiling and loading
    Debugger debugger   = arch.getDebugger();

    uiManager.getEventAction(EVENT_CONFIG_NEW         ).setEnabled(!isCompilingLoading && !isSessionActive);
    uiManager.getEventAction(EVENT_CONFIG_LOAD        ).setEnabled(!isCompilingLoading && !isSessionActive);
    uiManager.getEventAction(EVENT_CONFIG_SAMPLE_WIZARD        ).setEnabled(!isCompilingLoading && !isSessionActive);
    uiManager.getEventAction(EVENT_CONFIG_RECENT1     ).setEnabled(!isCompilingLoading && !isSessionActive);
    uiManager.getEventAction(EVENT_CONFIG_RECENT2     ).setEnabled(!isCompilingLoading && !isSessionActive);
    uiManager.getEventAction(EVENT_CONFIG_RECENT3     ).setEnabled(!isCompilingLoading && !isSessionActive);
    uiManager.getEventAction(EVENT_CONFIG_RECENT4     ).setEnabled(!isCompilingLoading && !isSessionActive);
    uiManager.getEventAction(EVENT_CONFIG_RECENT5     ).setEnabled(!isCompilingLoading && !isSessionActive);

    uiManager.getEventAction(EVENT_CONFIG_SAVE        ).setEnabled(validSysConfig);
    uiManager.getEventAction(EVENT_CONFIG_SAVE_AS     ).setEnabled(validSysConfig);
    uiManager.getEventAction(EVENT_CONFIG_SYSTEM      ).setEnabled(!isCompilingLoading && !isSessionActive);
    uiManager.getEventAction(EVENT_CONFIG_PROGRAM     ).setEnabled(validSysConfig && !isCompilingLoading && !isSessionActive );
    uiManager.getEventAction(EVENT_PROG_COMPILE       ).setEnabled(compilable     && !isCompilingLoading && !nonStoppableDbgAction);
    // Load stays off while connected to the processor without a program, and so do Connect and
    // Reconnect.
    uiManager.getEventAction(EVENT_PROG_LOAD          ).setEnabled(loadable       && !isCompilingLoading && !nonStoppableDbgAction && !connectedToProcessor);
    uiManager.getEventAction(EVENT_PROG_COMPILE_LOAD  ).setEnabled(compilable     && !isCompilingLoading && !nonStoppableDbgAction);
    // Connect requires that no debugger exists yet and that a system PTF has been loaded.
    uiManager.getEventAction(EVENT_DBG_CONNECT        ).setEnabled((debugger == null) && !isCompilingLoading && !connectedToProcessor && arch.getSystemConfig() != null && arch.getSystemConfig().getSystemPTF() != null); //only enabled if a project has been created and the system.ptf successfully loaded 
    uiManager.getEventAction(EVENT_DBG_RESTART_SESSION).setEnabled(debugger != null && !debugger.isInSession() && !isStartingSession && !isCompilingLoading() && !connectedToProcessor);
   
    MemoryWindow memoryWnd = (MemoryWindow) uiManager.getComponentFactory().getComponent(COMP_MEMORY_NAME);
    MemoryView memoryView = memoryWnd.getMemoryView();
    // Manual memory refresh is offered only while in session with no debug action in progress.
    memoryView.getGotoAddressPanel().getRefreshButton().setEnabled(debugger != null && debugger.isInSession() && !debugger.areDebugActionsInProgress());
  }
  
  
  
  // ************************************************
  //  Private Methods
  // ************************************************
  
  
   
  private boolean buildNiosMenu(MenuBuilder menuBuilder) {
    // Adds a Configuration menu with the system and program entries; this always returns true.
    menuBuilder.beginMenu("Configuration");
    menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_SYSTEM));
    menuBuilder.addMenuItem(uiManager.getEventAction(EVENT_CONFIG_PROGRAM));
    menuBuilder.endMenu();
    return true;
  }

  
  private boolean buildConfigToolBar(ToolBarBuilder toolBarBuilder) {
    // The same two config actions appear as toolbar buttons, followed by a separator before the
    // actions toolbar.
    toolBarBuilder.addButton(uiManager.getEventAction(EVENT_CONFIG_SYSTEM));
    toolBarBuilder.addButton(uiManager.getEventAction(EVENT_CONFIG_PROGRAM));
    toolBarBuilder.addSeparator();

    return true;
  }

}

/*
 * Dialog for editing a system configuration: the user picks a debug cable, loads a PTF system
 * description, picks a processor from it, assigns memory devices and start offsets to the .text
 * and .data sections, and picks a terminal device. The constructor builds the controls, starts a
 * background cable query, and, when given an existing SystemConfig, reloads processors, then
 * memory devices, then terminal devices from its PTF. That order matters, because the memory and
 * terminal lookups read the processor currently selected in cbCPUDevice. Two fields carry state
 * between steps: sysConfig, which is set to null whenever a load or extraction fails, and
 * memoryDevices, the list last extracted. The OK handler checks the offsets and then writes the
 * selections back into sysConfig, which getSystemConfig returns.
 */
package monitor.architecture.nios2.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;

import monitor.Util;
import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.misc.FileExtensionFilter;
import monitor.misc.Tree;
import monitor.ui.components.FileChooser;

/**
 * JDialog is Serializable and declares no serialVersionUID, so the serial warning is suppressed
 * for the whole dialog.
 */
@SuppressWarnings("serial")
public class SystemConfigDlg extends javax.swing.JDialog
{	
	/**
	 * Set from the Architecture argument by a cast. It supplies the cable list, memory device
	 * extraction and device registration, and the cable thread dereferences it.
	 */
	private Nios2 nios2;
	/**
	 * showDialog resets this to CANCEL before showing the dialog, and only the OK handler sets OK.
	 * Any other way of closing therefore reports CANCEL.
	 */
	private DlgAction dlgActionTaken;
	
	/**
	 * Used for browsing, and also read by extractAndLoadMemoryDevices. Once a file has been
	 * chosen, its selection takes precedence over the PTF held by sysConfig.
	 */
	private JFileChooser ptfFileChooser;
	
	/**
	 * Queries the cable list off the event thread, since the query can block. Every Swing change
	 * is posted through invokeLater, so the three Runnables run on the event thread in the order
	 * they are posted.
	 */
	private class CableEnumerationThread implements Runnable
	{
		/**
		 * Component whose cursor shows the wait state during the query.
		 */
		private Component comp;
		@Override
		public void run()
		{
			// Refresh and OK are disabled during the query. This stops a second query from
			// starting and stops OK from saving the "Querying..." placeholder as the cable name.
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					btnRefresh.setEnabled(false);
					btnOk.setEnabled(false);
					cbCables.removeAllItems();
					cbCables.addItem("Querying...");
					cbCables.setEnabled(false);
				}
			});
			
			// The cursor is read before the wait cursor is posted, so the last Runnable restores
			// the cursor that was in effect when the query began.
			final Cursor currentCursor = comp.getCursor();
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				}
			});
			
			// This blocking call runs on the worker thread. The array is final so the last
			// Runnable can capture it.
			final String[] strs = nios2.getCableStrings().getCableStrings();
			
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Clears the placeholder before the real cable names are added.
					cbCables.removeAllItems();				
					for (int i = 0; i < strs.length; ++i)
						cbCables.addItem(strs[i]);
					
					btnRefresh.setEnabled(true);
					btnOk.setEnabled(true);
					cbCables.setEnabled(true);
					comp.setCursor(currentCursor);
					
					// sysConfig is read here on the event thread at run time, not when the thread
					// started. With no saved cable, the first name starting with the prefix below
					// is chosen. If none matches, the combo keeps the first item it was given.
					if (sysConfig == null || sysConfig.getCable() == null)
					{
						for (int i = 0; i < strs.length; ++i)
						{
							if (strs[i].startsWith("USB-Blaster"))
							{
								cbCables.setSelectedItem(strs[i]);
								break;
							}
						}
					}
					else
					{						
						cbCables.setSelectedItem(sysConfig.getCable());
					}
				}
			});
		}
		
		/**
		 * comp is normally the dialog itself, as passed by startCableEnumerationThread.
		 */
		public CableEnumerationThread(Component comp)
		{
			this.comp = comp;
		}
	}
	
	/**
	 * Result returned by showDialog.
	 */
	public enum DlgAction { OK, CANCEL };

	/**
	 * The steps must run in this order: controls are built first because every later step touches
	 * them, and nios2 must be set before the cable thread starts.
	 */
	public SystemConfigDlg(Frame parent, boolean modal, Architecture arch, SystemConfig curSysConfig)
	{
		super(parent, modal);
		
		// Initialize the GUI components
		initComponents();
		
		// Must be assigned before startCableEnumerationThread, because the worker calls
		// nios2.getCableStrings.
		this.nios2 = (Nios2)arch;
		
		// Start the cable enumeration thread here
		startCableEnumerationThread();
		
		// Position the dialog box at the center of the parent window
		java.awt.Rectangle parentRect = parent.getBounds();
		// Centers the dialog on the parent. For a parent 800x600 at (100,50) and a dialog 400x300:
		// x = (800-400)/2+100 = 300 and y = (600-300)/2+50 = 200.
		java.awt.Rectangle thisRect = this.getBounds();
		thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
		thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
		setBounds(thisRect);
		
        // The packed size becomes the minimum size. The listener keeps the width at or above that
        // minimum and always resets the height to the minimum height, so the dialog can only grow
        // sideways.
        setMinimumSize(thisRect.getSize());
        this.addComponentListener(new ComponentAdapter() {
			 @Override
			 public void componentResized(ComponentEvent e) {
			        Dimension newSize = e.getComponent().getSize();
			        Dimension minSize = e.getComponent().getMinimumSize();
			        if (newSize.width < minSize.width)
			            newSize.width = minSize.width;
			        // Applied on every resize, so a user's vertical resize is undone.
			        newSize.height = minSize.height;			        			        
			        e.getComponent().setSize(newSize);
			    }
	       });
		
		// Create a file chooser
		ptfFileChooser = new FileChooser();
		// Adds a PTF-only filter and still allows the accept-all filter. Only one file can be
		// chosen.
		ptfFileChooser.addChoosableFileFilter(new FileExtensionFilter("System description file (*.ptf)", "ptf"));
		ptfFileChooser.setAcceptAllFileFilterUsed(true);
		ptfFileChooser.setFileFilter(ptfFileChooser.getChoosableFileFilters()[0]);
		ptfFileChooser.setDialogTitle("Select system description file");
		ptfFileChooser.setApproveButtonText("Load");
		ptfFileChooser.setMultiSelectionEnabled(false);
		
		// Reset initial controls appearance
		pnlProcessor.setEnabled(false);
		// These groups start disabled, and each extractAndLoad method enables its own group only
		// after its data has loaded.
		cbCPUDevice.setEnabled(false);
		
		textSection.setSectionName(".text");
		textSection.setEnabled(false);
		dataSection.setSectionName(".data");
		dataSection.setEnabled(false);
		
		pnlTerminal.setEnabled(false);
		cbTerminalDevice.setEnabled(false);
		
		// Enabled later, once a PTF path is in the text field: from a saved configuration here, or
		// after browsing.
		refreshPTFButton.setEnabled(false);
		
		// Extract information from current system configuration DataObject
		this.sysConfig = curSysConfig;
		if (sysConfig != null)
		{
			// Set PTF file name
			txtSysPTF.setText(sysConfig.getSystemPTF().getFileName());
			refreshPTFButton.setEnabled(true);
			
			// Load processors; memory and terminal devices follow only when this succeeds
			// Saved section devices and offsets are restored only when memory extraction succeeds.
			// A saved name that no longer matches gives a null device. Offsets are shown as hex
			// strings, which the OK handler parses back with Util.hexToLong.
			if (extractAndLoadCPUDevices() && extractAndLoadMemoryDevices())
			{
				// Get memory device info from the saved SystemConfig object
				textSection.setMemoryDevice(findMemoryDeviceByName(sysConfig.getTextMemoryDevice()));
				textSection.setStartOffset(Util.longToHex(sysConfig.getTextMemoryStartOffset(), 0));
				
				dataSection.setMemoryDevice(findMemoryDeviceByName(sysConfig.getDataMemoryDevice()));
				dataSection.setStartOffset(Util.longToHex(sysConfig.getDataMemoryStartOffset(), 0));
				
				// Runs only when processors and memory both loaded. Its own success or failure is
				// not checked here.
				extractAndLoadTerminalDevices();
			}
		}
	}
	
	/*
	 * Displays the dialog box. Returns DlgAction.OK if OK
	 * was pressed on the dialog box or DlgAction.CANCEL if the dialog was closed
	 * in any other manner.
	 */
	public DlgAction showDialog()
	{
		// Reset on every call, so a dialog shown again does not report the previous OK.
		dlgActionTaken = DlgAction.CANCEL;
		
		// For a modal dialog this returns only after dispose, so the value read next is the one
		// set by the button handlers.
		setVisible(true);
		
		return dlgActionTaken;
	}
	
	/*
	 * Return the system configuration data object with properly
	 * populated fields.
	 */
	public SystemConfig getSystemConfig()
	{
		// Null when no PTF has loaded or a load failed. After Cancel it can still hold a
		// configuration built by loadPTFFile, so callers should decide from the DlgAction whether
		// to use it.
		return sysConfig;
	}
	
	private void startCableEnumerationThread()
	{
		// A new thread is made for each query. It is a daemon so a query still running does not
		// keep the JVM alive.
		Thread thread = new Thread(new CableEnumerationThread(this));
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Walks the system node's MODULE children and each module's SLAVE children. A slave counts
	 * when it has exactly one SYSTEM_BUILDER_INFO, its module's class property equals the
	 * processor class string tested below, and its own name is "jtag_debug_module". Slaves with no
	 * SYSTEM_BUILDER_INFO are skipped, and more than one throws ParseException. The hub id is
	 * parsed from JTAG_Hub_Instance_Id with Integer.parseInt, which signals a missing or
	 * non-numeric value with NumberFormatException, not ParseException.
	 */
	private List<SystemConfigDlg.CPUDevice> extractCPUDevices()
		throws PTFFile.ParseException
	{
		// Enumerate processors
		PTFFile ptfFile = sysConfig.getSystemPTF();
		
		Tree.Node<PTFFile.NodeInfo> sysNode = ptfFile.getSystemNode();
		
		// Iterate through the MODULE and SLAVE nodes looking for Nios II processors
		Vector<SystemConfigDlg.CPUDevice> processors = new Vector<SystemConfigDlg.CPUDevice>();
		
		PTFFile.NodeInfo moduleNodeInfo, slaveNodeInfo, sysBuilderInfo;

		List<Tree.Node<PTFFile.NodeInfo>> moduleNodes = sysNode.value.getChildNodesOfType("MODULE");
		Iterator<Tree.Node<PTFFile.NodeInfo>> moduleIter = moduleNodes.iterator();
		while (moduleIter.hasNext())
		{
			moduleNodeInfo = moduleIter.next().value;
						
			List<Tree.Node<PTFFile.NodeInfo>> slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
			Iterator<Tree.Node<PTFFile.NodeInfo>> slaveIter = slaveNodes.iterator();
			while (slaveIter.hasNext())
			{
				slaveNodeInfo = slaveIter.next().value;
				
				List<Tree.Node<PTFFile.NodeInfo>> sysBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");
				if (sysBuilderInfoNodes.size() > 1)
					throw new PTFFile.ParseException("More than one SYSTEM_BUILDER_INFO node associated with SLAVE.");
				
				if (sysBuilderInfoNodes.size() == 1)
				{
					sysBuilderInfo = sysBuilderInfoNodes.get(0).value;
					
					if (moduleNodeInfo.getPropertyValue("class") != null &&	"altera_nios2".equals(moduleNodeInfo.getPropertyValue("class")) &&
						"jtag_debug_module".equals(slaveNodeInfo.getName()))
	     				processors.add(new CPUDevice(moduleNodeInfo.getName(),
	     						                     Integer.parseInt(sysBuilderInfo.getPropertyValue("JTAG_Hub_Instance_Id"))));
				}
			}
		}
		
		return processors;
	}
	
	private void convertPTFtoSOPC()
			throws IOException, PTFFile.ParseException
	{
	}
	
	/**
	 * Skips processor modules, then looks at each slave with exactly one SYSTEM_BUILDER_INFO. A
	 * slave whose Is_Memory_Device is not "1", including one where it is absent, is handed to
	 * extractNonMemoryDevice and registered with nios2. A memory slave is returned only if one of
	 * its MASTERED_BY children is named after the selected processor's data master. A processor
	 * must already be selected in cbCPUDevice.
	 */
	public List<Nios2.MemoryDevice> extractMemoryDevices()
		throws PTFFile.ParseException
	{
		// Enumerate memory devices
		PTFFile ptfFile = sysConfig.getSystemPTF();
		
		Tree.Node<PTFFile.NodeInfo> sysNode = ptfFile.getSystemNode();
		
		// Iterate through the MODULE and SLAVE nodes looking for memory devices
		Vector<Nios2.MemoryDevice> memoryDevices = new Vector<Nios2.MemoryDevice>();
		
		PTFFile.NodeInfo moduleNodeInfo, slaveNodeInfo, sysBuilderInfo;

		List<Tree.Node<PTFFile.NodeInfo>> moduleNodes = sysNode.value.getChildNodesOfType("MODULE");
		Iterator<Tree.Node<PTFFile.NodeInfo>> moduleIter = moduleNodes.iterator();
		while (moduleIter.hasNext())
		{
			moduleNodeInfo = moduleIter.next().value;
			
			// Skip any Nios II processors
			if ("altera_nios2".equals(moduleNodeInfo.getPropertyValue("class")))
				continue;
						
			List<Tree.Node<PTFFile.NodeInfo>> slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
			Iterator<Tree.Node<PTFFile.NodeInfo>> slaveIter = slaveNodes.iterator();
			while (slaveIter.hasNext())
			{
				slaveNodeInfo = slaveIter.next().value;
				
				List<Tree.Node<PTFFile.NodeInfo>> sysBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");
				if (sysBuilderInfoNodes.size() > 1)
					throw new PTFFile.ParseException("More than one SYSTEM_BUILDER_INFO node associated with SLAVE.");
				
				if (sysBuilderInfoNodes.size() == 1)
				{
					sysBuilderInfo = sysBuilderInfoNodes.get(0).value;							
					List<Tree.Node<PTFFile.NodeInfo>> masteredbyNodes = sysBuilderInfo.getChildNodesOfType("MASTERED_BY");
					
							
					if ("1".equals(sysBuilderInfo.getPropertyValue("Is_Memory_Device")) == false) {
						this.extractNonMemoryDevice(moduleNodeInfo, slaveNodeInfo, sysBuilderInfo);
						continue;
					}
					
					// Example: with "cpu_0" selected, a MASTERED_BY node named "cpu_0/data_master"
					// qualifies the memory, while one named only "cpu_0/instruction_master" does
					// not.
					String selectedProcessor = ((CPUDevice)cbCPUDevice.getSelectedItem()).name;
     				Iterator<Tree.Node<PTFFile.NodeInfo>> masteredbyIter = masteredbyNodes.iterator();
     				while (masteredbyIter.hasNext())
     				{
     					String masteredbyString = masteredbyIter.next().value.getName();
     					if (masteredbyString.equals(selectedProcessor + "/data_master"))
     					{
     						memoryDevices.add(extractMemoryDevice(moduleNodeInfo, slaveNodeInfo, sysBuilderInfo));
     						
     						// Move to next memory device as soon as we know it's valid
     						break;
     					}
     				}
				}
			}
		}
		
		return memoryDevices;
	}
	
	/**
	 * Registers a non-memory slave with nios2. Base_Address has its first two characters dropped
	 * before Util.hexToLong parses the rest. A missing base address leaves -1. Address_Span is
	 * decimal and defaults to 4 when absent. Any parse failure becomes a ParseException carrying
	 * the cause.
	 */
	public void extractNonMemoryDevice(PTFFile.NodeInfo moduleInfo, PTFFile.NodeInfo slaveInfo, PTFFile.NodeInfo sysBuilderInfo) throws PTFFile.ParseException {
		String baseAddressStr = sysBuilderInfo.getPropertyValue("Base_Address");
		String addressSpanStr = sysBuilderInfo.getPropertyValue("Address_Span");
		long baseAddress = -1L;
		try {
			if (baseAddressStr != null) {
				baseAddress = Util.hexToLong(baseAddressStr.substring(2));
			}
		}
		catch (Exception e) {
			throw new PTFFile.ParseException("Error extracting device base address. (" + e + ")");
		}
		
		long addressSpan;
		try {
			if (addressSpanStr != null) {
				addressSpan = Long.parseLong(addressSpanStr);
			}
			else {
				addressSpan = 4;
			}
		}
		catch (Exception e) {
			throw new PTFFile.ParseException("Error extracting device address span ("+e+")");
		}
		
		// Only a positive base address is registered, so a missing base (-1) or a base of 0 adds
		// no device.
		if (baseAddress > 0) {
			Nios2.Device newDevice = new Nios2.Device(moduleInfo.getName(), baseAddress, addressSpan);
			nios2.insertNewDevice(newDevice);
		}
	}
	
	/**
	 * Builds one memory device from a slave. Base_Address is required, and a null value fails
	 * inside substring and comes back as ParseException. Data_Width is decimal. The slave must
	 * have exactly one PORT_WIRING node, and its first PORT whose type is "address" supplies the
	 * address width.
	 */
	private Nios2.MemoryDevice extractMemoryDevice(PTFFile.NodeInfo moduleInfo, PTFFile.NodeInfo slaveInfo, PTFFile.NodeInfo sysBuilderInfo)
			throws PTFFile.ParseException
	{
		// Extract base address
		String baseAddressStr = sysBuilderInfo.getPropertyValue("Base_Address");
		String dataWidthStr = sysBuilderInfo.getPropertyValue("Data_Width");
		long baseAddress;
		try
		{
			baseAddress = Util.hexToLong(baseAddressStr.substring(2));
		}
		catch (Exception e)
		{
			throw new PTFFile.ParseException("Error extracting memory device base address. (" + e + ")");
		}
		
		// Extract data width
		int dataWidth;
		try
		{
			dataWidth = Integer.parseInt(dataWidthStr);
		}
		catch (Exception e)
		{
			throw new PTFFile.ParseException("Error extracting memory device data width. (" + e + ")");
		}
		
		List<Tree.Node<PTFFile.NodeInfo>> portWiringNodes = slaveInfo.getChildNodesOfType("PORT_WIRING");
		if (portWiringNodes.size() != 1)
			throw new PTFFile.ParseException("More than one PORT_WIRING node associated with SLAVE.");
		
		PTFFile.NodeInfo portWiringInfo = portWiringNodes.get(0).value;
		
		// Iterate through each port node looking for a port of type "address"
		int addressPortWidth = -1;
		
		List<Tree.Node<PTFFile.NodeInfo>> portNodes = portWiringInfo.getChildNodesOfType("PORT");
		Iterator<Tree.Node<PTFFile.NodeInfo>> portIter = portNodes.iterator();
		// The loop stops at the first address port, because a parsed width is 0 or more.
		while (addressPortWidth < 0 && portIter.hasNext())
		{
			PTFFile.NodeInfo portInfo = portIter.next().value;
			
			String portType = portInfo.getPropertyValue("type");
			if ("address".equals(portType))
			{
				try
				{
					addressPortWidth = Integer.parseInt(portInfo.getPropertyValue("width"));
				}
				catch (NumberFormatException e)
				{
					throw new PTFFile.ParseException("Invalid address port width string.");
				}
			}
		}
		if (addressPortWidth < 0)
			throw new PTFFile.ParseException("Error extracting address port width from memory device.");
		
		// Size of memory device is in bytes, (dataWidth/8) bytes per word, 2^addressPortWidth words total
		long memSize = (dataWidth/8) * (1l << addressPortWidth);
		
		// The device name is "module/slave", for example "onchip_mem/s1", and
		// findMemoryDeviceByName later matches against it.
		return new Nios2.MemoryDevice((moduleInfo.getName() + "/" + slaveInfo.getName()), baseAddress, memSize);
	}
	
	/**
	 * Collects modules whose class equals the terminal class string tested below. Each one must
	 * have a single SLAVE with a single SYSTEM_BUILDER_INFO, or ParseException is thrown. A module
	 * is kept only when a MASTERED_BY child names the selected processor's data master, and its id
	 * comes from JTAG_Hub_Instance_Id.
	 */
	private List<SystemConfigDlg.TerminalDevice> extractTerminalDevices()
		throws PTFFile.ParseException
	{
		// Enumerate Terminal Devices
		PTFFile ptfFile = sysConfig.getSystemPTF();
		
		Tree.Node<PTFFile.NodeInfo> sysNode = ptfFile.getSystemNode();
		
		// Iterate through the MODULE and SLAVE nodes looking for a JTAG Uart device
		Vector<SystemConfigDlg.TerminalDevice> terminalDevices = new Vector<SystemConfigDlg.TerminalDevice>();
		
		PTFFile.NodeInfo moduleNodeInfo, slaveNodeInfo, sysBuilderInfo;

		List<Tree.Node<PTFFile.NodeInfo>> moduleNodes = sysNode.value.getChildNodesOfType("MODULE");
		Iterator<Tree.Node<PTFFile.NodeInfo>> moduleIter = moduleNodes.iterator();
		while (moduleIter.hasNext())
		{
			moduleNodeInfo = moduleIter.next().value;
			
			if (moduleNodeInfo.getPropertyValue("class") != null &&	"altera_avalon_jtag_uart".equals(moduleNodeInfo.getPropertyValue("class")))
			{
				List<Tree.Node<PTFFile.NodeInfo>> slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
				if (slaveNodes.size() > 1)
					throw new PTFFile.ParseException("A JTAG Uart has more than one SLAVE port.");
				
				slaveNodeInfo = slaveNodes.get(0).value;
				List<Tree.Node<PTFFile.NodeInfo>> sysBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");
				if (sysBuilderInfoNodes.size() > 1)
					throw new PTFFile.ParseException("More than one SYSTEM_BUILDER_INFO node associated with SLAVE.");
				
				sysBuilderInfo = sysBuilderInfoNodes.get(0).value;
				
				// Make sure that the currently-selected processor is connected to this Terminal Device
				String selectedProcessor = ((CPUDevice)cbCPUDevice.getSelectedItem()).name;
				
				List<Tree.Node<PTFFile.NodeInfo>> masteredbyNodes = sysBuilderInfo.getChildNodesOfType("MASTERED_BY");
				Iterator<Tree.Node<PTFFile.NodeInfo>> masteredbyIter = masteredbyNodes.iterator();
				while (masteredbyIter.hasNext())
				{
					String masteredbyString = masteredbyIter.next().value.getName();
					if (masteredbyString.equals(selectedProcessor + "/data_master"))
					{
						terminalDevices.add(new TerminalDevice(moduleNodeInfo.getName(),
								                               Integer.parseInt(sysBuilderInfo.getPropertyValue("JTAG_Hub_Instance_Id"))));
						
						// Move to next terminal device as soon as we know it's valid
						break;
					}
				}
			}
		}
		
		return terminalDevices;
	}
	
	/**
	 * Returns the text before the first space, with the search starting at index 1. Example:
	 * "onchip_mem (0h - FFFh)" gives "onchip_mem". The string must contain a space at index 1 or
	 * later, or charAt runs past the end.
	 */
	private String extractMemoryDeviceModuleName(String memoryDeviceStr)
	{
		// Extract only module name from the memory device string (everything before the first space)
		int space = 1;
		while (memoryDeviceStr.charAt(space) != ' ')
		{
			space++;
		}
		
		return memoryDeviceStr.substring(0, space);
	}
	
	/**
	 * Linear search of memoryDevices by exact name. It returns null when nothing matches or when
	 * the name is null. memoryDevices must already be loaded, as both callers ensure by calling
	 * this only after extractAndLoadMemoryDevices succeeds.
	 */
	private Nios2.MemoryDevice findMemoryDeviceByName(String name)
	{
		Iterator<Nios2.MemoryDevice> devIter = memoryDevices.iterator();
		while (devIter.hasNext())
		{
			Nios2.MemoryDevice memoryDevice = devIter.next();
			if (memoryDevice.name.equals(name))
			{
				return memoryDevice;
			}
		}
		
		return null;
	}

	
	/**
	 * On a ParseException it clears sysConfig, shows an error and returns false. Adding the first
	 * processor to the empty combo selects it, which fires cbCPUDeviceItemStateChanged. With
	 * sysConfig set, that listener loads memory and terminal devices for the processor before this
	 * method returns.
	 */
	private boolean extractAndLoadCPUDevices()
	{
		SystemConfigDlg.CPUDevice CPUToSelect = null;		
		List<SystemConfigDlg.CPUDevice> processors;
		try
		{
			processors = extractCPUDevices();
		}
		catch (PTFFile.ParseException e)
		{
			sysConfig = null;
			javax.swing.JOptionPane.showMessageDialog(this, "Error extracting Nios II processor(s). (" + e + ")", "Nios II System Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// Read only after a successful extraction, because the catch above is the only path that
		// nulls sysConfig.
		String CPUToSelectName = sysConfig.getCPUDevice();
		
		// Load processors into combo box
		cbCPUDevice.removeAllItems();

		Iterator<SystemConfigDlg.CPUDevice> cpuIter = processors.iterator();
		while (cpuIter.hasNext())
		{
			SystemConfigDlg.CPUDevice curCPU = cpuIter.next();
			cbCPUDevice.addItem(curCPU);
			
			// Determine CPU to be selected
			if (CPUToSelectName != null && CPUToSelectName.equals(curCPU.name))
			{
					// If the saved name matches no processor, nothing is reselected and the first
					// processor added stays selected.
					CPUToSelect = curCPU;
			}
		}			
		
		// Set the appropriate CPU as selected
		if (CPUToSelect != null)
		{
			cbCPUDevice.setSelectedItem(CPUToSelect);
		}
		
		// Enable the processor group and controls
		pnlProcessor.setEnabled(true);
		cbCPUDevice.setEnabled(true);
		
		return true;
	}
	
	/**
	 * Memory devices come from nios2.extractMemoryDevices. The PTF is taken from the file
	 * chooser's selection when there is one, otherwise from the dialog's current
	 * configuration. A failure while picking it is only logged, and a null PTF is passed on.
	 */
	private boolean extractAndLoadMemoryDevices()
	{
		// Enumerate memory devices attached to the CPU device
		
		try
		{	
			// After any browse, the chooser keeps its selection, so later reloads (Refresh PTF,
			// processor changes) parse the chosen file again instead of using sysConfig's PTF.
			PTFFile ptfFile = null;
			try {
				 if (ptfFileChooser!=null && ptfFileChooser.getSelectedFile()!=null &&
					 ptfFileChooser.getSelectedFile().getCanonicalPath()!=null) {
					 ptfFile = new PTFFile(ptfFileChooser.getSelectedFile().getCanonicalPath());
				 }
				 else if (sysConfig != null) {
					 ptfFile = sysConfig.getSystemPTF();
				 }
			}
			catch (Exception e) {
				monitor.Logger.error("Error: no system PTF file selected: "+e);
			}
			// The result replaces the shared memoryDevices list, which findMemoryDeviceByName and
			// the sections read. A processor must be selected.
			memoryDevices = nios2.extractMemoryDevices(((CPUDevice)cbCPUDevice.getSelectedItem()).name, ptfFile);
		}
		catch (PTFFile.ParseException e)
		{
			sysConfig = null;
			
			javax.swing.JOptionPane.showMessageDialog(this, "Error extracting memory devices. (" + e + ")", "Nios II System Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// Remove any old items and add the new memory devices
		textSection.setEnabled(true);
		textSection.clearMemoryDevices();
		textSection.setMemoryDevices(memoryDevices);
		
		dataSection.setEnabled(true);
		dataSection.clearMemoryDevices();
		dataSection.setMemoryDevices(memoryDevices);
		
		return true;
	}
	
	private boolean extractAndLoadTerminalDevices()
	{
		SystemConfigDlg.TerminalDevice TerminalToSelect = null;		
		List<SystemConfigDlg.TerminalDevice> terminalDevices;
		try
		{
			terminalDevices = extractTerminalDevices();
		}
		catch (PTFFile.ParseException e)
		{
			sysConfig = null;
			javax.swing.JOptionPane.showMessageDialog(this, "Error extracting terminal devices. (" + e + ")", "Nios II System Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// sysConfig is non-null here on every calling path: the constructor and loadPTFFile check
		// it, and the item listener returns early when it is null.
		String TerminalToSelectName = sysConfig.getTerminalDevice();
		
		// Add a separate 'None' entry to deselect the terminal device
		terminalDevices.add(0, new SystemConfigDlg.TerminalDevice("<none>", -1));
		
		// Load terminal devices into combo box
		cbTerminalDevice.removeAllItems();

		Iterator<SystemConfigDlg.TerminalDevice> devIter = terminalDevices.iterator();
		while (devIter.hasNext())
		{
			SystemConfigDlg.TerminalDevice curTerminal = devIter.next();
			cbTerminalDevice.addItem(curTerminal);
			
			// Determine Terminal device to be selected
			if (TerminalToSelectName != null && TerminalToSelectName.equals(curTerminal.name))
			{
				TerminalToSelect = curTerminal;
			}
		}			
		
		// Set the appropriate terminal device as selected
		if (TerminalToSelect != null)
		{
			cbTerminalDevice.setSelectedItem(TerminalToSelect);
		}
		else if (terminalDevices.size() > 1)
		{
			// If no terminal device was previously set, select the first device
			// automatically for the user
			cbTerminalDevice.setSelectedIndex(1);
		}
		
		// Enable the terminal device group and controls
		pnlTerminal.setEnabled(true);
		cbTerminalDevice.setEnabled(true);
		
		return true;
	}
	
	
	
	/**
	 * sysConfig is cleared first, so any early return leaves no configuration and OK closes
	 * without saving. The section and terminal controls are emptied before loading. An empty path
	 * stops there. A successful load builds a fresh SystemConfig, so a previous cable, offsets and
	 * device choices are not carried over.
	 */
	private void loadPTFFile(String ptfFileName)
	{
		PTFFile sysPTF;
		sysConfig  = null;
		
		// Disable and clear the section controls
		textSection.setEnabled(false);
		textSection.clearMemoryDevices();

		dataSection.setEnabled(false);
		dataSection.clearMemoryDevices();

		pnlTerminal.setEnabled(false);
		cbTerminalDevice.setEnabled(false);
		cbTerminalDevice.removeAllItems();
		
		// Make sure the PTF file path is not empty
		if (ptfFileName.length() > 0)
		{
			// Load system PTF file
			try
			{
				sysPTF = new PTFFile(ptfFileName);
			}
			catch (IOException e)
			{
				javax.swing.JOptionPane.showMessageDialog(this, "Error reading PTF file. (" + e + ")", "Nios II System Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}
			catch (PTFFile.ParseException e)
			{
				javax.swing.JOptionPane.showMessageDialog(this, "Error parsing PTF file. (" + e + ")", "Nios II System Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// setSystemPTF can reject the parsed file with IllegalArgumentException, which is
			// reported the same way as a parse error.
			sysConfig = new SystemConfig();
			
			try
			{
				sysConfig.setSystemPTF(sysPTF);
			}
			catch (IllegalArgumentException e)
			{
				sysConfig = null;
				javax.swing.JOptionPane.showMessageDialog(this, "Error parsing PTF file. (" + e + ")", "Nios II System Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Load processors
			if (extractAndLoadCPUDevices() == false)
			{
				sysConfig = null;
				return;
			}		
			
			// Extract memory devices
			if (extractAndLoadMemoryDevices() == false)
			{
				sysConfig = null;
				return;
			}
			
			// Extract terminal devices
			if (extractAndLoadTerminalDevices() == false)
			{
				sysConfig = null;
				return;
			}
		}
	}
	
	/**
	 * Item type of cbCPUDevice. toString supplies the displayed text, and the OK handler reads the
	 * name and hub id back out of the selected item.
	 */
	private static class CPUDevice
	{
		public final String name;
		public final int JTAGHubInstanceID;
		
		public CPUDevice(String name, int JTAGHubInstanceID)
		{
			this.name = name;
			this.JTAGHubInstanceID = JTAGHubInstanceID;
		}
		
		public String toString()
		{
			return name;
		}
	}
	
	/**
	 * toString shows the address range with the end computed as start + size - 1. For example,
	 * start 4096 and size 4096 give an end of 8191, formatted by Util.longToHex.
	 */
	private static class MemoryDevice
	{
		public final String name;
		public final long startAddress;
		public final long size;
		
		public MemoryDevice(String name, long startAddress, long size)
		{
			this.name = name;
			this.startAddress = startAddress;
			this.size = size;
		}
		
		public String toString()
		{
			return name + " (" + Util.longToHex(startAddress, 0) + "h - " + Util.longToHex(startAddress + size - 1, 0) + "h)";
		}
	}
	
	private static class TerminalDevice
	{
		public final String name;
		public final int JTAGHubInstanceID;
		
		public TerminalDevice(String name, int JTAGHubInstanceID)
		{
			this.name = name;
			this.JTAGHubInstanceID = JTAGHubInstanceID;
		}
		
		public String toString()
		{
			return name;
		}
	}
	
	/**
	 * Creates every control and lays them out with GroupLayout. This must run before any other
	 * member touches the controls. The closing pack() fixes the size that the constructor then
	 * uses as the minimum size.
	 */
	private void initComponents() {
        btnCancel = new javax.swing.JButton();
        btnOk = new javax.swing.JButton();
        pnlCable = new javax.swing.JPanel();
        cbCables = new javax.swing.JComboBox<>();
        btnRefresh = new javax.swing.JButton();
        pnlSysPTF = new javax.swing.JPanel();
        btnBrowseSysPTF = new javax.swing.JButton();
        txtSysPTF = new javax.swing.JTextField();
        pnlProcessor = new javax.swing.JPanel();
        cbCPUDevice = new javax.swing.JComboBox<>();
        textSection = new monitor.architecture.nios2.ui.SectionConfigPnl();
        dataSection = new monitor.architecture.nios2.ui.SectionConfigPnl();
        pnlTerminal = new javax.swing.JPanel();
        cbTerminalDevice = new javax.swing.JComboBox<>();
        refreshPTFButton = new javax.swing.JButton();

        // Closing from the title bar only disposes the dialog, so dlgActionTaken keeps the CANCEL
        // value set by showDialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Nios II System Configuration");

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setMnemonic('O');
        btnOk.setText("OK");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        pnlCable.setBorder(javax.swing.BorderFactory.createTitledBorder("Cable"));

        btnRefresh.setMnemonic('R');
        btnRefresh.setText("Refresh");
        btnRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRefreshActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout pnlCableLayout = new org.jdesktop.layout.GroupLayout(pnlCable);
        pnlCable.setLayout(pnlCableLayout);
        pnlCableLayout.setHorizontalGroup(
            pnlCableLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnlCableLayout.createSequentialGroup()
                .addContainerGap()
                .add(cbCables, 0, 263, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnRefresh)
                .addContainerGap())
        );
        pnlCableLayout.setVerticalGroup(
            pnlCableLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlCableLayout.createSequentialGroup()
                .add(pnlCableLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(cbCables, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(btnRefresh))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlSysPTF.setBorder(javax.swing.BorderFactory.createTitledBorder("System description file (PTF)"));

        btnBrowseSysPTF.setMnemonic('B');
        btnBrowseSysPTF.setText("Browse...");
        btnBrowseSysPTF.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBrowseSysPTFActionPerformed(evt);
            }
        });

        // Not editable, so the path changes only through Browse or the constructor. Refresh PTF
        // reloads whatever path it holds.
        txtSysPTF.setEditable(false);

        org.jdesktop.layout.GroupLayout pnlSysPTFLayout = new org.jdesktop.layout.GroupLayout(pnlSysPTF);
        pnlSysPTF.setLayout(pnlSysPTFLayout);
        pnlSysPTFLayout.setHorizontalGroup(
            pnlSysPTFLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, pnlSysPTFLayout.createSequentialGroup()
                .addContainerGap()
                .add(txtSysPTF, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(btnBrowseSysPTF)
                .addContainerGap())
        );
        pnlSysPTFLayout.setVerticalGroup(
            pnlSysPTFLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlSysPTFLayout.createSequentialGroup()
                .add(pnlSysPTFLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnBrowseSysPTF)
                    .add(txtSysPTF, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlProcessor.setBorder(javax.swing.BorderFactory.createTitledBorder("Nios II Processor"));

        // The listener fires for every add, remove and selection change, including those made
        // while extractAndLoadCPUDevices fills the combo.
        cbCPUDevice.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cbCPUDeviceItemStateChanged(evt);
            }
        });

        org.jdesktop.layout.GroupLayout pnlProcessorLayout = new org.jdesktop.layout.GroupLayout(pnlProcessor);
        pnlProcessor.setLayout(pnlProcessorLayout);
        pnlProcessorLayout.setHorizontalGroup(
            pnlProcessorLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlProcessorLayout.createSequentialGroup()
                .addContainerGap()
                .add(cbCPUDevice, 0, 340, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlProcessorLayout.setVerticalGroup(
            pnlProcessorLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlProcessorLayout.createSequentialGroup()
                .add(cbCPUDevice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlTerminal.setBorder(javax.swing.BorderFactory.createTitledBorder("Terminal device"));

        org.jdesktop.layout.GroupLayout pnlTerminalLayout = new org.jdesktop.layout.GroupLayout(pnlTerminal);
        pnlTerminal.setLayout(pnlTerminalLayout);
        pnlTerminalLayout.setHorizontalGroup(
            pnlTerminalLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlTerminalLayout.createSequentialGroup()
                .addContainerGap()
                .add(cbTerminalDevice, 0, 340, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlTerminalLayout.setVerticalGroup(
            pnlTerminalLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(pnlTerminalLayout.createSequentialGroup()
                .add(cbTerminalDevice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        refreshPTFButton.setText("Refresh PTF File");
        refreshPTFButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshPTFButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlProcessor, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlCable, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlSysPTF, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(textSection, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .add(dataSection, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, pnlTerminal, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(refreshPTFButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnOk)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(btnCancel)))
                .addContainerGap())
        );
        // Stacks the panels top to bottom: cable, PTF, processor, .text, .data, terminal, then the
        // button row.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(pnlCable, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlSysPTF, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlProcessor, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(textSection, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(dataSection, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pnlTerminal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(btnCancel)
                    .add(btnOk)
                    .add(refreshPTFButton))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

	/**
	 * Reloads the path from the text field through loadPTFFile. That builds a new SystemConfig, so
	 * choices saved in the previous one are not restored.
	 */
	private void refreshPTFButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Refreshes the PTF file by re-calling loadPTFFile() for the previous PTF file
		this.loadPTFFile(txtSysPTF.getText()); 
	}

	/**
	 * Runs for both the deselect and the select event of one change, so each processor switch
	 * re-extracts twice. When the box is empty or no PTF is loaded the return inside the try
	 * leaves the whole method, which also skips the re-extraction below.
	 */
	private void cbCPUDeviceItemStateChanged(java.awt.event.ItemEvent evt) {
		try {
			if (cbCPUDevice.getSelectedItem() == null || sysConfig == null) {
				// Combo Box is empty, or no PTF is loaded. Nothing to do.
				return;
			}
			
			// Convert .ptf file to .sopc
			this.convertPTFtoSOPC();			
		}
		catch (IOException e) {
	    	monitor.Logger.error("Error occurs when converting .ptf to .sopc file.");
		}
		catch (PTFFile.ParseException e) {
	    	monitor.Logger.error("Error occurs when parsing PTF file. ("+e+")");
		}
		
		// Re-extract memory devices from the PTF file
		if (extractAndLoadMemoryDevices())
		{
			// Get memory device info from the saved SystemConfig object
			textSection.setMemoryDevice(findMemoryDeviceByName(sysConfig.getTextMemoryDevice()));
			textSection.setStartOffset(Util.longToHex(sysConfig.getTextMemoryStartOffset(), 0));
			
			dataSection.setMemoryDevice(findMemoryDeviceByName(sysConfig.getDataMemoryDevice()));
			dataSection.setStartOffset(Util.longToHex(sysConfig.getDataMemoryStartOffset(), 0));
		}
		
		// Re-extract terminal devices from PTF file
		extractAndLoadTerminalDevices();
	}

	private void btnBrowseSysPTFActionPerformed(java.awt.event.ActionEvent evt) {
		// Only an approved choice does anything. Cancel or an error leaves the current PTF and
		// controls unchanged.
		switch (ptfFileChooser.showOpenDialog(this))
		{
			case JFileChooser.APPROVE_OPTION:
				try
				{
					// The canonical path is what loadPTFFile and the refresh button later reuse.
					txtSysPTF.setText(ptfFileChooser.getSelectedFile().getCanonicalPath());
				}
				catch (IOException e)
				{
					javax.swing.JOptionPane.showMessageDialog(this, "Error retrieving file path. (" + e + ")", "Nios II System Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Scroll text field to the last character so the user can see the name of the file
				txtSysPTF.setCaretPosition(txtSysPTF.getText().length());
				
				// Load the new PTF file, which will automatically re-extract all the devices
				loadPTFFile(txtSysPTF.getText());
				
				// Ensure default selection of the memory devices
				textSection.setDefaultMemoryDevice();
				// These run after loadPTFFile even when the load failed, and they replace any
				// selection the processor listener restored.
				dataSection.setDefaultMemoryDevice();
				
				// Ensure configuration can now be refreshed
				refreshPTFButton.setEnabled(true);
				break;
		}
	}

	private void btnRefreshActionPerformed(java.awt.event.ActionEvent evt) {
		// Clearing the cache makes the next thread query the cables again instead of reusing the
		// earlier list.
		nios2.getCableStrings().clearCache();
		startCableEnumerationThread();
	}

	/**
	 * sysConfig is left as loading left it. The CANCEL result is what tells the caller not to use
	 * it.
	 */
	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		dlgActionTaken = DlgAction.CANCEL;
		dispose();
	}

	/**
	 * When no configuration is loaded, this closes with OK and saves nothing. Otherwise each start
	 * offset is parsed as hex and must be smaller than its device's size. For a 4096-byte device,
	 * "FFF" (4095) is accepted and "1000" (4096) is rejected. A rejected offset keeps the dialog
	 * open.
	 */
	private void btnOkActionPerformed(java.awt.event.ActionEvent evt) {
		if (sysConfig != null)
		{
			// Both start offsets are checked before anything is saved, so a rejected offset leaves
			// sysConfig as it was while the dialog stays open.
            Nios2.MemoryDevice textMemoryDevice = (Nios2.MemoryDevice)textSection.getMemoryDevice();
			long textStartOffset;
			
			try
			{
				long startOffset = Util.hexToLong(textSection.getStartOffset());				
				
				if (startOffset >= textMemoryDevice.size)
				{
					javax.swing.JOptionPane.showMessageDialog(this, "Start offset for the .text section exceeds size of memory device.", "Invalid start offset", javax.swing.JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				textStartOffset = startOffset;
			}
			catch (NumberFormatException e)
			{
				javax.swing.JOptionPane.showMessageDialog(this, "Please enter a valid start offset for the .text section.", "Nios II System Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			Nios2.MemoryDevice dataMemoryDevice = (Nios2.MemoryDevice)dataSection.getMemoryDevice();
			long dataStartOffset;

			try
			{
				long startOffset = Util.hexToLong(dataSection.getStartOffset());				
				
				if (startOffset >= dataMemoryDevice.size)
				{
					javax.swing.JOptionPane.showMessageDialog(this, "Start offset for the .data section exceeds size of memory device.", "Nios II System Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				dataStartOffset = startOffset;
			}
			catch (NumberFormatException e)
			{
				javax.swing.JOptionPane.showMessageDialog(this, "Please enter a valid start offset for the .data section.", "Nios II System Configuration", javax.swing.JOptionPane.ERROR_MESSAGE);
				return;
			}			
			
			// Save cable name
			sysConfig.setCable((String)cbCables.getSelectedItem());

			// Save CPU device name and Instance ID
			sysConfig.setCPUDevice(((CPUDevice)cbCPUDevice.getSelectedItem()).name);
			sysConfig.setCPUDeviceJTAGHubInstanceID(((CPUDevice)cbCPUDevice.getSelectedItem()).JTAGHubInstanceID);
			
			// Save .text and .data section memory device names and start offsets
			sysConfig.setTextMemoryDevice(textMemoryDevice.name);
			sysConfig.setTextMemoryStartOffset(textStartOffset);
			sysConfig.setDataMemoryDevice(dataMemoryDevice.name);
			sysConfig.setDataMemoryStartOffset(dataStartOffset);
			
			// Save terminal device name and ID if a terminal device was selected
			if (cbTerminalDevice.getSelectedIndex() != 0)
			{
				sysConfig.setTerminalDevice(((TerminalDevice)cbTerminalDevice.getSelectedItem()).name);
				sysConfig.setTerminalDeviceID(((TerminalDevice)cbTerminalDevice.getSelectedItem()).JTAGHubInstanceID);
			}
			else
			{
				// 'None' was selected
				sysConfig.setTerminalDevice(null);
				sysConfig.setTerminalDeviceID(0);
			}
		}
		
		// Set even when sysConfig is null, so OK can be returned with no configuration available.
		dlgActionTaken = DlgAction.OK;
		dispose();
	}

    // Variables declaration
    javax.swing.JButton btnBrowseSysPTF;
    javax.swing.JButton btnCancel;
    javax.swing.JButton btnOk;
    javax.swing.JButton btnRefresh;
    /**
     * Raw combo holding CPUDevice items, which are cast back on read.
     */
    javax.swing.JComboBox cbCPUDevice;
    /**
     * Holds the cable name strings, or the "Querying..." placeholder while a query runs.
     */
    javax.swing.JComboBox cbCables;
    javax.swing.JComboBox cbTerminalDevice;
    monitor.architecture.nios2.ui.SectionConfigPnl dataSection;
    javax.swing.JPanel pnlCable;
    javax.swing.JPanel pnlProcessor;
    javax.swing.JPanel pnlSysPTF;
    javax.swing.JPanel pnlTerminal;
    javax.swing.JButton refreshPTFButton;
    monitor.architecture.nios2.ui.SectionConfigPnl textSection;
    javax.swing.JTextField txtSysPTF;
    // End of variables declaration

    // Nios II system configuration variables
    private SystemConfig sysConfig;
    
    // List of memory devices
    private List<Nios2.MemoryDevice> memoryDevices;
}

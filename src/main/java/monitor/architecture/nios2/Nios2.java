package monitor.architecture.nios2;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Endianess;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.ui.UserInterface;
import monitor.architecture.nios2.config.CachedCableStrings;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.ui.NUserInterface;
import monitor.misc.Tree;
import monitor.os.windows.WindowsSystemInformation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * The abstraction of the Nios II architecture.
 */
public class Nios2 extends Architecture {

    /**
     * A representation of a memory device connected to a Nios II processor.
     */
    public static class MemoryDevice {

        /** The name of the device (module/slave). */
        public final String name;

        /** The start address of the memory device. */
        public final long startAddress;

        /** The size in bytes of the memory device. */
        public final long size;

        /**
         * Constructs the memory device.
         *
         * @param name the name of the device (module/slave)
         *
         * @param startAddress the start address of the memory device
         *
         * @param size the size in bytes of the memory device
         */
        public MemoryDevice(String name, long startAddress, long size) {
            this.name = name;
            this.startAddress = startAddress;
            this.size = size;
        }

        @Override
        public String toString() {
            return name
                   + " ("
                   + Util.longToHex(startAddress, 0)
                   + "h - "
                   + Util.longToHex(startAddress + size - 1, 0)
                   + "h)";
        }
    }

    /**
     * A representation of a device connected to a Nios II processor.
     */
    public static class Device {

        /** The name of the device. */
        public final String name;

        /** The start address of the device. */
        public final long startAddress;

        /** The size in bytes of the device. */
        public final long size;

        /**
         * Constructs the device.
         *
         * @param name the name of the device
         *
         * @param startAddress the start address of the device
         *
         * @param size the size in bytes of the device
         */
        public Device(String name, long startAddress, long size) {
            this.name = name;
            this.startAddress = startAddress;
            this.size = size;
        }

        @Override
        public String toString() {
            return name
                   + " ("
                   + Util.longToHex(startAddress, 0)
                   + "h - "
                   + Util.longToHex(startAddress + size - 1, 0)
                   + "h)";
        }
    }

    /**
     * Updates the Nios II install directories from the computer's
     * current system configuration, obtains the system's file listing
     * recently opened configuration files and creates the user
     * interface.
     *
     * @param args the command line arguments
     *
     * @return true
     */
    @Override
    public boolean init(String[] args) {

        WindowsSystemInformation sysInfo = new WindowsSystemInformation();

        quartusRootDir = stripTrailingSeparator(sysInfo.getQuartusRootDir());
        niosRootDir = stripTrailingSeparator(sysInfo.getNiosRootDir());
        sopcRootDir = stripTrailingSeparator(sysInfo.getSopcRootDir());

        recentConfigFilesListPath = stripTrailingSeparator(sysInfo.getRecentConfigFilesListPath());

        canUseDeviceDrivers = sysInfo.canUseDeviceDrivers();

        cableStrings = new CachedCableStrings(this);
        ui = new NUserInterface(this);

        return true;
    }

    /* Javadoc comment inherited from Architecture. */
    @Override
    public void cleanup() {
        // Do nothing
    }

    /**
     * Returns the location of the system's full Quartus II installation.
     *
     * @return the full path to Quartus II's install location, not
     * ending with a slash
     */
    public String getQuartusInstallDir() {
        return quartusRootDir;
    }

    /**
     * Returns the location of the system's full Nios II install directory.
     *
     * @return the full path to the Nios II install directory, not ending
     * with a slash
     */
    public String getNiosInstallDir() {
        return niosRootDir;
    }

    /**
     * Obtains the file that lists recently opened configuration files
     * as reported by the system.
     *
     * @return the full path to the system's recent configuration files
     * list, not ending with a slash
     */
    @Override
    public String getRecentConfigFilesListPath() {
        return recentConfigFilesListPath;
    }

    /**
     * Returns the cached list of JTAG cable names found on the system.
     *
     * @return the cached list of JTAG cable names
     */
    public CachedCableStrings getCableStrings() {
        return cableStrings;
    }

    /**
     * Creates the Nios II debugger.
     *
     * @return the created {@code Debugger}
     */
    @Override
    protected Debugger createDebugger() {
        return new NDebugger(this);
    }

    /**
     * Runs a command typed by the user through the Nios II shell and
     * displays its output as build messages.
     *
     * @param command the command followed by its arguments
     *
     * @return true if the command ran without reported errors, false
     * if otherwise
     */
    public boolean sendUserCommand(String[] command) {

        // Run the user command
        boolean errorFound = false;
        try {
            ProcessBuilder gccProcBuilder = executeUserCommand(command);
            Process gccProc = gccProcBuilder.start();

            buildMessage(combineCommandParts(command), BUILD_COMMAND_COLOR);
            BufferedReader in = new BufferedReader(new InputStreamReader(gccProc.getInputStream()));

            String line;
            Matcher m;
            while ((line = in.readLine()) != null) {
                if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
                    // Compiler/assembler warning or error
                    String type = m.group(1);
                    Color cl;
                    if ((type != null) && type.equalsIgnoreCase("warning")) {
                        cl = Nios2.BUILD_WARNING_COLOR;
                    } else {
                        cl = Nios2.BUILD_ERROR_COLOR;
                        errorFound = true;
                    }
                    buildMessage(line, cl);
                } else if (GCC_LD_ERROR.matcher(line).matches()) {
                    // This is an error message that gets reported whenever there is any error with LD.
                    buildMessage(line, Nios2.BUILD_ERROR_COLOR);
                    errorFound = true;
                } else if (AS_MESSAGES.matcher(line).matches()) {
                } else {
                    buildMessage(line, Nios2.BUILD_MESSAGE_COLOR);
                }
            }
            in.close();
        } catch (Exception e) {
            buildMessage("Error running nios2-elf-gcc. (" + e + ")", BUILD_ERROR_COLOR);
            return false;
        }

        if (errorFound) {
            buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
            return false;
        } else {
            return true;
        }
    }

    public ProcessBuilder executeCommand(String[] commandParts) {
        // Run command through bash
        String[] fullCommand = composeWindowsExecuteCommand(commandParts);

        ProcessBuilder procBuilder = new ProcessBuilder(fullCommand);

        // Add Nios II components to SOPC_BUILDER_PATH
        Map<String, String> env = procBuilder.environment();
        String SOPC_KIT_NIOS2 = env.get("SOPC_KIT_NIOS2");
        String SOPC_BUILDER_PATH = env.get("SOPC_BUILDER_PATH");
        if (SOPC_BUILDER_PATH == null) {
            SOPC_BUILDER_PATH = "";
        }
        if (SOPC_BUILDER_PATH.indexOf(SOPC_KIT_NIOS2) == -1) {
            SOPC_BUILDER_PATH = SOPC_KIT_NIOS2 + "+" + SOPC_BUILDER_PATH;
        }
        env.put("SOPC_BUILDER_PATH", SOPC_BUILDER_PATH);

        // Merge standard output and error streams
        procBuilder.redirectErrorStream(true);

        return procBuilder;
    }

    public boolean stepOverSubroutine() {
        return true;
    }

    public ProcessBuilder executeUserCommand(String[] commandParts) {
        // Run command through bash
        String[] fullCommand = composeWindowsExecuteCommandNoCorrection(commandParts);

        ProcessBuilder procBuilder = new ProcessBuilder(fullCommand);

        // Add Nios II components to SOPC_BUILDER_PATH
        Map<String, String> env = procBuilder.environment();
        String SOPC_KIT_NIOS2 = env.get("SOPC_KIT_NIOS2");
        String SOPC_BUILDER_PATH = env.get("SOPC_BUILDER_PATH");
        if (SOPC_BUILDER_PATH == null) {
            SOPC_BUILDER_PATH = "";
        }
        if (SOPC_BUILDER_PATH.indexOf(SOPC_KIT_NIOS2) == -1) {
            SOPC_BUILDER_PATH = SOPC_KIT_NIOS2 + "+" + SOPC_BUILDER_PATH;
        }
        env.put("SOPC_BUILDER_PATH", SOPC_BUILDER_PATH);

        // Merge standard output and error streams
        procBuilder.redirectErrorStream(true);

        return procBuilder;
    }

    /**
     * Returns the system configuration loaded into the architecture,
     * or null if there is none.
     *
     * @return the system configuration
     */
    public SystemConfig getSystemConfig() {
        return sysConfig;
    }

    /**
     * Sets the current system configuration; if the configuration has
     * not changed, the modified flag for the configuration remains
     * unchanged (otherwise it is set to true).
     *
     * @param sysConfig the new system configuration
     */
    public void setSystemConfig(SystemConfig sysConfig) {
        configChanged |= (this.sysConfig != sysConfig);
        this.sysConfig = sysConfig;
    }

    /**
     * Returns the program configuration loaded into the architecture,
     * or null if there is none.
     *
     * @return the program configuration
     */
    public ProgramConfig getProgramConfig() {
        return progConfig;
    }

    /**
     * Sets the current program configuration; if the configuration has
     * not changed, the modified flag for the configuration remains
     * unchanged (otherwise it is set to true).
     *
     * @param progConfig the new program configuration
     */
    public void setProgramConfig(ProgramConfig progConfig) {
        configChanged |= (this.progConfig != progConfig);
        this.progConfig = progConfig;
    }

    public void setDebugger(Debugger debugger) {
        this.debugger = debugger;
    }

    /* Javadoc comment inherited from Architecture. */
    @Override
    public boolean loadProgrammingFile(String file, String mode) {

        String s = null;

        try {

            Process p = Runtime.getRuntime().exec("quartus_pgm -c USB-Blaster -m " + mode + " -o P;"
                                                  + file);

            BufferedReader stdInput =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));

            BufferedReader stdError =
                    new BufferedReader(new InputStreamReader(p.getErrorStream()));

            while ((s = stdInput.readLine()) != null) {
                Logger.info(s);
            }

            while ((s = stdError.readLine()) != null) {
                Logger.error(s);
            }

        } catch (IOException e) {

            Logger.error("Error loading programming file: "
                         + "(" + e + ")");
            return false;
        }
        return true;
    }

    /* Javadoc comment inherited from Architecture. */
    @Override
    public boolean compileProgram() {

        if ((sysConfig == null) || !sysConfig.isValid()) {
            buildMessage("Invalid system configuration.", BUILD_ERROR_COLOR);
            return false;
        }

        if (progConfig == null) {
            buildMessage("Invalid program configuration.", BUILD_ERROR_COLOR);
            return false;
        }

        // ELF programs are loaded directly and need no compilation

        boolean compileSuccess;
        switch (progConfig.getProgramType()) {
            case ASSEMBLY:
                compileSuccess = compileAssemblyProgram();
                break;
            case C:
                compileSuccess = progConfig.getUseDeviceDrivers() ? compileCppProgramWithDeviceDrivers(false)
                        : compileCppProgramWithoutDeviceDrivers(false);
                break;
            case CPP:
                compileSuccess = progConfig.getUseDeviceDrivers() ? compileCppProgramWithDeviceDrivers(true)
                        : compileCppProgramWithoutDeviceDrivers(true);
                break;
            case ELF:
                compileSuccess = true;
                break;
            default:
                throw new IllegalStateException("Invalid Nios II program type.");
        }

        if (compileSuccess) {
            return generateSRECFile();
        } else {
            return false;
        }
    }

    /* Javadoc comment inherited from Architecture. */
    @Override
    public boolean loadProgram() {
        return ((NDebugger) getDebugger()).loadProgram();
    }

    /**
     * Starts a new debugging session. It is assumed that the initial
     * state of the architecture is correct before calling this method,
     * for example the system configuration has been set accordingly.
     *
     * @return true if connecting to a new session was successful, false
     * if otherwise (e.g. JTAG cable not found)
     */

    public boolean connectSession() {

        if (debugger != null && debugger.isInSession()) {
            throw new IllegalStateException("Attempt to start a new debugging " + "session without ending previous session.");
        }

        // Clear previous session data (if any)
        clearSession();
        debugger = createDebugger();

        onSessionPreStart();

        // Ensure connection to JTAG module is successful
        if (!connect()) {
            clearSession();
            return false;
        }

        // Start the debugging session
        if (!debugger.startSession()) {
            clearSession();
            return false;
        }

        onSessionStart();

        return true;
    }

    /**
     * Opens a connection to the JTAG module through the debugger.
     *
     * @return true if connecting was successful, false if otherwise
     */
    public boolean connect() {
        return ((NDebugger) getDebugger()).connect();

    }

    public boolean showTutorial() {

        String tutFile =
                niosRootDir
                + File.separator
                + "bin"
                + File.separator
                + "monitor"
                + File.separator
                + "help"
                + File.separator
                + "tutorial.pdf";

        try {
            Runtime.getRuntime().exec(new String[] {
                "rundll32",
                "url.dll,FileProtocolHandler",
                tutFile
            });
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks if the either the system or program configuration have
     * changed.
     *
     * @return true if either configuration has been changed, false if
     * otherwise
     */
    @Override
    public boolean hasConfigChanged() {
        return (configChanged
                || ((sysConfig != null) && sysConfig.hasChanged())
                || ((progConfig != null) && progConfig.hasChanged()));
    }

    /**
     * Clears the system and program configurations, resets the modified
     * flags, and resets the configuration file name.
     */
    @Override
    public void newConfig() {
        this.sysConfig = null;
        this.progConfig = null;
        this.configFileName = null;
        this.memoryDevicesList = null;
        this.devicesInSystem = new Device[MAX_NUM_OF_DEVICES_IN_SYSTEM];
        this.numOfDevices = 0;
        this.configChanged = false;

    }

    /**
     * Saves the current configuration assuming the configuration name is valid.
     *
     * @param fileName the file name to save the configuration to
     *
     * @exception ConfigurationSerializeException if an error occurred
     * during serialization
     */
    @Override
    public void saveConfig(String fileName) throws ConfigurationSerializeException {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new ConfigurationSerializeException("Could not create " + "DocumentBuilder. (" + e + ")");
        }

        // Create XML document
        Document doc = docBuilder.newDocument();
        Element elemRoot = (Element) doc.appendChild(doc.createElement(NIOS2_CONFIG_ELEMENT));
        if (sysConfig != null) {
            sysConfig.save(doc, elemRoot);
        }
        if (progConfig != null) {
            progConfig.save(doc, elemRoot);
        }

        // Convert file paths in configuration file to relative paths and normalize
        // path separators
        doc.normalizeDocument();
        processConfigFilePaths(doc, fileName.substring(0, fileName.lastIndexOf(File.separatorChar)), true);

        // Transform to XML file
        TransformerFactory xmlTransFactory = TransformerFactory.newInstance();
        StreamSource configFileXSL = new StreamSource(Nios2.class.getResourceAsStream("config_file.xsl"));

        Transformer xmlTransformer;
        try {
            xmlTransformer = xmlTransFactory.newTransformer(configFileXSL);
        } catch (TransformerConfigurationException e) {
            throw new ConfigurationSerializeException("Could not create " + "Transformer. (" + e + ")");
        }

        DOMSource domSource = new DOMSource(doc);
        StreamResult xmlStream = new StreamResult(new File(fileName));
        try {
            xmlTransformer.transform(domSource, xmlStream);
        } catch (TransformerException e) {
            throw new ConfigurationSerializeException("Could not transform " + "XML to file output stream. (" + e + ")");
        }

        configFileName = fileName;
        configChanged = false;
    }

    /**
     * Loads a configuration from the given file name.
     *
     * @param fileName the file name to load the configuration from
     *
     * @exception ConfigurationSerializeException if an error occurred
     * during deserialization or if there was an I/O error (in which
     * case the state of the currently loaded configuration is left
     * unchanged)
     */
    @Override
    public void loadConfig(String fileName) throws ConfigurationSerializeException {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

        // Do not resolve external entities or load external DTDs
        try {
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // Feature not supported by this parser
        }
        docFactory.setExpandEntityReferences(false);

        DocumentBuilder docBuilder;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new ConfigurationSerializeException("Could not create " + "DocumentBuilder. (" + e + ")");
        }

        Document doc;
        try {
            doc = docBuilder.parse(new File(fileName));
        } catch (SAXException e) {
            throw new ConfigurationSerializeException("Error parsing configuration file. (" + e + ")");
        } catch (java.io.IOException e) {
            throw new ConfigurationSerializeException("Error reading configuration file. (" + e + ")");
        }

        // Normalize path separators and convert all relative paths to absolute paths relative
        // to the configuration file's directory
        doc.normalizeDocument();
        processConfigFilePaths(doc, fileName.substring(0, fileName.lastIndexOf(File.separatorChar)), false);

        NodeList nodeList = doc.getElementsByTagName(NIOS2_CONFIG_ELEMENT);
        if (nodeList.getLength() != 1) {
            throw new ConfigurationSerializeException("Invalid configuration file. Expected 1 '"
                                                      + NIOS2_CONFIG_ELEMENT
                                                      + "' element.");
        }
        Element elemRoot = (Element) nodeList.item(0);

        newConfig();
        try {
            sysConfig = new SystemConfig();
            sysConfig.load(doc, elemRoot);

            // If "program" element exists (not restricted to one "program" element),
            // load program configuration
            if (elemRoot.getElementsByTagName("program").getLength() > 0) {
                progConfig = new ProgramConfig();
                progConfig.load(doc, elemRoot);
            } else {
                progConfig = null;
            }
        } catch (ConfigurationSerializeException e) {
            // Remove partially loaded configuration
            sysConfig = null;
            progConfig = null;
            throw e;
        }

        configFileName = fileName;
        configChanged = false;
    }

    /**
     * Returns the name of the currently loaded Nios II configuration
     * file.
     *
     * @return the configuration file's name, or null if the current
     * configuration hasn't been saved yet
     */
    public String getConfigurationFileName() {
        return configFileName;
    }

    /**
     * Parses through the PTF system file structure and extract all
     * information about the memory devices associated with the
     * selected Nios II processor. Non-memory devices are recorded
     * along the way.
     *
     * @param selectedProcessor the CPU device selected by the user to
     *                          run the program
     *
     * @param ptfFile the system PTF file
     *
     * @return a list of all the memory devices mastered by the data
     *         master of the selected processor
     *
     * @throws monitor.architecture.nios2.config.PTFFile.ParseException
     *         If the PTF file contents are in an incorrect format
     *         (e.g. missing or invalid required node)
     */
    public List<MemoryDevice> extractMemoryDevices(String selectedProcessor, PTFFile ptfFile)
            throws PTFFile.ParseException {
        // Reset the list of non-memory devices
        this.devicesInSystem = new Device[MAX_NUM_OF_DEVICES_IN_SYSTEM];
        this.numOfDevices = 0;

        Tree.Node<PTFFile.NodeInfo> sysNode = ptfFile.getSystemNode();
        Vector<MemoryDevice> memoryDevices = new Vector<MemoryDevice>();

        // Traverse the PTF nodes to obtain start address and size of all memory devices
        List<Tree.Node<PTFFile.NodeInfo>> moduleNodes = sysNode.value.getChildNodesOfType("MODULE");
        Iterator<Tree.Node<PTFFile.NodeInfo>> moduleIter = moduleNodes.iterator();
        PTFFile.NodeInfo moduleNodeInfo, sysBuilderInfo, slaveNodeInfo;
        List<Tree.Node<PTFFile.NodeInfo>> slaveNodes, sysBuilderInfoNodes, masteredbyNodes;

        while (moduleIter.hasNext()) {
            moduleNodeInfo = moduleIter.next().value;
            if ("altera_nios2".equals(moduleNodeInfo.getPropertyValue("class"))) {
                // Skip node for CPU
                continue;
            }

            slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
            for (Iterator<Tree.Node<PTFFile.NodeInfo>> slaveIter = slaveNodes.iterator(); slaveIter.hasNext();) {
                slaveNodeInfo = slaveIter.next().value;
                sysBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");

                if (sysBuilderInfoNodes.size() > 1) {
                    throw new PTFFile.ParseException("More than one SYSTEM_BUILDER_INFO node " + "associated with SLAVE.");
                }
                // Each slave node has at most 1 system builder node
                if (sysBuilderInfoNodes.size() == 1) {
                    sysBuilderInfo = sysBuilderInfoNodes.get(0).value;
                    masteredbyNodes = sysBuilderInfo.getChildNodesOfType("MASTERED_BY");

                    if (!"1".equals(sysBuilderInfo.getPropertyValue("Is_Memory_Device"))) {
                        extractNonMemoryDevice(moduleNodeInfo, slaveNodeInfo, sysBuilderInfo);
                    } else {

                        for (Iterator<Tree.Node<PTFFile.NodeInfo>> masteredbyIter = masteredbyNodes.iterator(); masteredbyIter.hasNext();) {
                            String masteredbyString = masteredbyIter.next().value.getName();
                            if (masteredbyString.equals(selectedProcessor + "/data_master")) {
                                // extract and place into memoryDevice then break
                                memoryDevices.add(extractMemoryDevice(moduleNodeInfo, slaveNodeInfo, sysBuilderInfo));
                                break;
                            }
                        }
                    }
                }
            }
        }

        memoryDevicesList = memoryDevices;
        return memoryDevices;
    }

    /**
     * Extract the base address and span of the non-memory devices,
     * and store them in {@code devicesInSystem} for later address
     * checks.
     *
     * Devices without a base address are skipped; a base address or
     * span that cannot be parsed results in a parse exception.
     */
    public void extractNonMemoryDevice(PTFFile.NodeInfo moduleInfo,
                                       PTFFile.NodeInfo slaveInfo,
                                       PTFFile.NodeInfo sysBuilderInfo)
            throws PTFFile.ParseException {
        String baseAddressStr, addressSpanStr;
        long baseAddress = -1;
        long addressSpan;

        baseAddressStr = sysBuilderInfo.getPropertyValue("Base_Address");
        addressSpanStr = sysBuilderInfo.getPropertyValue("Address_Span");

        try {
            if (baseAddressStr != null) {
                baseAddress = Util.hexToLong(baseAddressStr.substring(2));
            }
        } catch (Exception e) {
            throw new PTFFile.ParseException("Error extracting device base address. " + "(" + e + ")");
        }

        /* Some devices have "Address_Span" field already determined; else, need
         * to interpret from the "Address_Width" field.
         */
        try {
            if (addressSpanStr != null) {
                addressSpan = Long.parseLong(addressSpanStr);
            } else {
                String addressWidthStr = sysBuilderInfo.getPropertyValue("Address_Width");
                try {
                    long addressWidth;
                    if (addressWidthStr != null) {
                        addressWidth = Integer.parseInt(addressWidthStr);
                    } else {
                        // Neither "Address_Span" nor "Address_Width" is specified
                        addressWidth = 0;
                    }

                    addressSpan = 4 << (int) addressWidth; // 4 * 2 ^ address width
                } catch (Exception e) {
                    throw new PTFFile.ParseException("Error extracting device base address. " + "(" + e + ")");
                }
            }
        } catch (Exception e) {
            throw new PTFFile.ParseException("Error extracting device address span " + "(" + e + ")");
        }

        // Devices without a positive base address are not added to the array
        if (baseAddress > 0) {
            Device newDevice = new Device(moduleInfo.getName(), baseAddress, addressSpan);
            insertNewDevice(newDevice);
        }
    }

    /**
     * Extract the base address and size information of a memory
     * device.
     */
    private MemoryDevice extractMemoryDevice(PTFFile.NodeInfo moduleInfo, PTFFile.NodeInfo slaveInfo, PTFFile.NodeInfo sysBuilderInfo)
            throws PTFFile.ParseException {
        String baseAddressStr = sysBuilderInfo.getPropertyValue("Base_Address");
        String dataWidthStr = sysBuilderInfo.getPropertyValue("Data_Width");

        long baseAddress;
        try {
            // Remove preceding "0x" for hex number
            baseAddress = Util.hexToLong(baseAddressStr.substring(2));
        } catch (Exception e) {
            throw new PTFFile.ParseException("Error extracting memory device base address. " + "(" + e + ")");
        }

        int dataWidth;
        try {
            dataWidth = Integer.parseInt(dataWidthStr);
        } catch (Exception e) {
            throw new PTFFile.ParseException("Error extracting memory device data width. " + "(" + e + ")");
        }

        // Need wiring node searching for port with type = "address"
        List<Tree.Node<PTFFile.NodeInfo>> portWiringNodes = slaveInfo.getChildNodesOfType("PORT_WIRING");
        if (portWiringNodes.size() != 1) {
            throw new PTFFile.ParseException("More than one PORT_WIRING node " + "associated with SLAVE.");
        }
        PTFFile.NodeInfo portWiringInfo = portWiringNodes.get(0).value;

        Iterator<Tree.Node<PTFFile.NodeInfo>> portIter;
        List<Tree.Node<PTFFile.NodeInfo>> portNodes;
        int addressPortWidth = -1;
        portNodes = portWiringInfo.getChildNodesOfType("PORT");
        portIter = portNodes.iterator();
        while ((addressPortWidth < 0) && portIter.hasNext()) {
            PTFFile.NodeInfo portInfo = portIter.next().value;
            String portType = portInfo.getPropertyValue("type");
            if ("address".equals(portType)) {
                try {
                    addressPortWidth = Integer.parseInt(portInfo.getPropertyValue("width"));
                } catch (NumberFormatException e) {
                    throw new PTFFile.ParseException("Invalid address port width string.");
                }
            }
        }

        if (addressPortWidth < 0) {
            throw new PTFFile.ParseException("Error extracting address port width " + "from memory device.");
        }

        long memSize = (dataWidth / 8) * (1L << addressPortWidth);

        return new MemoryDevice(moduleInfo.getName() + "/" + slaveInfo.getName(), baseAddress, memSize);
    }

    private Device[] devicesInSystem = new Device[MAX_NUM_OF_DEVICES_IN_SYSTEM];
    private int numOfDevices;
    private List<MemoryDevice> memoryDevicesList;

    /**
     * Returns a boolean indicating this architecture can support the
     * use of device drivers for certain features.
     */
    public boolean canUseDeviceDrivers() {
        return this.canUseDeviceDrivers;
    }

    /* GUI parameters */
    private NUserInterface ui;

    private String quartusRootDir;
    private String niosRootDir;
    private String sopcRootDir;
    private CachedCableStrings cableStrings;

    /**
     * Converts any file paths contained in the specified document to
     * relative or absolute paths.
     *
     * @param doc the document to process
     *
     * @param refDir the reference directory to interpret relative paths
     *
     * @param makeRelative true if the paths should be made relative to
     * {@code refDir}; false if they should be made absolute
     */
    private void processConfigFilePaths(Document doc, String refDir, boolean makeRelative) {

        StringTokenizer refDirTokens = new StringTokenizer(refDir, File.separator);
        String[] refDirParts = new String[refDirTokens.countTokens()];
        for (int i = 0; i < refDirParts.length; i++) {
            refDirParts[i] = refDirTokens.nextToken();
        }

        processConfigFilePathsElement(doc.getDocumentElement(), refDir, refDirParts, makeRelative);
    }

    /**
     * @param element the element to process
     *
     * @param refDir the reference directory to interpret relative paths
     *
     * @param refDirParts the reference directory parts
     *
     * @param makeRelative true if the paths should be made relative to
     * {@code refDir}; false if they should be made absolute
     */
    private void processConfigFilePathsElement(Element element, String refDir,
                                               String[] refDirParts,
                                               boolean makeRelative) {

        String filepathAttr = element.getAttribute("filepath");
        boolean processTextNodes = filepathAttr.equals("true");
        Node nextChildNode, curChildNode = element.getFirstChild();

        while (curChildNode != null) {
            if (curChildNode instanceof Element) {
                processConfigFilePathsElement((Element) curChildNode, refDir, refDirParts, makeRelative);
            } else if (processTextNodes && (curChildNode instanceof Text)) {
                String path = curChildNode.getNodeValue();
                if (makeRelative) {
                    curChildNode.setNodeValue(makeRelativePath(refDirParts, path));
                } else {
                    curChildNode.setNodeValue(makeAbsolutePath(refDir, path));
                }
            }

            nextChildNode = curChildNode.getNextSibling();
            if (nextChildNode != null) {
                curChildNode = nextChildNode;
            } else {
                break;
            }
        }
    }

    /**
     * @param refDirParts the reference directory parts
     *
     * @param absPath the file path to convert
     *
     * @return the relative path of {@code absPath} relative to the
     * directory referenced by {@code refDirParts}
     */
    private String makeRelativePath(String[] refDirParts, String absPath) {

        StringTokenizer absPathTokens = new StringTokenizer(absPath, File.separator);
        String[] absPathParts = new String[absPathTokens.countTokens()];
        for (int i = 0; i < absPathParts.length; i++) {
            absPathParts[i] = absPathTokens.nextToken();
        }

        int index = 0;
        while ((index < refDirParts.length)
               && (index < absPathParts.length)
               && refDirParts[index].equals(absPathParts[index])) {
            index++;
        }

        // Return the absolute path back if there is no common root
        if (index == 0) {
            return absPath;
        }

        // Append ../ to the relative path to specify directory changes
        StringBuffer relPath = new StringBuffer();
        for (int i = index; i < refDirParts.length; i++) {
            relPath.append("..");
            relPath.append(File.separatorChar);
        }

        // Append last parts of the absolute path (relative to the common root)
        for (int i = index; i < absPathParts.length; i++) {
            relPath.append(absPathParts[i]);
            if (i < absPathParts.length - 1) {
                relPath.append(File.separatorChar);
            }
        }

        return relPath.toString();
    }

    /**
     * @param refDir the reference directory to interpret relative paths
     *
     * @param relPath the path to convert to an absolute path
     *
     * @return the absolute form of {@code relPath} if it is relative to
     * the directory referenced by {@code refDir}
     */
    private String makeAbsolutePath(String refDir, String relPath) {

        if (new File(relPath).isAbsolute()) {
            return relPath;
        }

        File absFile = new File(refDir + File.separatorChar + relPath);

        try {
            return absFile.getCanonicalPath();
        } catch (IOException e) {
            return absFile.getAbsolutePath();
        }
    }

    public void copyFile(File in, File out) throws Exception {
        FileInputStream fis = new FileInputStream(in);
        FileOutputStream fos = new FileOutputStream(out);
        byte[] buf = new byte[1024];
        int i = 0;
        while ((i = fis.read(buf)) != -1) {
            fos.write(buf, 0, i);
        }
        fis.close();
        fos.close();
    }

    /**
     * Compile assembly program (no device driver is used)
     */
    private boolean compileAssemblyProgram() {

        final String sourceFiles[] = progConfig.getSourceFiles();
        if (sourceFiles.length == 0) {
            buildMessage("No source files specified.", BUILD_ERROR_COLOR);
            return false;
        }
        /* If "nios_macros.s" is not in the Nios II SDK, copy it from
         * bin\monitor\lib into the directory of the first source file.
         */
        String niosMacros = niosRootDir
                            + File.separator
                            + "components"
                            + File.separator
                            + "altera_nios2"
                            + File.separator
                            + "sdk"
                            + File.separator
                            + "inc"
                            + File.separator
                            + "nios_macros.s";

        boolean exists = new File(niosMacros).exists();

        if (!exists) // copy it from the bin\monitor\lib
        {
            String copyFromString = niosRootDir
                                    + File.separator
                                    + "bin"
                                    + File.separator
                                    + "monitor"
                                    + File.separator
                                    + "lib"
                                    + File.separator
                                    + "nios_macros.s";
            String directoryToCopyTo = sourceFiles[0].substring(0,
                                                                sourceFiles[0].lastIndexOf(File.separator));
            String copyToString = directoryToCopyTo + File.separator + "nios_macros.s";
            File copyTo = new File(copyToString);
            File copyFrom = new File(copyFromString);
            try {
                copyFile(copyFrom, copyTo);
            } catch (Exception e) {
                Logger.error("Could not copy nios_macros.s to project directory: " + e);
            }
        }

        buildMessage("Compiling source files...", BUILD_MESSAGE_COLOR);
        if (!generateAssemblyObjectFiles(sourceFiles)) {
            buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
            return false;
        }

        buildMessage("Linking...", BUILD_MESSAGE_COLOR);
        if (!linkAssemblyObjectFiles(sourceFiles)) {
            buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
            return false;
        }
        return true;
    }

    /**
     * Compiles each source file and generates the corresponding
     * object files.
     *
     * @param sourceFiles the list of source files
     *
     * @return true if all compilations were successful, false if
     * otherwise
     */
    private boolean generateAssemblyObjectFiles(String[] sourceFiles) {
        // Assembler command; input and output file names are filled in per source file
        final String[] asParams = {
            "nios2-elf-as",
            "--gstabs",
            "-I",
            niosRootDir
            + File.separator
            + "components"
            + File.separator
            + "altera_nios2"
            + File.separator
            + "sdk"
            + File.separator
            + "inc",
            null,
            "-o",
            null
        };

        // Run the compiler for each source file
        final int INPUT_FILE_INDEX = asParams.length - 3;
        final int OUTPUT_FILE_INDEX = asParams.length - 1;

        boolean errorFound = false;

        for (int i = 0; i < sourceFiles.length; i++) {

            String sourceFileName = sourceFiles[i];
            asParams[INPUT_FILE_INDEX] = sourceFileName;
            asParams[OUTPUT_FILE_INDEX] = sourceFileName + ".o";

            try {

                ProcessBuilder asProcBuilder = executeCommand(asParams);

                // change the directory
                asProcBuilder.directory(new File(sourceFileName).getParentFile());

                Process asProc = asProcBuilder.start();

                buildMessage(combineCommandParts(asParams), BUILD_COMMAND_COLOR);

                BufferedReader in = new BufferedReader(new InputStreamReader(asProc.getInputStream()));

                Color prevCl = Color.BLACK;
                String line;
                Matcher m;
                while ((line = in.readLine()) != null) {
                    if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
                        // Assembler warning or error
                        String type = m.group(1);
                        Color cl;
                        if ((type != null) && type.equalsIgnoreCase("warning")) {
                            cl = Nios2.BUILD_WARNING_COLOR;
                        } else {
                            cl = Nios2.BUILD_ERROR_COLOR;
                            errorFound = true;
                        }
                        buildMessage(line, cl);
                        prevCl = cl;
                    } else if (AS_MESSAGES.matcher(line).matches()) {
                    } else {
                        // Other lines take the color of the previous warning or error
                        buildMessage(line, prevCl);
                    }
                }
                in.close();
            } catch (Exception e) {
                buildMessage("Error running nios2-elf-as. (" + e + ")", BUILD_ERROR_COLOR);
                return false;
            }

        }

        return !errorFound;
    }

    /**
     * Links the assembled source files into a final ELF file.
     *
     * @param sourceFiles the list of source files
     *
     * @return true if the linking was successful, false if otherwise
     */
    private boolean linkAssemblyObjectFiles(String[] sourceFiles) {

        // Determine section locations
        long textSectionStart = getMemoryDeviceBaseAddress(sysConfig.getTextMemoryDevice())
                                + sysConfig.getTextMemoryStartOffset();
        long dataSectionStart = getMemoryDeviceBaseAddress(sysConfig.getDataMemoryDevice())
                                + sysConfig.getDataMemoryStartOffset();

        // Determine output file name
        String outputFileName = sourceFiles[0];
        int lastDot = outputFileName.lastIndexOf('.');
        int lastSlash = outputFileName.lastIndexOf(File.separatorChar);
        if ((lastDot != -1) && (lastDot > lastSlash)) {
            outputFileName = outputFileName.substring(0, lastDot);
        }
        outputFileName = outputFileName + ".elf";

        // Create ld command
        Vector<String> ldParams = new Vector<String>();
        ldParams.add("nios2-elf-ld");
        ldParams.add("--defsym");
        ldParams.add("nasys_program_mem=0x" + Util.longToHex(textSectionStart, 0));
        ldParams.add("--defsym");
        ldParams.add("nasys_data_mem=0x" + Util.longToHex(dataSectionStart, 0));

        long exceptionAddress = extractSystemCPUAddress("exc");
        if (exceptionAddress != -1) {
            ldParams.add("--section-start");
            ldParams.add(".exceptions=0x" + Util.longToHex(exceptionAddress, 0));
        }

        long resetAddress = extractSystemCPUAddress("reset");
        if (resetAddress != -1) {
            ldParams.add("--section-start");
            ldParams.add(".reset=0x" + Util.longToHex(resetAddress, 0));
        }

        ldParams.add("-e");
        ldParams.add(progConfig.getStartSymbol());
        ldParams.add("-u");
        ldParams.add(progConfig.getStartSymbol());
        ldParams.add("--script");
        ldParams.add(niosRootDir + File.separator
                     + "bin" + File.separator
                     + "monitor" + File.separator
                     + "build" + File.separator
                     + "nios_as_build.ld");
        ldParams.add("-g");
        ldParams.add("-o");
        ldParams.add(outputFileName);
        for (int i = 0; i < sourceFiles.length; i++) {
            ldParams.add(sourceFiles[i] + ".o");
        }

        // Execute command
        boolean errorFound = false;
        try {
            String[] ldParamsArray = ldParams.toArray(new String[ldParams.size()]);
            ProcessBuilder ldProcBuilder = executeCommand(ldParamsArray);
            Process ldProc = ldProcBuilder.start();

            buildMessage(combineCommandParts(ldParamsArray), BUILD_COMMAND_COLOR);

            BufferedReader in = new BufferedReader(new InputStreamReader(ldProc.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                if (LD_WARN.matcher(line).matches()) {
                    buildMessage(line, BUILD_WARNING_COLOR);
                } else {
                    buildMessage(line, BUILD_ERROR_COLOR);
                    errorFound = true;
                }
            }
            in.close();

        } catch (Exception e) {
            buildMessage("Error running nios2-elf-ld. (" + e + ")", BUILD_ERROR_COLOR);
            return false;
        }

        // Save the final ELF file name
        if (!errorFound) {
            progConfig.setELFFileName(outputFileName);
            buildMessage("ELF generated at " + outputFileName + ".", BUILD_MESSAGE_COLOR);
        }

        return !errorFound;
    }

    /**
     * Creates and makes the HAL BSP project with the settings of the
     * program configuration.
     * 
     * @param systemDir the folder path of the project
     * @param sopcFileName the name of the system file (*.sopc)
     * @param softwareDir the directory containing the software project
     * @param softwareBSPDir the subdirectory containing the BSP files of the project
     * @param cpp true when C++ is used
     * @return true if the BSP files are successfully created and make complete
     */
    private boolean createBSP(String systemDir,
                              String sopcFileName,
                              String softwareDir,
                              String softwareBSPDir,
                              boolean cpp) {

        Logger.info("Creating BSP for software project...");

        String nios2_bsp =
                niosRootDir
                + File.separator
                + "sdk2"
                + File.separator
                + "bin"
                + File.separator
                + "nios2-bsp";

        // create the BSP project
        Vector<String> bspBuildCmd = new Vector<String>();
        bspBuildCmd.add(nios2_bsp); // command
        bspBuildCmd.add("HAL"); // the bsp template to use
        bspBuildCmd.add(softwareBSPDir); // directory of the bsp project

        String sopcFilePath = systemDir + File.separator + sopcFileName; // full path of the sopc file
        File sopcF = new File(sopcFilePath);

        if (sopcF.exists()) {
            bspBuildCmd.add(sopcFilePath);
            bspBuildCmd.add("--cpu-name");
            bspBuildCmd.add(sysConfig.getCPUDevice());

            if (progConfig.getUseSmallCLibrary()) {
                bspBuildCmd.add("--set");
                bspBuildCmd.add("hal.enable_small_c_library");
                bspBuildCmd.add("true");
            }

            bspBuildCmd.add("--set");
            bspBuildCmd.add("hal.enable_mul_div_emulation");
            bspBuildCmd.add(String.valueOf(progConfig.getEmulateUnimplInstructions()));

            if (cpp) {
                bspBuildCmd.add("--set");
                bspBuildCmd.add("hal.enable_c_plus_plus"); // enable C++ support
                bspBuildCmd.add("true");
                Logger.info("C++", Color.MAGENTA);
            }

            if (progConfig.getCompilerFlags().length() > 0) {
                bspBuildCmd.add("--set");
                bspBuildCmd.add("hal.make.BSP_CFLAGS_USER_FLAGS");
                String compilerFlags = "\\\"" + progConfig.getCompilerFlags() + "\\\"";
                splitIntoCommandParts(compilerFlags, bspBuildCmd);
            }

            // turn the bspBuildCmd vector into array
            String[] bspBuildCmdArray = bspBuildCmd.toArray(new String[bspBuildCmd.size()]);

            ProcessBuilder bspBuilder = executeCommand(bspBuildCmdArray);

            try {
                Process bspBuildProcess = bspBuilder.start();
                buildMessage(combineCommandParts(bspBuildCmdArray), BUILD_COMMAND_COLOR);

                // check the error and output stream
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(bspBuildProcess.getInputStream()));
                String line;

                while ((line = in.readLine()) != null) {
                    if (line.startsWith("ERROR")
                        || line.startsWith("Warning")
                        || (line.startsWith("nios2-bsp")
                            && line.endsWith("failed"))
                        || (line.startsWith("/usr/bin/bash")
                            && line.endsWith("command not found"))) {
                        buildMessage(line, BUILD_ERROR_COLOR);
                        in.close();
                        return false;
                    } else {
                        buildMessage(line, BUILD_MESSAGE_COLOR);
                    }
                }
                in.close();
            } catch (Exception e) {
                buildMessage("Error creating BSP. " + "(" + e + ")", BUILD_ERROR_COLOR);
                return false;
            }

            // make the whole BSP project
            String[] makeCmdArray = {"cd", softwareBSPDir, ";", "make"};

            ProcessBuilder makeBuilder = executeCommand(makeCmdArray);

            try {
                Process makeBuildProcess = makeBuilder.start();
                buildMessage(combineCommandParts(makeCmdArray), BUILD_COMMAND_COLOR);

                // check the error and output stream
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(makeBuildProcess.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("ERROR")
                        || line.startsWith("Warning")
                        || (line.startsWith("nios2-bsp")
                            && line.endsWith("failed"))
                        || (line.startsWith("/usr/bin/bash")
                            && line.endsWith("command not found"))) {
                        buildMessage(line, BUILD_ERROR_COLOR);
                        in.close();
                        return false;
                    } else {
                        buildMessage(line, BUILD_MESSAGE_COLOR);
                    }
                }
                in.close();
            } catch (Exception e) {
                buildMessage("Error making project. " + "(" + e + ")", BUILD_ERROR_COLOR);
                return false;
            }
            Logger.info("BSP Make complete.", BUILD_MESSAGE_COLOR);
            return true;
        }
        Logger.error("Cannot find SOPC system file " + sopcFileName + " in " + systemDir);
        return false;
    }

    /**
     * Creates the software application that will be run by the processor using the user's preference
     * 
     * @param systemDir the folder path of the project
     * @param sopcFileName the name of the system file (*.sopc)
     * @param softwareDir the directory containing the software project
     * @param softwareBSPDir the subdirectory containing the BSP files of the project
     * @param softwareAppDir the subdirectory containing the application project
     * @param cpp true when C++ is used
     * @return true when creating the application is successful
     */
    private boolean createApp(String systemDir,
                              String sopcFileName,
                              String softwareDir,
                              String softwareBSPDir,
                              String softwareAppDir,
                              boolean cpp) {

        Logger.info("Creating application for software project...");

        File bspDir = new File(softwareBSPDir);
        String makeFileName = softwareBSPDir + File.separator + "public.mk";
        File makeFile = new File(makeFileName);

        if (!bspDir.exists() || !makeFile.exists() || progConfig.hasChanged()) {
            // creates the softwareBSPDir if does not exist
            if (!bspDir.exists()) {
                if (!bspDir.mkdir()) {
                    Logger.error("Fail to create directory: " + softwareBSPDir);
                    return false;
                }
            }
            // create/modify BSP files
            if (!createBSP(systemDir, sopcFileName, softwareDir, softwareBSPDir, cpp)) {
                return false; // fail to create BSP
            }
        } else {
            Logger.info("Use existing BSP.", BUILD_MESSAGE_COLOR);
        }

        // create the software project directory
        File appDir = new File(softwareAppDir);
        if (!appDir.exists()) {
            if (!appDir.mkdir()) {
                Logger.error("Fail to create directory: " + softwareAppDir);
                return false;
            }
        }

        ArrayList<String> sourceFiles = new ArrayList<String>(Arrays.asList(progConfig.getSourceFiles()));

        if (sourceFiles.size() == 0) {
            buildMessage("No source files specified.", BUILD_ERROR_COLOR);
            return false;
        }

        int srcFileNum = sourceFiles.size();
        String elfFileName = "";
        String elfFileFullPath = "";
        Vector<String> nios2app = new Vector<String>();
        nios2app.add("cd");
        nios2app.add(softwareAppDir);
        nios2app.add(";");
        nios2app.add("nios2-app-generate-makefile");
        nios2app.add("--bsp-dir");
        nios2app.add(softwareBSPDir);

        nios2app.add("--set");
        nios2app.add("OBJDUMP_INCLUDE_SOURCE");
        nios2app.add("1");

        // adds source file to the app project
        nios2app.add("--src-files");
        for (int i = 0; i < srcFileNum; i++) {
            // determine the name of the application = first source file
            String srcFile = sourceFiles.get(i);

            srcFile = srcFile.replace('/', File.separatorChar);

            // Determine output file name
            int lastDot = srcFile.lastIndexOf('.');
            int lastSlash = srcFile.lastIndexOf(File.separatorChar);
            String destFile = "";

            if ((i == 0) && (lastDot > lastSlash)) { // first source file
                elfFileName = srcFile.substring(lastSlash + 1, lastDot) + ".elf";
                elfFileFullPath = softwareAppDir + File.separator + elfFileName;
            } else if (i == 0) { // first source file has no extension
                Logger.info("Fail to understand the input source file name -- " + srcFile, BUILD_ERROR_COLOR);
                return false;
            }

            // Copy the source file into the application directory
            destFile = softwareAppDir + srcFile.substring(lastSlash);
            try {
                Util.copyFile(srcFile, destFile);
            } catch (IOException ex) {
                Logger.error("Fail to copy " + srcFile + " to " + destFile);
                Logger.error("Error: " + ex);
                return false;
            }

            // Add the new file into the nios2app vector
            String pureDestFile = srcFile.substring(lastSlash + 1);
            nios2app.add(pureDestFile);

        }

        nios2app.add("--elf-name");
        nios2app.add(elfFileName);

        if (progConfig.getCompilerFlags().length() > 0) {
            nios2app.add("--set");
            nios2app.add("APP_CFLAGS_USER_FLAGS");
            String compilerFlags = "\\\"" + progConfig.getCompilerFlags() + "\\\"";
            splitIntoCommandParts(compilerFlags, nios2app);
        }

        // turn the vector to array
        String[] appBuildCmdArray = nios2app.toArray(new String[nios2app.size()]);

        ProcessBuilder appBuilder = executeCommand(appBuildCmdArray);

        try {
            Process appBuildProcess = appBuilder.start();
            buildMessage(combineCommandParts(appBuildCmdArray), BUILD_COMMAND_COLOR);

            // check the error and output stream
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(appBuildProcess.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("ERROR")
                    || line.startsWith("Warning")
                    || (line.startsWith("nios2-bsp")
                        && line.endsWith("failed"))
                    || (line.startsWith("make")
                        && (line.indexOf("Error") != -1))
                    || (line.startsWith("/usr/bin/bash")
                        && line.endsWith("command not found"))) {
                    buildMessage(line, BUILD_ERROR_COLOR);
                    in.close();
                    return false;
                } else {
                    buildMessage(line, BUILD_MESSAGE_COLOR);
                }
            }
            in.close();
        } catch (Exception e) {
            buildMessage("Error creating APP. " + "(" + e + ")", BUILD_ERROR_COLOR);
            return false;
        }

        // make the app project
        String[] makeCmdArray = {"cd", softwareAppDir, ";", "make"};
        ProcessBuilder makeBuilder = executeCommand(makeCmdArray);

        boolean errorFound = false;

        try {
            Process makeBuildProcess = makeBuilder.start();
            buildMessage(combineCommandParts(makeCmdArray), BUILD_COMMAND_COLOR);

            // check the error output stream
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(makeBuildProcess.getInputStream()));
            String line;
            Matcher m;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("make")
                    && (line.indexOf("Error") != -1)) {
                    buildMessage(line, BUILD_ERROR_COLOR);
                    in.close();
                    return false;
                } else if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
                    // Compiler/assembler warning or error
                    String type = m.group(1);
                    Color cl;
                    if ((type != null) && type.equalsIgnoreCase("warning")) {
                        cl = Nios2.BUILD_WARNING_COLOR;
                    } else {
                        cl = Nios2.BUILD_ERROR_COLOR;
                        errorFound = true;
                    }
                    buildMessage(line, cl);
                } else if (GCC_LD_ERROR.matcher(line).matches()) {
                    // This is an error message that gets reported whenever there is any error with LD.
                    buildMessage(line, Nios2.BUILD_ERROR_COLOR);
                    errorFound = true;
                } else if (AS_MESSAGES.matcher(line).matches()) {
                } else {
                    buildMessage(line, Nios2.BUILD_MESSAGE_COLOR);
                }
            }
            in.close();
        } catch (Exception e) {
            buildMessage("Error making project. " + "(" + e + ")", BUILD_ERROR_COLOR);
            return false;
        }

        if (errorFound) {
            buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
            return false;
        }

        // Save the final ELF file name - only if the make is successful
        progConfig.setELFFileName(elfFileFullPath);
        buildMessage("ELF generated at " + elfFileFullPath + ".", BUILD_MESSAGE_COLOR);

        return true;
    }

    /**
     * Creates a software project (BSP and application) using the HAL
     * device drivers and builds it.
     * 
     * @param cpp true when C++ is used
     * 
     * @return true when everything is successfully created
     */
    private boolean compileCppProgramWithDeviceDrivers(boolean cpp) {
        // Step 0: Find the PTF file and derive the system file location
        PTFFile ptf = sysConfig.getSystemPTF();
        String ptfFilePath = ptf.getFileName();
        int lastIndex = ptfFilePath.lastIndexOf(File.separatorChar);

        if (lastIndex == -1) {
            Logger.error("Cannot determine SOPC system file location.");
            return false;
        }

        String systemDir = ptfFilePath.substring(0, lastIndex);
        String ptfFileName = ptfFilePath.substring(lastIndex + 1);
        String sopcFileName = ptfFileName.replaceAll(".ptf$", ".sopc");

        // STEP 1: find the software project folder (to be created or updated)
        String softwareDir = systemDir + File.separator + "proj_software";
        String softwareBSPDir = softwareDir + File.separator + "bsp";
        String softwareAppDir = softwareDir + File.separator + "app";

        // creates the program directory if does not exist
        File softwareDirObj = new File(softwareDir);
        if (!softwareDirObj.exists()) {
            if (!softwareDirObj.mkdir()) {
                Logger.error("Error: fail to create directory " + softwareDir);
                return false;
            }
        }

        // STEP 2: Create the BSP and application projects
        if (!createApp(systemDir,
                       sopcFileName,
                       softwareDir,
                       softwareBSPDir,
                       softwareAppDir,
                       cpp)) // create the app project
        {
            return false;
        }

        return true;
    }

    /**
     * Compiles a C or C++ program without device drivers for the top
     * level (application source files).
     *
     * <p>The following MACROS are always defined (when compiling):
     * <ul>
     *   <li>SYSTEM_BUS_WIDTH == 32
     *   <li>ALT_SINGLE_THREADED
     * </ul>
     *
     * <p>The following MACROS are defined if they apply:
     * <ul>
     *   <li>_JTAG_UART_BASE == {address}
     *        - applies when a terminal device is set in the system
     *        configuration.
     *
     *   <li>ALT_NO_INSTRUCTION_EMULATION
     *        - applies if emulation of unimplemented instructions is
     *        disabled in the program configuration.
     * </ul>
     *
     * @param cpp true when the sources are compiled as C++
     *
     * @return true if the program compiled successfully, false
     * otherwise.
     */
    private boolean compileCppProgramWithoutDeviceDrivers(boolean cpp) {

        // Load source files
        ArrayList<String> sourceFiles = new ArrayList<String>(Arrays.asList(progConfig.getSourceFiles()));
        if (sourceFiles.size() == 0) {
            buildMessage("No source files specified.", BUILD_ERROR_COLOR);
            return false;
        }
        // Macro definitions passed to gcc
        List<String> macroDefs = new Vector<String>();
        macroDefs.add("SYSTEM_BUS_WIDTH=32");
        macroDefs.add("ALT_SINGLE_THREADED");
        if (!progConfig.getEmulateUnimplInstructions()) {
            macroDefs.add("ALT_NO_INSTRUCTION_EMULATION");
        }

        if (sysConfig.getTerminalDevice() != null) {
            // Add the stub to the list
            sourceFiles.add(niosRootDir
                            + File.separator
                            + "bin"
                            + File.separator
                            + "monitor"
                            + File.separator
                            + "lib"
                            + File.separator
                            + "jtag_uart.c");

            String baseAddress =
                    sysConfig.getSystemPTF().getPropertyAt("SYSTEM\\MODULE "
                                                           + sysConfig.getTerminalDevice()
                                                           + "\\SLAVE avalon_jtag_slave\\SYSTEM_BUILDER_INFO\\Base_Address");

            macroDefs.add("_JTAG_UART_BASE=" + baseAddress);
        }

        // Determine output file name
        String outputFileName = sourceFiles.get(0);
        int lastDot = outputFileName.lastIndexOf('.');
        int lastSlash = outputFileName.lastIndexOf(File.separatorChar);
        if (lastDot > lastSlash) {
            outputFileName = outputFileName.substring(0, lastDot);
        }
        outputFileName = outputFileName + ".elf";

        // Determine section locations
        long textSectionStart = getMemoryDeviceBaseAddress(sysConfig.getTextMemoryDevice())
                                + sysConfig.getTextMemoryStartOffset();
        long dataSectionStart = getMemoryDeviceBaseAddress(sysConfig.getDataMemoryDevice())
                                + sysConfig.getDataMemoryStartOffset();

        // Determine stack top address
        long stackTop = getMemoryDeviceBaseAddress(sysConfig.getDataMemoryDevice())
                        + getMemoryDeviceSize(sysConfig.getDataMemoryDevice());

        // Build gcc command with parameters
        Vector<String> gccParams = new Vector<String>();
        gccParams.add("nios2-elf-gcc");

        if (cpp) {
            gccParams.add("-xc++");
        }

        gccParams.add("-g");

        // Start adding compiler flags
        if (progConfig.getCompilerFlags().length() > 0) {
            splitIntoCommandParts(progConfig.getCompilerFlags(), gccParams);
        }
        gccParams.add("-mno-cache-volatile");
        gccParams.add("-mno-hw-mulx");

        PTFFile.NodeInfo cpuModuleInfo = getCPUModuleInfo();
        if (cpuModuleInfo == null) {
            buildMessage("ERROR: Could not find altera_nios2 module in system PTF.", BUILD_ERROR_COLOR);
            return false;
        } else {
            try {
                String hwMulPresent =
                        cpuModuleInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\hardware_multiply_present");
                String hwDivPresent =
                        cpuModuleInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\hardware_divide_present");

                if (hwMulPresent.equals("1")) {
                    gccParams.add("-mhw-mul");
                } else {
                    gccParams.add("-mno-hw-mul");
                }

                if (hwDivPresent.equals("1")) {
                    gccParams.add("-mhw-div");
                } else {
                    gccParams.add("-mno-hw-div");
                }
            } catch (IllegalArgumentException e) {
                buildMessage("ERROR: Could not check for hardware mul/div support. " + "(" + e + ")", BUILD_ERROR_COLOR);
                return false;
            }
        }

        gccParams.add("-I" + niosRootDir.replace('\\', '/')
                      + "/components/altera_nios2/HAL/inc");

        for (Iterator<String> macroDefIter = macroDefs.iterator(); macroDefIter.hasNext();) {
            gccParams.add("-D" + macroDefIter.next());
        }

        gccParams.add("-Wl,--defsym");
        gccParams.add("-Wl,nasys_stack_top=0x" + Util.longToHex(stackTop, 0));
        gccParams.add("-Wl,--defsym");
        gccParams.add("-Wl," + "nasys_program_mem=0x" + Util.longToHex(textSectionStart, 0));
        gccParams.add("-Wl,--defsym");
        gccParams.add("-Wl," + "nasys_data_mem=0x" + Util.longToHex(dataSectionStart, 0));

        long exceptionAddress = extractSystemCPUAddress("exc");
        if (exceptionAddress != -1) {
            gccParams.add("-Wl,--section-start");
            gccParams.add("-Wl,.exceptions=0x" + Util.longToHex(exceptionAddress, 0));
        }

        long resetAddress = extractSystemCPUAddress("reset");
        if (resetAddress != -1) {
            gccParams.add("-Wl,--section-start");
            gccParams.add("-Wl,.reset=0x" + Util.longToHex(resetAddress, 0));
        }

        gccParams.add("-Wl,--script="
                      + processCommandPartFilePath(niosRootDir + File.separator
                                                   + "bin"
                                                   + File.separator
                                                   + "monitor"
                                                   + File.separator
                                                   + "build"
                                                   + File.separator
                                                   + "nios_cpp_build.ld"));
        gccParams.add("-o");
        gccParams.add(outputFileName);

        for (Iterator<String> sourceFileIter = sourceFiles.iterator(); sourceFileIter.hasNext();) {
            gccParams.add(sourceFileIter.next());
        }

        // Execute command
        boolean errorFound = false;
        try {
            String[] gccParamsArray = gccParams.toArray(new String[gccParams.size()]);
            ProcessBuilder gccProcBuilder = executeCommand(gccParamsArray);
            Process gccProc = gccProcBuilder.start();

            buildMessage(combineCommandParts(gccParamsArray), BUILD_COMMAND_COLOR);

            BufferedReader in = new BufferedReader(new InputStreamReader(gccProc.getInputStream()));
            String line;
            Matcher m;
            while ((line = in.readLine()) != null) {
                if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches()) {
                    // Compiler/assembler warning or error
                    String type = m.group(1);
                    Color cl;
                    if ((type != null) && type.equalsIgnoreCase("warning")) {
                        cl = Nios2.BUILD_WARNING_COLOR;
                    } else {
                        cl = Nios2.BUILD_ERROR_COLOR;
                        errorFound = true;
                    }
                    buildMessage(line, cl);
                } else if (GCC_LD_ERROR.matcher(line).matches()) {
                    // This is an error message that gets reported whenever there is any error with LD.
                    buildMessage(line, Nios2.BUILD_ERROR_COLOR);
                    errorFound = true;
                } else if (AS_MESSAGES.matcher(line).matches()) {
                } else {
                    buildMessage(line, Nios2.BUILD_MESSAGE_COLOR);
                }
            }
            in.close();
        } catch (Exception e) {
            buildMessage("Error running nios2-elf-gcc. (" + e + ")", BUILD_ERROR_COLOR);
            return false;
        }

        if (errorFound) {
            buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
            return false;
        }

        // Save the final ELF file name
        progConfig.setELFFileName(outputFileName);
        buildMessage("ELF generated at " + outputFileName + ".", BUILD_MESSAGE_COLOR);

        return true;
    }

    /**
     * Creates a SREC file from the generated ELF file in the same
     * directory.
     *
     * @return true if creating the SREC file is successful, false if
     * otherwise
     */
    private boolean generateSRECFile() {

        String elfFileName = progConfig.getELFFileName();
        String srecFileName =
                elfFileName.substring(0, elfFileName.lastIndexOf('.') + 1) + "srec";

        // Create and execute nios2-elf-objcopy command
        String[] objcopyParams = {
            "nios2-elf-objcopy",
            "-O",
            "srec",
            elfFileName,
            srecFileName
        };

        boolean errorFound = false;
        try {
            ProcessBuilder objcopyProcBuilder = executeCommand(objcopyParams);
            Process objcopyProc = objcopyProcBuilder.start();

            buildMessage(combineCommandParts(objcopyParams), BUILD_COMMAND_COLOR);

            BufferedReader in = new BufferedReader(new InputStreamReader(objcopyProc.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Any information returned will be in the form of an error message
                buildMessage(line, BUILD_ERROR_COLOR);
                errorFound = true;
            }
            in.close();

        } catch (Exception e) {
            buildMessage("Error running nios2-elf-objcopy. " + "(" + e + ")", BUILD_ERROR_COLOR);
            return false;
        }

        if (!errorFound) {
            progConfig.setSRECFileName(srecFileName);
            buildMessage("SREC generated at " + srecFileName + ".", BUILD_MESSAGE_COLOR);
        }

        return !errorFound;
    }

    /**
     * @param files the files to get canonical paths for
     *
     * @return a list of the canonical paths corresponding to the given
     * list of files
     *
     * @throws IOException if a canonical path could not be obtained
     */
    private List<String> convertToCanonicalPaths(List<File> files) throws IOException {
        ArrayList<String> fileNames = new ArrayList<String>(files.size());

        for (Iterator<File> fileIter = files.iterator(); fileIter.hasNext();) {
            fileNames.add(fileIter.next().getCanonicalPath());
        }

        return fileNames;
    }

    /**
     * Returns the address given by the system CPU module parameters
     * for the given type ("exc" or "reset"), or -1 on failure.
     */
    private long extractSystemCPUAddress(String type) {

        PTFFile sysPTF = getSystemConfig().getSystemPTF();
        List<Tree.Node<PTFFile.NodeInfo>> moduleNodes = sysPTF.getNodeAt("SYSTEM\\MODULE");
        String slave = null;
        String offsetStr = null;

        for (Iterator<Tree.Node<PTFFile.NodeInfo>> moduleIter = moduleNodes.iterator(); moduleIter.hasNext();) {
            PTFFile.NodeInfo moduleInfo = moduleIter.next().value;

            String classStr = moduleInfo.getPropertyValue("class");
            if ((classStr != null) && classStr.equals("altera_nios2")) {
                // Extract the required information from the node
                try {
                    slave = moduleInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\" + type + "_slave");
                    offsetStr = moduleInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\" + type + "_offset");
                } catch (IllegalArgumentException e) {
                    Logger.error("ERROR: Could not extract address information " + "from system PTF.");
                    return -1;
                }
                break;
            }
        }

        // Parse the slave string
        int slash = slave.indexOf('/');
        if (slash == -1) {
            Logger.error("ERROR: Slave string is not in the expected format.");
            return -1;
        }

        // Obtain the base address of the memory device
        String slaveModuleName = slave.substring(0, slash);
        String slaveName = slave.substring(slash + 1);

        String baseAddressStr;
        try {
            baseAddressStr = sysPTF.getPropertyAt("SYSTEM\\MODULE " + slaveModuleName
                                                  + "\\SLAVE " + slaveName + "\\SYSTEM_BUILDER_INFO\\Base_Address");

        } catch (IllegalArgumentException e) {
            Logger.error("ERROR: Could not extract base address of memory " + "device.");
            return -1;
        }

        long baseAddress, offset;
        try {
            baseAddress = Util.hexToLong(baseAddressStr.substring(2));
            offset = Util.hexToLong(offsetStr.substring(2));
        } catch (Exception e) {
            Logger.error("ERROR: Could not parse base address and offset " + "strings.");
            return -1;
        }

        return baseAddress + offset;
    }

    /**
     * Display a make message of given type/color.
     *
     * @param msg the message to display
     *
     * @param cl the color of the message
     */
    public void buildMessage(String msg, Color cl) {
        Logger.info(msg, cl);
    }

    /**
     * Splits the given command string into separate command parts
     * and adds them to the given list of command parts.
     *
     * @param commandStr the string to split
     *
     * @param commandParts the list to add the result to; the items are
     * appended to the list if it is not empty
     */
    private void splitIntoCommandParts(String commandStr, List<String> commandParts) {
        StringTokenizer tokens = new StringTokenizer(commandStr, " \t", true);
        String curCommandPart = null;

        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();

            if ((curCommandPart == null) && (token.charAt(0) == '"')) {
                curCommandPart = token;
                if ((token.length() > 1) && (token.charAt(token.length() - 1) == '"')) {
                    commandParts.add(token.substring(1, token.length() - 1));
                    curCommandPart = null;
                }
            } else if (curCommandPart != null) {
                curCommandPart += token;
                if (token.charAt(token.length() - 1) == '"') {
                    commandParts.add(curCommandPart.substring(1, curCommandPart.length() - 1));
                    curCommandPart = null;
                }
            } else {
                if ((token.charAt(0) != ' ') && (token.charAt(0) != '\t')) {
                    commandParts.add(token);
                }
            }
        }
    }

    /**
     * Combines the given command parts into a valid command string,
     * quoting arguments that contain spaces.
     *
     * @param commandParts the command parts to adjust and combine
     *
     * @return the valid command that was generated
     */
    public String combineCommandParts(String[] commandParts) {

        return combineWindowsCommandParts(commandParts, true);
    }

    /**
     * Replaces the platform's path separators in the file path with
     * forward slashes.
     *
     * @param filePath the path to adjust
     *
     * @return the adjusted file path
     */
    private String processCommandPartFilePath(String filePath) {

        return processWindowsCommandPartFilePath(filePath);
    }

    /**
     * Builds the command line that runs the given command through the
     * Cygwin bash shell after initializing the Nios II environment.
     *
     * @param commandParts the command to execute followed by arguments
     * to the command
     *
     * @return the full command line to execute
     */
    private String[] composeWindowsExecuteCommand(String[] commandParts) {

        String bashPath =
                quartusRootDir
                + File.separator
                + "bin"
                + File.separator
                + "cygwin"
                + File.separator
                + "bin"
                + File.separator
                + "bash.exe";
        String sopcInitPath = (quartusRootDir + "/sopc_builder/bin/nios_bash").replace(File.separatorChar, '/');
        String command = combineWindowsCommandParts(commandParts, true);

        String[] fullCmdArray = {
            bashPath,
            "-c",
            "\". " + sopcInitPath + " > /dev/null; "
            + command.replace("\"", "\\\"") + "\""
        };

        return fullCmdArray;
    }

    /**
     * Builds the command line for a command typed by the user; unlike
     * {@code composeWindowsExecuteCommand}, arguments containing spaces
     * are not quoted.
     * 
     * @param commandParts the command to execute followed by arguments
     * to the command
     * @return the full command line to execute
     */
    private String[] composeWindowsExecuteCommandNoCorrection(String[] commandParts) {

        String bashPath =
                quartusRootDir
                + File.separator
                + "bin"
                + File.separator
                + "cygwin"
                + File.separator
                + "bin"
                + File.separator
                + "bash.exe";
        String sopcInitPath = (quartusRootDir + "/sopc_builder/bin/nios_bash").replace(File.separatorChar, '/');
        String command = combineWindowsCommandParts(commandParts, false);

        String[] fullCmdArray = {
            bashPath,
            "-c",
            "\". " + sopcInitPath + " > /dev/null; "
            + command.replace("\"", "\\\"") + "\""
        };

        return fullCmdArray;
    }

    /**
     * Combines the specified command parts into a valid command
     * string.
     *
     * @param commandParts the command parts to adjust and combine
     *
     * @param putQuotes controls if quotes are placed around command
     * arguments that have spaces embedded in them
     *
     * @return the valid command that was generated
     */
    private String combineWindowsCommandParts(String[] commandParts, boolean putQuotes) {

        StringBuffer command = new StringBuffer();
        for (int i = 0; i < commandParts.length; i++) {
            if (WINDOWS_FILE_PATH_PATTERN.matcher(commandParts[i]).matches()) {
                commandParts[i] = processWindowsCommandPartFilePath(commandParts[i]);
            }

            if (!putQuotes
                || (commandParts[i].indexOf(' ') == -1)
                || QUOTED_STRING_PATTERN.matcher(commandParts[i]).matches()) {
                command.append(commandParts[i]);
            } else {
                command.append('"');
                command.append(commandParts[i]);
                command.append('"');
            }
            command.append(' ');
        }

        return command.toString();
    }

    /**
     * Replaces the platform's path separators in the file path with
     * forward slashes.
     *
     * @param filePath the path to adjust
     *
     * @return the adjusted file path
     */
    private String processWindowsCommandPartFilePath(String filePath) {

        return filePath.replace(File.separatorChar, '/');
    }

    /**
     * Returns the base address in the SOPC Builder PTF file for the
     * given memory device.
     *
     * @param memoryDevice the name of the memory device
     *
     * @return the start address of the memory device, in the SOPC
     * Builder PTF file
     */
    private long getMemoryDeviceBaseAddress(String memoryDevice) {

        int slash = memoryDevice.indexOf('/');

        String moduleName = memoryDevice.substring(0, slash);
        String slaveName = memoryDevice.substring(slash + 1);

        String baseAddressPath = "SYSTEM\\MODULE " + moduleName + "\\SLAVE " + slaveName
                                 + "\\SYSTEM_BUILDER_INFO\\Base_Address";
        String baseAddressStr = sysConfig.getSystemPTF().getPropertyAt(baseAddressPath);

        return Util.hexToLong(baseAddressStr.substring(2)); // Remove '0x'
    }

    /**
     * Returns the size of the given memory device.
     *
     * @param memoryDevice the name of the memory device
     *
     * @return the size of the memory device, in bytes
     */
    private long getMemoryDeviceSize(String memoryDevice) {
        int slash = memoryDevice.indexOf('/');

        String moduleName = memoryDevice.substring(0, slash);
        String slaveName = memoryDevice.substring(slash + 1);

        String slavePath = "SYSTEM\\MODULE " + moduleName + "\\SLAVE " + slaveName;
        PTFFile.NodeInfo slaveInfo = sysConfig.getSystemPTF().getNodeAt(slavePath).get(0).value;

        String dataWidthStr = slaveInfo.getPropertyAt("SYSTEM_BUILDER_INFO\\Data_Width");
        int dataWidth;
        try {
            dataWidth = Integer.parseInt(dataWidthStr);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Data width of memory device is not "
                                            + "an integer.");
        }

        List<Tree.Node<PTFFile.NodeInfo>> portNodes = slaveInfo.getNodeAt("PORT_WIRING\\PORT");
        Iterator<Tree.Node<PTFFile.NodeInfo>> portIter = portNodes.iterator();
        PTFFile.NodeInfo portInfo;
        String type, widthStr;
        int width;

        while (portIter.hasNext()) {
            portInfo = portIter.next().value;
            type = portInfo.getPropertyValue("type");
            if ((type != null) && type.equals("address")) {
                widthStr = portInfo.getPropertyValue("width");
                try {
                    width = Integer.parseInt(widthStr);
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("Width of memory device address " + "port is not an integer.");
                }
                return (1L << width) * (dataWidth / 8);
            }
        }

        throw new IllegalStateException("Cannot find address port for memory " + "device.");
    }

    /**
     * Locates the "altera_nios2" module in the given tree and returns
     * its corresponding node.
     *
     * @return the node corresponding to the altera_nios2 module, or
     * null if it was not found
     */
    private PTFFile.NodeInfo getCPUModuleInfo() {
        PTFFile.NodeInfo rootNode = sysConfig.getSystemPTF().getTree().getRootNode().value;

        List<Tree.Node<PTFFile.NodeInfo>> moduleNodes = rootNode.getNodeAt("SYSTEM\\MODULE");
        Iterator<Tree.Node<PTFFile.NodeInfo>> moduleNodeIter = moduleNodes.iterator();
        PTFFile.NodeInfo moduleInfo;
        String moduleClass;

        while (moduleNodeIter.hasNext()) {
            moduleInfo = moduleNodeIter.next().value;
            moduleClass = moduleInfo.getPropertyValue("class");
            if ((moduleClass != null) && moduleClass.equals("altera_nios2")) {
                return moduleInfo;
            }
        }

        return null;
    }

    public Device getDeviceAtLocation(long address) {
        // Returns the first known device, regardless of the address
        return devicesInSystem[0];
    }

    /**
     * Checks if the target address selected by the user is the I/O device, by looking up
     * the "devicesInSystem" array.
     */
    @Override
    public boolean isNonMemoryDevice(BigInteger address) {

        boolean result = false;

        // Complete list lookup to see if the target address is in range
        for (int j = 0; (j < numOfDevices) && !result; j++) {
            if ((this.devicesInSystem[j].startAddress <= address.longValue())
                && (this.devicesInSystem[j].startAddress + this.devicesInSystem[j].size > address.longValue())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks if the target address selected by the user is a valid memory device, by looking up
     * the "memoryDevicesList" list.
     */
    @Override
    public boolean isMemoryDevice(BigInteger address) {

        boolean result = false;

        long addressValue = address.longValue();

        // Complete list lookup to see if the target address is in range
        for (int j = 0; (j < memoryDevicesList.size()) && !result; j++) {
            long startAddress = memoryDevicesList.get(j).startAddress;
            long size = memoryDevicesList.get(j).size;
            if ((startAddress <= addressValue) && (startAddress + size > addressValue)) {
                result = true;
            }
        }

        return result;
    }

    public void insertNewDevice(Device newDevice) {

        /* Find the correct index to insert. */
        int j = 0;
        boolean found = false;
        while ((j < numOfDevices) && !found) {
            if (devicesInSystem[j].startAddress >= newDevice.startAddress) {
                found = true;
            } else {
                j++;
            }
        }
        /* Shuffle the other devices to make room for the new one, then insert the new one
         * at index j.
         */
        Device toPlace = newDevice;
        for (; j < numOfDevices; j++) {
            Device displaced = devicesInSystem[j];
            devicesInSystem[j] = toPlace;
            toPlace = displaced;
        }
        devicesInSystem[j] = toPlace; //shift the last device down by 1.
        numOfDevices += 1;
    }

    /**
     * Stores whether this architecture can support the
     * use of device drivers for certain features.
     */
    private boolean canUseDeviceDrivers;

    private static final String SEPARATOR_CHARS = '/' + Pattern.quote(File.separator);

    private static final Pattern WINDOWS_FILE_PATH_PATTERN =
            Pattern.compile("(\"?)[A-Za-z]:(?:["
                            + SEPARATOR_CHARS
                            + "][^"
                            + SEPARATOR_CHARS
                            + "]+)+\\1");

    private static final Pattern QUOTED_STRING_PATTERN = Pattern.compile("\".*\"");

    // Assembler-specific messages to ignore
    private static final Pattern AS_MESSAGES = Pattern.compile(".+: Assembler messages:\\s*");

    // LD-specific messages
    private static final Pattern LD_WARN = Pattern.compile("nios2-elf-ld: warning: .+");

    // GCC/AS generic messages
    public static final Pattern GCC_AS_WARN_ERROR = Pattern.compile(".+:\\d+:(?i: (error|warning):|) .+");

    // GCC/LD generic messages
    private static final Pattern GCC_LD_ERROR = Pattern.compile("collect2: ld returned \\d+ exit status");

    // Build color defines
    public static final Color BUILD_MESSAGE_COLOR = Color.BLACK;

    public static final Color BUILD_ERROR_COLOR = Color.RED;

    public static final Color BUILD_WARNING_COLOR = new Color(0xFF, 0x80, 0);

    public static final Color BUILD_COMMAND_COLOR = new Color(90, 90, 90);

    /** Possible memory element sizes (in bytes). */
    public static final int[] MEMORY_ELEMENT_SIZES = {1, 2, 4};

    /**
     * Name of the root configuration file element that only occurs
     * once in a configuration file.
     */
    private static final String NIOS2_CONFIG_ELEMENT = "nios2_config";

    /** Holds the current system configuration. */
    private SystemConfig sysConfig;

    /** Holds the path of the system's recent configuration files list. */
    private String recentConfigFilesListPath;

    /** Holds the current program configuration. */
    private ProgramConfig progConfig;

    /** Holds the current configuration file name. */
    private String configFileName;

    /** True if the configuration has been modified after loading, false if otherwise. */
    private boolean configChanged;

    /** True if the last session was started by Connect to Processor (blank program). */
    public boolean lastSessionWasConnectToProcessor;

    private static final int MAX_NUM_OF_DEVICES_IN_SYSTEM = 100;

    @Override
    public String getName() {
        return "Nios II";
    }

    @Override
    public int getMemoryWordSize() {
        return 4;
    }

    @Override
    public int getMemoryAddressSize() {
        return 4;
    }

    @Override
    public int[] getMemoryElementSizes() {
        return MEMORY_ELEMENT_SIZES;
    }

    @Override
    public String getMemoryElementSizeName(int elemSize) {
        switch (elemSize) {
            case 1:
                return "byte";
            case 2:
                return "half-word";
            case 4:
                return "word";
            default:
                throw new IllegalArgumentException("Invalid Nios II memory element "
                                                   + "size.");
        }
    }

    @Override
    public Endianess getEndianess() {
        return Endianess.LITTLE;
    }

    @Override
    public UserInterface getUserInterface() {
        return ui;
    }

    public static String stripTrailingSeparator(String path) {
        return (path != null && path.length() > 0 && path.charAt(path.length() - 1) == File.separatorChar)
                ? path.substring(0, path.length() - 1) : path;
    }
}

package monitor.architecture.nios2.config;

import java.io.IOException;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import monitor.Util;
import monitor.architecture.generic.Architecture;

/**
 * The Nios II system configuration: the JTAG cable, the system's PTF description, the processor,
 * the memory devices and start offsets of the .text and .data sections, and the terminal device.
 * A setter that changes a value sets the changed flag. It is saved as the {@code system} element
 * of a configuration file.
 */
public class SystemConfig {
	private PTFFile systemPTF;
	private String cable;
	private String cpuDevice;
	private int cpuDeviceJTAGHubInstanceID;
	private String textMemoryDevice;
	private long textMemoryStartOffset;
	private String dataMemoryDevice;
	private long dataMemoryStartOffset;
	private String terminalDevice;
	private int terminalDeviceID;
	private boolean changed;

	public PTFFile getSystemPTF() {
		return systemPTF;
	}

	public void setSystemPTF(PTFFile systemPTF) {
		changed |= (this.systemPTF != systemPTF);
		this.systemPTF = systemPTF;
	}

	public String getCable() {
		return cable;
	}

	public void setCable(String cable) {
		changed |= !Objects.equals(this.cable, cable);
		this.cable = cable;
	}

	public String getCPUDevice() {
		return cpuDevice;
	}

	public void setCPUDevice(String cpuDevice) {
		changed |= !Objects.equals(this.cpuDevice, cpuDevice);
		this.cpuDevice = cpuDevice;
	}

	public int getCPUDeviceJTAGHubInstanceID() {
		return cpuDeviceJTAGHubInstanceID;
	}

	public void setCPUDeviceJTAGHubInstanceID(int id) {
		changed |= (this.cpuDeviceJTAGHubInstanceID != id);
		this.cpuDeviceJTAGHubInstanceID = id;
	}

	public String getTextMemoryDevice() {
		return textMemoryDevice;
	}

	public void setTextMemoryDevice(String device) {
		changed |= !Objects.equals(this.textMemoryDevice, device);
		this.textMemoryDevice = device;
	}

	public long getTextMemoryStartOffset() {
		return textMemoryStartOffset;
	}

	public void setTextMemoryStartOffset(long offset) {
		changed |= (this.textMemoryStartOffset != offset);
		this.textMemoryStartOffset = offset;
	}

	public String getDataMemoryDevice() {
		return dataMemoryDevice;
	}

	public void setDataMemoryDevice(String device) {
		changed |= !Objects.equals(this.dataMemoryDevice, device);
		this.dataMemoryDevice = device;
	}

	public long getDataMemoryStartOffset() {
		return dataMemoryStartOffset;
	}

	public void setDataMemoryStartOffset(long offset) {
		changed |= (this.dataMemoryStartOffset != offset);
		this.dataMemoryStartOffset = offset;
	}

	/**
	 * Returns the terminal device's module name, or null if the system has no terminal.
	 */
	public String getTerminalDevice() {
		return terminalDevice;
	}

	public void setTerminalDevice(String device) {
		changed |= !Objects.equals(this.terminalDevice, device);
		this.terminalDevice = device;
	}

	/**
	 * Returns the JTAG hub instance id of the terminal device.
	 */
	public int getTerminalDeviceID() {
		return terminalDeviceID;
	}

	public void setTerminalDeviceID(int id) {
		changed |= (this.terminalDeviceID != id);
		this.terminalDeviceID = id;
	}

	/**
	 * A configuration is valid when it names the PTF, the cable, the processor and the memory of
	 * both sections.
	 */
	public boolean isValid() {
		return systemPTF != null && cable != null && cpuDevice != null
				&& textMemoryDevice != null && dataMemoryDevice != null;
	}

	public boolean hasChanged() {
		return changed;
	}

	/**
	 * Appends the {@code system} element holding this configuration to parent and clears the
	 * changed flag. The PTF file's path is marked as a file path; a cable or terminal device
	 * that is not set is left out.
	 */
	public void save(Document doc, Element parent) {
		Element elem = (Element) parent.appendChild(doc.createElement(SYSTEM_ELEMENT));
		addElement(doc, elem, "ptf_file", systemPTF.getFileName(), true);
		if (cable != null) {
			addElement(doc, elem, "cable", cable, false);
		}
		addElement(doc, elem, "cpu_device", cpuDevice, false);
		addElement(doc, elem, "cpu_device_jtag_hub_instance_id", Integer.toString(cpuDeviceJTAGHubInstanceID), false);
		addElement(doc, elem, "text_memory_device", textMemoryDevice, false);
		addElement(doc, elem, "text_memory_start_offset", Util.longToHex(textMemoryStartOffset, 0), false);
		addElement(doc, elem, "data_memory_device", dataMemoryDevice, false);
		addElement(doc, elem, "data_memory_start_offset", Util.longToHex(dataMemoryStartOffset, 0), false);
		if (terminalDevice != null) {
			addElement(doc, elem, "terminal_device", terminalDevice, false);
			addElement(doc, elem, "terminal_device_id", Integer.toString(terminalDeviceID), false);
		}
		changed = false;
	}

	/**
	 * Reads this configuration from the {@code system} element below parent, parses the PTF file
	 * it names again and clears the changed flag.
	 *
	 * @throws Architecture.ConfigurationSerializeException if an element is missing or invalid,
	 * or the PTF file cannot be read or parsed
	 */
	public void load(Document doc, Element parent) throws Architecture.ConfigurationSerializeException {
		Element elem = getElement(parent, SYSTEM_ELEMENT);
		String ptfFileName = getElementText(elem, "ptf_file", true);
		try {
			systemPTF = new PTFFile(ptfFileName);
		} catch (IOException e) {
			throw new Architecture.ConfigurationSerializeException("Error reading system PTF file. (" + e + ")");
		} catch (PTFFile.ParseException e) {
			throw new Architecture.ConfigurationSerializeException("Error parsing system PTF file. (" + e + ")");
		}
		cable = getElementText(elem, "cable", false);
		cpuDevice = getElementText(elem, "cpu_device", true);
		textMemoryDevice = getElementText(elem, "text_memory_device", true);
		dataMemoryDevice = getElementText(elem, "data_memory_device", true);
		terminalDevice = getElementText(elem, "terminal_device", false);
		String number = null;
		try {
			number = getElementText(elem, "cpu_device_jtag_hub_instance_id", true);
			cpuDeviceJTAGHubInstanceID = Integer.parseInt(number);
			number = getElementText(elem, "text_memory_start_offset", true);
			textMemoryStartOffset = Util.hexToLong(number);
			number = getElementText(elem, "data_memory_start_offset", true);
			dataMemoryStartOffset = Util.hexToLong(number);
			number = (terminalDevice == null) ? "0" : getElementText(elem, "terminal_device_id", true);
			terminalDeviceID = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			throw new Architecture.ConfigurationSerializeException("Invalid number '" + number + "' in system configuration.");
		}
		changed = false;
	}

	/**
	 * Appends an element holding text to parent; a file path gets {@code filepath="true"}, which
	 * Nios2 turns relative on save and absolute on load.
	 */
	static void addElement(Document doc, Element parent, String name, String text, boolean filePath) {
		Element elem = (Element) parent.appendChild(doc.createElement(name));
		if (filePath) {
			elem.setAttribute("filepath", "true");
		}
		elem.appendChild(doc.createTextNode(text));
	}

	/**
	 * Returns the first element of that name below parent.
	 *
	 * @throws Architecture.ConfigurationSerializeException if there is none
	 */
	static Element getElement(Element parent, String name) throws Architecture.ConfigurationSerializeException {
		NodeList nodes = parent.getElementsByTagName(name);
		if (nodes.getLength() == 0) {
			throw new Architecture.ConfigurationSerializeException("Invalid configuration file. Missing '" + name + "' element.");
		}
		return (Element) nodes.item(0);
	}

	/**
	 * Returns the text of the first element of that name below parent, or null if there is none
	 * and it is not required.
	 */
	static String getElementText(Element parent, String name, boolean required) throws Architecture.ConfigurationSerializeException {
		if (!required && parent.getElementsByTagName(name).getLength() == 0) {
			return null;
		}
		return getElement(parent, name).getTextContent();
	}

	private static final String SYSTEM_ELEMENT = "system";
}

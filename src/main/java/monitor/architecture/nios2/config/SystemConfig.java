package monitor.architecture.nios2.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import monitor.architecture.generic.Architecture;

/**
 * The Nios II system configuration: the JTAG cable, the system's PTF description, the processor,
 * the memory devices and start offsets of the .text and .data sections, and the terminal device.
 * A setter that changes a value sets the changed flag.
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
		changed |= !equal(this.cable, cable);
		this.cable = cable;
	}

	public String getCPUDevice() {
		return cpuDevice;
	}

	public void setCPUDevice(String cpuDevice) {
		changed |= !equal(this.cpuDevice, cpuDevice);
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
		changed |= !equal(this.textMemoryDevice, device);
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
		changed |= !equal(this.dataMemoryDevice, device);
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
		changed |= !equal(this.terminalDevice, device);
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

	public void save(Document doc, Element parent) {
	}

	public void load(Document doc, Element parent) throws Architecture.ConfigurationSerializeException {
	}

	private static boolean equal(Object a, Object b) {
		return (a == null) ? b == null : a.equals(b);
	}
}

package monitor.architecture.nios2.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import monitor.architecture.generic.Architecture;

/**
 * The Nios II system configuration.
 */
public class SystemConfig {
	public PTFFile getSystemPTF() { return null; }
	public void setSystemPTF(PTFFile ptf) { }
	public String getCable() { return null; }
	public void setCable(String cable) { }
	public String getCPUDevice() { return null; }
	public void setCPUDevice(String cpuDevice) { }
	public int getCPUDeviceJTAGHubInstanceID() { return 0; }
	public void setCPUDeviceJTAGHubInstanceID(int id) { }
	public String getTextMemoryDevice() { return null; }
	public void setTextMemoryDevice(String device) { }
	public long getTextMemoryStartOffset() { return 0; }
	public void setTextMemoryStartOffset(long offset) { }
	public String getDataMemoryDevice() { return null; }
	public void setDataMemoryDevice(String device) { }
	public long getDataMemoryStartOffset() { return 0; }
	public void setDataMemoryStartOffset(long offset) { }
	public String getTerminalDevice() { return null; }
	public void setTerminalDevice(String device) { }
	public void setTerminalDeviceID(int id) { }
	public boolean isValid() { return false; }
	public boolean hasChanged() { return false; }
	public void save(Document doc, Element parent) { }
	public void load(Document doc, Element parent) throws Architecture.ConfigurationSerializeException { }
}

package monitor.architecture.nios2.ui;

import java.util.List;

import javax.swing.JPanel;

import monitor.architecture.nios2.Nios2;

/**
 * Panel that selects the memory device and start offset of a program section.
 */
@SuppressWarnings("serial")
public class SectionConfigPnl extends JPanel {
	public void setSectionName(String name) { }
	public void clearMemoryDevices() { }
	public void setMemoryDevices(List<Nios2.MemoryDevice> devices) { }
	public void setMemoryDevice(Nios2.MemoryDevice device) { }
	public Object getMemoryDevice() { return null; }
	public void setDefaultMemoryDevice() { }
	public void setStartOffset(String offset) { }
	public String getStartOffset() { return ""; }
}

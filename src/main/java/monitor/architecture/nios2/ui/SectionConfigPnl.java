package monitor.architecture.nios2.ui;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import monitor.architecture.nios2.Nios2;

/**
 * Panel of SystemConfigDlg that places a program section (.text or .data): the section's name as
 * the panel's title, the memory device it goes to and its start offset in that device, in hex.
 */
@SuppressWarnings("serial")
public class SectionConfigPnl extends JPanel
{
	public SectionConfigPnl()
	{
		initComponents();
	}

	/**
	 * Sets the section name the panel's title shows, for example ".text".
	 */
	public void setSectionName(String name)
	{
		setBorder(javax.swing.BorderFactory.createTitledBorder(name + " section"));
	}

	public void clearMemoryDevices()
	{
		cbMemoryDevice.removeAllItems();
	}

	/**
	 * Adds the devices to the list; the first one added to an empty list becomes selected.
	 */
	public void setMemoryDevices(List<Nios2.MemoryDevice> devices)
	{
		for (Nios2.MemoryDevice device : devices)
			cbMemoryDevice.addItem(device);
	}

	/**
	 * Selects the device; null leaves no device selected.
	 */
	public void setMemoryDevice(Nios2.MemoryDevice device)
	{
		cbMemoryDevice.setSelectedItem(device);
	}

	/**
	 * Returns the selected Nios2.MemoryDevice, or null if none is selected.
	 */
	public Object getMemoryDevice()
	{
		return cbMemoryDevice.getSelectedItem();
	}

	/**
	 * Selects the first device of the list, if there is one.
	 */
	public void setDefaultMemoryDevice()
	{
		if (cbMemoryDevice.getItemCount() > 0)
			cbMemoryDevice.setSelectedIndex(0);
	}

	/**
	 * Shows the start offset, hex digits without a prefix.
	 */
	public void setStartOffset(String offset)
	{
		txtStartOffset.setText(offset);
	}

	/**
	 * Returns the start offset as typed; the caller parses it as hex.
	 */
	public String getStartOffset()
	{
		return txtStartOffset.getText().trim();
	}

	/**
	 * Enables or disables the panel together with its controls.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		lblMemoryDevice.setEnabled(enabled);
		cbMemoryDevice.setEnabled(enabled);
		lblStartOffset.setEnabled(enabled);
		txtStartOffset.setEnabled(enabled);
	}

	private void initComponents()
	{
		lblMemoryDevice = new JLabel();
		cbMemoryDevice = new JComboBox();
		lblStartOffset = new JLabel();
		txtStartOffset = new JTextField();

		setBorder(javax.swing.BorderFactory.createTitledBorder("Section"));

		lblMemoryDevice.setText("Memory device:");

		lblStartOffset.setText("Start offset (hex):");

		txtStartOffset.setColumns(10);
		txtStartOffset.setText("0");

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.addContainerGap()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(lblMemoryDevice)
					.add(lblStartOffset))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
					.add(cbMemoryDevice, 0, 180, Short.MAX_VALUE)
					.add(txtStartOffset, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
			.add(layout.createSequentialGroup()
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(lblMemoryDevice)
					.add(cbMemoryDevice, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
				.add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
					.add(lblStartOffset)
					.add(txtStartOffset, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	// Variables declaration
	javax.swing.JLabel lblMemoryDevice;
	javax.swing.JComboBox cbMemoryDevice;
	javax.swing.JLabel lblStartOffset;
	javax.swing.JTextField txtStartOffset;
	// End of variables declaration
}

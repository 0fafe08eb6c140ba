package monitor.ui;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.text.Document;
import javax.swing.text.Position;

import monitor.ui.components.TextPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class AboutDialog extends JDialog {

	JButton btnClose;

	JLabel lblTitle;

	JScrollPane licScrollPane;

	TextPane licText;

	/** Creates new form AboutDialog */
	public AboutDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		// Must precede the centring below, which reads the size pack() gives the dialog.
		initComponents();

		// Centres the dialog over parent, which must not be null; e.g. parent x 100, width 800 and
		// dialog width 400 give x = 300.
		Rectangle parentRect = parent.getBounds();
		Rectangle thisRect = this.getBounds();

		thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
		thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
		this.setBounds(thisRect);

		// A missing resource yields a null stream, which fails here and falls through to the
		// notice below. The reader is closed on every way out of the block.
		try (BufferedReader licenseIn = new BufferedReader(
					new InputStreamReader(AboutDialog.class
							.getResourceAsStream("/monitor/license.txt")))) {

			Document doc = licText.getDocument();
			Position docEnd = doc.getEndPosition();
			String line;
			while ((line = licenseIn.readLine()) != null) {
				// readLine drops line breaks, so each line is followed by an explicit "\n". The end
				// position lies one past the last character, so text goes in just before it.
				doc.insertString(docEnd.getOffset() - 1, line,
						null);
				doc.insertString(docEnd.getOffset() - 1, "\n", null);
			}
			licenseIn.close();
		} catch (Exception e) {
			// setText replaces any lines loaded before a failure with this notice.
			licText
					.setText("Could not load license file. Please see the license file that accompanies the installation.");
		}

		licText.setLineWrap(true);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		lblTitle = new JLabel();
		btnClose = new JButton();
		licScrollPane = new JScrollPane();
		licText = new TextPane();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Altera Monitor Program");
		// Forces modality regardless of the constructor's modal argument.
		setModal(true);
		lblTitle.setText("Altera Monitor Program 3.3");

		btnClose.setText("Close");
		btnClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCloseActionPerformed(evt);
			}
		});

		licText.setEditable(false);
		licScrollPane.setViewportView(licText);

		GroupLayout layout = new GroupLayout(getContentPane());
		this.getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup().addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(licScrollPane, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
								.add(lblTitle)
								.add(GroupLayout.TRAILING, btnClose))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup().addContainerGap()
						.add(lblTitle)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(licScrollPane, GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(btnClose)
						.addContainerGap()));

		pack();
	}
	
	private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
	}
}

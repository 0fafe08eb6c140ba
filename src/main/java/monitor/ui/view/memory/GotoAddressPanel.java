/*
 * Lets the user jump the memory view to a typed hexadecimal address, or force a fresh redisplay of
 * memory. Text from the address field is parsed through the global architecture object and checked
 * against the range 0 to the maximum memory address. Only a valid address reaches the view's
 * displayAddress; otherwise an error dialog appears and the field is reselected for retyping.
 * Pressing Enter in the field runs the same path as the Go button. The activate method shows the
 * panel and focuses the field, while Hide only makes the panel invisible.
 */
package monitor.ui.view.memory;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import monitor.Globals;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.ui.UserInterface;
import monitor.misc.NumberFormat;
import monitor.ui.components.NumericalTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

@SuppressWarnings("serial")
public class GotoAddressPanel extends JPanel implements KeyListener {

    /**
     * The view that receives both goto and refresh requests. It is assigned after initComponents,
     * but the listeners read it only when they fire, so it is set by then.
     */
    protected MemoryView memoryDisplay;

    public GotoAddressPanel(MemoryView memoryDisplay) {

        initComponents();

        this.memoryDisplay = memoryDisplay;
        // Listening on the address field lets Enter act like clicking Go.
        txtAddress.addKeyListener(this);
    }

    @Override
    public void setEnabled(boolean enabled) {

        // Enable state is pushed down to each child, but Hide is always left enabled so the panel
        // can still be closed while the rest is disabled.
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++) {
            comps[i].setEnabled(
                    (comps[i] == btnHide) ? true : enabled);
        }

        super.setEnabled(enabled);
    }

    public void activate() {
        setVisible(true);
        focusAndSelectAddress();
    }

    // --- KeyListener interface ---
    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // A null event is passed because the Go handler never reads its argument.
            btnGoActionPerformed(null);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }


    public static final Object EVENT_DBG_SINGLE_STEP = new Object();


    protected void focusAndSelectAddress() {
        // Deferring to the event queue lets focus and selection take effect after pending work,
        // such as the panel becoming visible or an error dialog closing; an immediate request
        // could be lost.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                txtAddress.requestFocusInWindow();
                txtAddress.selectAll();
            }
        });
    }

    public JButton getRefreshButton() {
        return refresh_memory_button;
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        lbl = new JLabel();
        txtAddress = new NumericalTextField(16, false);
        btnGo = new JButton();
        btnHide = new JButton();
        jSeparator1 = new JSeparator();
        jLabel1 = new JLabel();
        refresh_memory_button = new JButton();

        setBorder(BorderFactory.createEtchedBorder());
        lbl.setFont(new Font("Tahoma", Font.BOLD, 11));
        lbl.setText("Goto memory address");

        txtAddress.setFont(new Font("Monospaced", Font.PLAIN, 12));
        txtAddress.setHorizontalAlignment(SwingConstants.RIGHT);

        btnGo.setMnemonic('G');
        btnGo.setText("Go");
        btnGo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnGoActionPerformed(evt);
            }
        });

        btnHide.setText("Hide");
        btnHide.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                btnHideActionPerformed(evt);
            }
        });

        jSeparator1.setOrientation(SwingConstants.VERTICAL);

        jLabel1.setText("Address (hex):");

        refresh_memory_button.setText("Refresh Memory");
        refresh_memory_button.setToolTipText("Refresh the memory display");
        refresh_memory_button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                refresh_memory_buttonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The address field has a fixed width of 148, and the gap after Go stretches from 25
        // upward, pushing Refresh and Hide to the right edge.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(lbl).addPreferredGap(LayoutStyle.RELATED).add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(jLabel1).addPreferredGap(LayoutStyle.RELATED).add(txtAddress, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.RELATED).add(btnGo).addPreferredGap(LayoutStyle.RELATED, 25, Short.MAX_VALUE).add(refresh_memory_button).addPreferredGap(LayoutStyle.RELATED).add(btnHide).addContainerGap()));
        // All controls share one baseline-aligned row, and the vertical separator stretches with
        // the row height, defaulting to 23.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(GroupLayout.TRAILING).add(GroupLayout.LEADING, jSeparator1, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE).add(GroupLayout.LEADING, layout.createParallelGroup(GroupLayout.BASELINE).add(lbl).add(btnHide).add(jLabel1).add(txtAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(btnGo).add(refresh_memory_button))).addContainerGap()));
    }

    private void refresh_memory_buttonActionPerformed(ActionEvent evt) {
        refreshMemoryAction();
    }

    /**
     * The architecture's refresh flag is true only while the view redraws, so code that checks it
     * sees it set just for this refresh. Memory is put into DO_DIFF operation mode before the view
     * reads it.
     */
    public void refreshMemoryAction() {
        Globals.gArch.setRefreshMemorySelected(true);
        Globals.gArch.getDebugger().getMemory().setOperationMode(true, Memory.DiffMode.DO_DIFF);
        memoryDisplay.updateMemoryDisplay();
        Globals.gArch.setRefreshMemorySelected(false);
    }

    private void btnGoActionPerformed(ActionEvent evt) {

        // Extract address from text box: it must be a valid hex value within valid address space.

        String text = txtAddress.getText();
        BigInteger addr = null;
        try {
            addr = Globals.gArch.convertStringToMemoryAddressValue(text, NumberFormat.UNSIGNED_HEXADECIMAL);
            // Both bounds are inclusive. For example, with a maximum of FFFF, the entry FFFF is
            // accepted and 10000 is rejected.
            if (addr.signum() < 0 || addr.compareTo(Globals.gArch.getMaxMemoryAddress()) > 0) {
                JOptionPane.showMessageDialog(this,
                        "The address '" + text + "' is outside the valid address space range.",
                        Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Goto memory address",
                        JOptionPane.ERROR_MESSAGE);
                // Reselecting the text lets the user type a corrected address over the rejected
                // one.
                focusAndSelectAddress();
                return;
            }
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this,
                    "The entry '" + text + "' is not a valid hexadecimal address string.",
                    Globals.gArch.getUserInterface().getString(UserInterface.STR_PROGRAM_BASE_NAME) + " - Goto memory address",
                    JOptionPane.ERROR_MESSAGE);
            focusAndSelectAddress();
            return;
        }

        // Reached only when parsing succeeded and the address lies within range.
        memoryDisplay.displayAddress(addr);

    }

    private void btnHideActionPerformed(ActionEvent evt) {
        // Only visibility changes, so the typed address stays in the field when activate shows the
        // panel again.
        setVisible(false);
    }

    // Variables declaration
    JButton btnGo;
    JButton btnHide;
    JLabel jLabel1;
    JSeparator jSeparator1;
    JLabel lbl;
    JButton refresh_memory_button;
    JTextField txtAddress;
// End of variables declaration
}

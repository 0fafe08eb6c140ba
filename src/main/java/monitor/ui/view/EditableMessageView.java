/*
 * Abstract Swing panel showing a read-only, monospaced message log in a scroll pane, with a
 * one-line input field below it and a popup menu for copying the selection, copying everything or
 * clearing. addMessage can be called from any thread: it queues the insert on the event thread and
 * keeps the view pinned to the bottom only if it was already there. Arrow and page keys on the log
 * scroll the viewport through scrollViewport, which clamps to the view's bounds. Pressing Enter in
 * the input field calls userInputAction, which each subclass supplies.
 */
package monitor.ui.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import monitor.Logger;
import monitor.architecture.nios2.Nios2;
import monitor.ui.components.TextPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public abstract class EditableMessageView extends JPanel implements KeyListener
{
	/**
	 * Set through setArch and null until then; subclasses pass it on to their command threads.
	 */
	protected Nios2 arch;
	/**
	 * Cached in the constructor and used before each insert to tell whether the log is scrolled to
	 * its end.
	 */
	private JScrollBar vertScrollBar;
    /**
     * The log pane's document; messages are appended to it directly instead of replacing the text.
     */
    private Document docMessages;
    JTextField jTextField1;
    JMenuItem mnuClear;
    JMenuItem mnuCopy;
    JMenuItem mnuCopyAll;
    JSeparator mnuSep;
    JPopupMenu popupMenu;
    JScrollPane scrollPane;
    TextPane txtMessages;
    /**
     * Input line whose action event (Enter) is routed to userInputAction; subclasses read and
     * clear its text.
     */
    JTextField userInputText;
	
	
	/** Creates new form EditableMessageView */
    public EditableMessageView() {
        // Must come first, because the fields read below are created there.
        initComponents();
        vertScrollBar = scrollPane.getVerticalScrollBar();
        docMessages = txtMessages.getDocument();
        txtMessages.addKeyListener(this);
        // Gives the viewport the log's background so the area below short text looks the same.
        scrollPane.getViewport().setBackground(txtMessages.getBackground());
    }
    
	/**
     * Handle key pressed event.
     */
	public void keyPressed(KeyEvent e)
	{	
		Object src = e.getSource();
		
		// Arrow and page keys scroll the view instead of moving the caret. Consuming the event
		// stops the text pane from handling it as well.
		if (src==txtMessages)
		{
    		// Page keys move by the pane's vertical block increment and arrows by its unit
    		// increment, both measured against the viewport bounds; up and left use the negated
    		// amount.
    		switch (e.getKeyCode())
			{
    			case KeyEvent.VK_PAGE_UP:
					scrollViewport(0,-txtMessages.getScrollableBlockIncrement(scrollPane.getViewport().getBounds(),SwingConstants.VERTICAL,0));
					e.consume();
					break;
    			
    			case KeyEvent.VK_PAGE_DOWN:
    				scrollViewport(0,txtMessages.getScrollableBlockIncrement(scrollPane.getViewport().getBounds(),SwingConstants.VERTICAL,0));
					e.consume();
					break;
				
				case KeyEvent.VK_LEFT:
					scrollViewport(-txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(),SwingConstants.HORIZONTAL,0),0);
					e.consume();
					break;
					
				case KeyEvent.VK_UP:
					scrollViewport(0,-txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(),SwingConstants.VERTICAL,0));
					e.consume();
					break;
				
				case KeyEvent.VK_RIGHT:
					scrollViewport(txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(),SwingConstants.HORIZONTAL,0),0);
					e.consume();
					break;
					
				case KeyEvent.VK_DOWN:
					scrollViewport(0,txtMessages.getScrollableUnitIncrement(scrollPane.getViewport().getBounds(),SwingConstants.VERTICAL,0));
					e.consume();
					break;
    		}
    	}
	}
	
	 /**
     * Begin asynchronously scrolling to the bottom.
     */
    public void scrollToBottom()
    {
    	// Deferred to the event thread so the scroll uses the view height after pending layout;
    	// the distance is the whole overflow, which scrollViewport clamps. For example, a 900 px
    	// view in a 300 px viewport scrolled from y 100 asks for +600, giving 700, clamped to 600.
    	SwingUtilities.invokeLater(new Runnable()
    	{
    		public void run()
    		{
    			JViewport viewport = scrollPane.getViewport();
    			scrollViewport(0,viewport.getView().getHeight()-viewport.getHeight());
    		}
    	});
    }

    /**
     * Scroll the text area's viewport by the specified amount.
     *
     * @param horzScroll Amount to scroll horizontally.
     * @param vertScroll Amount to scroll vertically.
     */
    private void scrollViewport(int horzScroll, int vertScroll)
    {
    	JViewport viewport = scrollPane.getViewport();
    	Point viewPos = viewport.getViewPosition();
    	// Zero when the view fits inside the viewport, so a short view never scrolls.
    	int maxHorzValue = Math.max(0,viewport.getView().getWidth()-viewport.getWidth());
    	int maxVertValue = Math.max(0,viewport.getView().getHeight()-viewport.getHeight());

    	// Example: an 800 px tall view in a 300 px viewport gives maxVertValue 500; from y 450 a
    	// step of +120 gives 570, clamped to 500, and a step of -600 gives -150, clamped to 0.
    	viewPos.x = Math.max(0,Math.min(maxHorzValue,viewPos.x+horzScroll));
    	viewPos.y = Math.max(0,Math.min(maxVertValue,viewPos.y+vertScroll));
    	viewport.setViewPosition(viewPos);
    }
	
    /**
     * Handle the key released event.
     */
    public void keyReleased(KeyEvent e) {}	
    
    /**
     * Handle the key typed event.
     */
	public void keyTyped(KeyEvent e) {}
	
	/**
     * Add a message to the message view.
     *
     * @param msg Message string.
     */
	public void addMessage(String msg)
	{
    // Uses the panel's foreground as the text color.
    addMessage(msg, getForeground());
	}
	
	/**
     * Add a message to the message view with specified color.
     *
     * @param msg Message string.
     * @param cl Text color.
     */
    public void addMessage(String msg, final Color cl)
    {
	// The insert is queued on the event thread, so the document is changed only there and messages
	// appear in the order of the calls.
	SwingUtilities.invokeLater(
	    new Runnable()
	    {
		public void run()
		{
		    // Checked before inserting, so only a reader already at the end is carried to the new
		    // end; one who has scrolled up keeps their place.
		    boolean vertAtMax = vertScrollBar.getValue()+vertScrollBar.getVisibleAmount() == vertScrollBar.getMaximum();
		    
		    try
			{
			    SimpleAttributeSet attrs = new SimpleAttributeSet();
			    StyleConstants.setForeground(attrs,cl);
			    
			    // Appends at the current length and adds a newline, so each message forms its own
			    // line in the given color.
			    docMessages.insertString(docMessages.getLength(),msg+"\n",attrs);
			}
		    catch (BadLocationException e)
			{
			    // A failed insert is only logged; the auto-scroll below still runs.
			    Logger.error("ERROR: BadLocationException in MessageView. (" + e + ")");
			}
		    
		    if (vertAtMax)
			{
			    // Force a fresh layout so the scroll bar knows the new length,
			    // then scroll to the bottom.
			    
			    txtMessages.invalidate();
			    txtMessages.validate();
			    txtMessages.doLayout();
			    
			    vertScrollBar.invalidate();
			    vertScrollBar.validate();
			    vertScrollBar.doLayout();
			    
			    invalidate();
			    validate();
			    doLayout();
			    
			    // scrollToBottom queues again, so the final scroll happens after this layout pass.
			    scrollToBottom();
			}
		}
	    });
    }
    
    

    /**
     * Utility class - handles scrolling to the bottom.
     */
    private class ScrollToBottom implements Runnable
    {
    	private JScrollBar vertScrollBar;


    	public ScrollToBottom(JScrollBar vertScrollBar)
    	{
    		this.vertScrollBar = vertScrollBar;
    	}


    	public void run()
    	{
    		scrollViewport(0,Integer.MAX_VALUE);
    	}
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        popupMenu = new JPopupMenu();
        mnuCopy = new JMenuItem();
        mnuCopyAll = new JMenuItem();
        mnuSep = new JSeparator();
        mnuClear = new JMenuItem();
        jTextField1 = new JTextField();
        scrollPane = new JScrollPane();
        txtMessages = new TextPane();
        userInputText = new JTextField();
        mnuCopy.setMnemonic('C');
        mnuCopy.setText("Copy selection");
        mnuCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuCopyActionPerformed(evt);
            }
        });

        popupMenu.add(mnuCopy);

        mnuCopyAll.setMnemonic('a');
        mnuCopyAll.setText("Copy all");
        mnuCopyAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuCopyAllActionPerformed(evt);
            }
        });

        popupMenu.add(mnuCopyAll);

        popupMenu.add(mnuSep);

        mnuClear.setMnemonic('l');
        mnuClear.setText("Clear");
        mnuClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuClearActionPerformed(evt);
            }
        });

        popupMenu.add(mnuClear);

        jTextField1.setText("jTextField1");
        setBackground(new Color(255, 255, 255));
        // The same popup is set on both the scroll pane and the log, so it also opens over the
        // empty area below the text.
        scrollPane.setComponentPopupMenu(popupMenu);
        txtMessages.setComponentPopupMenu(popupMenu);
        txtMessages.setEditable(false);
        txtMessages.setFont(new Font("Monospaced", Font.PLAIN, 12));
        scrollPane.setViewportView(txtMessages);

        userInputText.setFont(new Font("Tahoma", Font.PLAIN, 12));
        userInputText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                userInputTextActionPerformed(evt);
            }
        });

        // The log stretches in both directions and takes all spare height; the input field sits
        // below it at its fixed preferred height of 19 px, separated by the related gap.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(userInputText,GroupLayout.DEFAULT_SIZE, 509, Short.MAX_VALUE)
                .addContainerGap())
            .add(GroupLayout.TRAILING, scrollPane,GroupLayout.DEFAULT_SIZE, 519, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING,  layout.createSequentialGroup()
                .add(scrollPane,GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(userInputText,GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE))
        );
    }//GEN-END:initComponents
    
    private void userInputTextActionPerformed(ActionEvent evt) {
	userInputAction();
    }    
    
    /**
     * Called on the event thread when Enter is pressed in the input field; implementations read
     * userInputText themselves.
     */
    public abstract void userInputAction();

    private void mnuCopyActionPerformed(ActionEvent evt){//GEN-FIRST:event_mnuCopyActionPerformed
	txtMessages.copy();
    }//GEN-LAST:event_mnuCopyActionPerformed

    private void mnuClearActionPerformed(ActionEvent evt){//GEN-FIRST:event_mnuClearActionPerformed
	// Clears the whole log, not only the selection.
	txtMessages.setText("");
    }//GEN-LAST:event_mnuClearActionPerformed

    private void mnuCopyAllActionPerformed(ActionEvent evt){//GEN-FIRST:event_mnuCopyAllActionPerformed
	// The selection is saved and restored around selectAll, so copying everything leaves the
	// user's selection as it was.
	int selStart = txtMessages.getSelectionStart();
	int selEnd = txtMessages.getSelectionEnd();
	txtMessages.selectAll();
	txtMessages.copy();
	txtMessages.select(selStart,selEnd);
    }//GEN-LAST:event_mnuCopyAllActionPerformed
    
    public void setArch( Nios2 arch ){
	this.arch = arch;
    }

    public void makeUserInputTextInvisible(){
	this.userInputText.setVisible(false);
    }


}

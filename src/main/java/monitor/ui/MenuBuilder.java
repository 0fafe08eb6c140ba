package monitor.ui;

import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A builder that simplifies building menus for JMenuBar, JMenu, and JPopupMenu objects.
 */
public class MenuBuilder {
	/**
	 * Wrapper for three different types of menu objects.
	 */
	private static interface TopLevelMenu {
		/**
		 * Add a menu item using -1 as the position to append the item.
		 */
		void addMenuItem(JMenuItem menuItem, int itemIndex);

		/**
		 * Adds a separator.
		 */
		void addSeparator(int itemIndex);

		/**
		 * Get the number of menu items.
		 */
		int getItemCount();

		/**
		 * Get the menu item at the specified index.
		 */
		JMenuItem getItemAt(int itemIndex);

		/**
		 * Get the top level menu component.
		 * For JMenuBar and JPopupMenu these are the actual objects,
		 * and for JMenu this is the popup.
		 */
		JComponent getTopLevelComponent();
	}

	/**
	 * Top-level adapters: index -1 appends by resolving to the current item count.
	 */
	private static class TopLevelMenuBar implements TopLevelMenu {
		private JMenuBar menuBar;

		public TopLevelMenuBar(JMenuBar menuBar) {
			this.menuBar = menuBar;
		}

		public void addMenuItem(JMenuItem menuItem, int itemIndex) {
			menuBar.add(menuItem, (itemIndex == -1) ? this.getItemCount() : itemIndex);
		}

		public void addSeparator(int itemIndex) {
			menuBar.add(new JPopupMenu.Separator(), (itemIndex == -1) ? this.getItemCount() : itemIndex);
		}

		public int getItemCount() {
			return menuBar.getMenuCount();
		}

		public JMenuItem getItemAt(int itemIndex) {
			// JMenuBar returns null for an entry that is not a JMenu.
			return menuBar.getMenu(itemIndex);
		}

		public JComponent getTopLevelComponent() {
			return menuBar;
		}
	}

	private static class TopLevelPopupMenu implements TopLevelMenu {
		private JPopupMenu popupMenu;

		public TopLevelPopupMenu(JPopupMenu popupMenu) {
			this.popupMenu = popupMenu;
		}

		public void addMenuItem(JMenuItem menuItem, int itemIndex) {
			popupMenu.add(menuItem, (itemIndex == -1) ? this.getItemCount() : itemIndex);
		}

		public void addSeparator(int itemIndex) {
			popupMenu.add(new JPopupMenu.Separator(), (itemIndex == -1) ? this.getItemCount() : itemIndex);
		}

		public int getItemCount() {
			// The count includes separators, so indexes passed in count them too.
			return popupMenu.getComponentCount();
		}

		public JMenuItem getItemAt(int itemIndex) {
			// Throws ClassCastException if the component at itemIndex is a separator.
			return (JMenuItem)popupMenu.getComponent(itemIndex);
		}

		public JComponent getTopLevelComponent() {
			return popupMenu;
		}
	}

	/**
	 * One entry per open submenu, holding the mnemonics already given to its direct children.
	 */
	private static class MenuInfo {
		public final JMenu menu;
		public final Set<Integer> usedMnemonics;

		public MenuInfo(JMenu menu) {
			this.menu = menu;
			this.usedMnemonics = new HashSet<Integer>();
		}
	}

	private TopLevelMenu topLevel;
	/**
	 * Empty stack means items go into topLevel; otherwise into the menu on top.
	 */
	private Stack<MenuInfo> menuInfoStack;
	private Set<Integer> topUsedMnemonics;

	/**
	 * "Nests" the specified menu bar to be built.
	 */
	public MenuBuilder(JMenuBar menuBar) {
		this(new TopLevelMenuBar(menuBar));
	}

	/**
	 * "Nests" the specified menu to be built.
	 */
	public MenuBuilder(JMenu menu) {
		this(menu.getPopupMenu());
	}

	/**
	 * "Nests" the specified popup menu to be built.
	 */
	public MenuBuilder(JPopupMenu popupMenu) {
		this(new TopLevelPopupMenu(popupMenu));
	}

	/**
	 * Nests the top level menu to be built.
	 */
	private MenuBuilder(TopLevelMenu topLevel) {
		this.topLevel = topLevel;
		menuInfoStack = new Stack<MenuInfo>();
		topUsedMnemonics = new HashSet<Integer>();
	}

	/**
	 * Get the top level component in the menu structure.
	 */
	public JComponent getTopLevelComponent() {
		return topLevel.getTopLevelComponent();
	}

	/**
	 * Begin a menu using a default mnemonic of the first char.
	 */
	public JMenu beginMenu(String menuName) {
		// An empty name gets VK_UNDEFINED, so no mnemonic is shown.
		return beginMenu(menuName, menuName.length() > 0 ? charToKeyCode(menuName.charAt(0)) : KeyEvent.VK_UNDEFINED);
	}
	
	public JMenu beginMenuAtIndex(String menuName, int index) {
		return beginMenuAtIndex(menuName, menuName.length() > 0 ? charToKeyCode(menuName.charAt(0)) : KeyEvent.VK_UNDEFINED, index);
	}
	
	/**
	 * Begin a menu.
	 */
	public JMenu beginMenu(String menuName, int mnemonic) {
		JMenu menu = new JMenu(menuName);
		Set<Integer> usedMnemonics;
		if (menuInfoStack.empty()) {
			topLevel.addMenuItem(menu, -1);
			usedMnemonics = topUsedMnemonics;
		} else {
			MenuInfo menuInfo = menuInfoStack.peek();
			menuInfo.menu.add(menu);
			usedMnemonics = menuInfo.usedMnemonics;
		}

		// Set first so getDisplayedMnemonicIndex tells whether the key's letter occurs in the
		// name; -1 leaves the menu without a mnemonic.
		menu.setMnemonic(mnemonic);
		if (menu.getDisplayedMnemonicIndex() != -1) {
			// Collisions are checked against the mnemonics of the menu's siblings, and letters are
			// tried in name order until one is free; if none is, the underline is cleared instead.
			int index = 0;
			while (usedMnemonics.contains(mnemonic) && index < menuName.length()) {
				mnemonic = charToKeyCode(menuName.charAt(index++));
			}
			if (!usedMnemonics.contains(mnemonic)) {
				menu.setMnemonic(mnemonic);
				usedMnemonics.add(mnemonic);
			} else {
				menu.setDisplayedMnemonicIndex(-1);
			}
		}
		
		// The new menu becomes current until the matching endMenu.
		menuInfoStack.push(new MenuInfo(menu));
		return menu;
	}

	/**
	 * Same as beginMenu but placed at itemIndex; -1 appends at either level.
	 */
	public JMenu beginMenuAtIndex(String menuName, int mnemonic, int itemIndex) {
		JMenu menu = new JMenu(menuName);
		Set<Integer> usedMnemonics;
		if (menuInfoStack.empty()) {
			topLevel.addMenuItem(menu, itemIndex);
			usedMnemonics = topUsedMnemonics;
		} else {
			MenuInfo menuInfo = menuInfoStack.peek();
			menuInfo.menu.add(menu, itemIndex);
			usedMnemonics = menuInfo.usedMnemonics;
		}

		menu.setMnemonic(mnemonic);
		if (menu.getDisplayedMnemonicIndex() != -1) {
			int index = 0;
			while (usedMnemonics.contains(mnemonic) && index < menuName.length()) {
				mnemonic = charToKeyCode(menuName.charAt(index++));
			}
			if (!usedMnemonics.contains(mnemonic)) {
				menu.setMnemonic(mnemonic);
				usedMnemonics.add(mnemonic);
			} else {
				menu.setDisplayedMnemonicIndex(-1);
			}
		}
		
		menuInfoStack.push(new MenuInfo(menu));
		return menu;
	}
	
	/**
	 * End a menu.
	 * @exception IllegalStateException If there is no open menu.
	 */
	public void endMenu() {
		// Each beginMenu or reopenMenu needs exactly one endMenu.
		if (!menuInfoStack.empty())
			menuInfoStack.pop();
		else
			throw new IllegalStateException("No corresponding beginMenu to endMenu.");
	}

	/**
	 * Used when "re-opening" a menu already created somewhere else if the menu is the last menu in the top level.
	 * @see #reopenMenu(int)
	 */
	public void reopenMenu() {
		// The last top-level entry must be a JMenu. Its mnemonic set starts empty, so mnemonics of
		// items it already holds are not avoided.
		menuInfoStack.push(new MenuInfo((JMenu)topLevel.getItemAt(topLevel.getItemCount() - 1)));
	}

	/**
	 * Used when "re-opening" a menu already created somewhere else.
	 */
	public void reopenMenu(int index) {
		menuInfoStack.push(new MenuInfo((JMenu)topLevel.getItemAt(index)));
	}

	/**
	 * Adds a separator to the end of the current menu.
	 */
	public void addSeparator() {
		addSeparator(-1);
	}

	/**
	 * Adds a separator to the current menu.
	 */
	public void addSeparator(int itemIndex) {
		if (!menuInfoStack.empty()) {
			MenuInfo menuInfo = menuInfoStack.peek();
			menuInfo.menu.add(new JPopupMenu.Separator(), (itemIndex == -1) ? menuInfo.menu.getItemCount() : itemIndex);
		} else {
			topLevel.addSeparator(itemIndex);
		}
	}

	/**
	 * Add a menu item using -1 as the position to append the item.
	 */
	public void addMenuItem(Action action) {
		addMenuItem(action, -1);
	}

	/**
	 * Add a menu item.
	 */
	public void addMenuItem(Action action, int itemIndex) {
		JMenuItem menuItem = new JMenuItem(action);
		// The first letter is only a starting guess; the overload below resolves collisions.
		if (menuItem.getDisplayedMnemonicIndex() == -1) {
			String menuItemText = menuItem.getText();
			if (menuItemText != null && menuItemText.length() > 0)
				menuItem.setMnemonic(charToKeyCode(menuItemText.charAt(0)));
		}
		
		addMenuItem(menuItem, itemIndex);
	}
	
	public void addMenuItem(JMenuItem menuItem) {
		addMenuItem(menuItem, -1);
	}

	/**
	 * Add an existing JMenuItem object.
	 * @see JMenu(Action)
	 * @see JMenuItem(Action)
	 */
	public void addMenuItem(JMenuItem menuItem, int itemIndex) {
		Set<Integer> usedMnemonics;
		if (menuInfoStack.empty()) {
			topLevel.addMenuItem(menuItem, itemIndex);
			usedMnemonics = topUsedMnemonics;
		} else {
			MenuInfo menuInfo = menuInfoStack.peek();
			menuInfo.menu.add(menuItem, (itemIndex == -1) ? menuInfo.menu.getItemCount() : itemIndex);
			usedMnemonics = menuInfo.usedMnemonics;
		}

		String menuItemText = menuItem.getText();
		int mnemonic;
		// Uses the first letter unless the item already shows a mnemonic, then keeps that one.
		if (menuItem.getDisplayedMnemonicIndex() == -1) {
			if (menuItemText != null && menuItemText.length() > 0)
				mnemonic = charToKeyCode(menuItemText.charAt(0));
			else
				mnemonic = menuItem.getMnemonic();
		} else {
			mnemonic = menuItem.getMnemonic();
		}
		int index = 0;
		// On a collision, letters are scanned from the start; e.g. "Open" after "Options" took O
		// gets P.
		if (usedMnemonics.contains(mnemonic)) {
			while (index < menuItemText.length()) {
				mnemonic = charToKeyCode(menuItemText.charAt(index));
				if (!usedMnemonics.contains(mnemonic)) {
					break;
				}
				index++;
			}
		}
		// Null text or no free letter leaves the item without an underline.
		if (menuItemText != null && index < menuItemText.length()) {
			Action action = menuItem.getAction();
			// Set on the action so the item, and anything else sharing the action, picks it up.
			if (action != null)
				action.putValue(Action.MNEMONIC_KEY, mnemonic);
			else
				menuItem.setMnemonic(mnemonic);
			usedMnemonics.add(mnemonic);
		} else {
			menuItem.setDisplayedMnemonicIndex(-1);
		}
	}

	/**
	 * Only ASCII a-z are upper-cased, since VK_A..VK_Z equal 'A'..'Z'; other characters pass
	 * through unchanged.
	 */
	public static int charToKeyCode(char ch) {
		if (ch >= 'a' && ch <= 'z')
			ch = (char)((ch - 'a') + 'A');
		return ch;
	}
}

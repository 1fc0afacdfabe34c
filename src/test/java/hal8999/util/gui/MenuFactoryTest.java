/*
 * Checks the menu helpers against Swing items built in memory. It covers a radio group whose items
 * carry a prefix and a signed code, check boxes placed by bit number that are ticked while their
 * bit is clear, and file filters matched on extension whatever the letter case.
 */
package hal8999.util.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import font.truetype.Settings;

import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;

class MenuFactoryTest {

	@Test
	void radioItemsSendTheirCodeAndSelectByCommand() {
		JMenu menu = new JMenu();
		// Five labels with codes starting at -3 give the codes -3 to 1, and the current code 0
		// falls on item 0 - (-3) = 3.
		Settings doubler = new Settings(new String[] { "x1/8", "x1/4", "x1/2", "x1", "x2" }, -3, 0);
		ButtonGroup group = MenuFactory.addRadioGroup(e -> { }, menu, doubler, "Doubler=");
		assertEquals(5, menu.getItemCount());
		assertEquals("Doubler=-3", menu.getItem(0).getActionCommand());
		assertTrue(menu.getItem(3).isSelected());

		// The selected code comes back from the action command, so "Doubler=-2" selects item -2 -
		// (-3) = 1 and returns -2.
		assertEquals(-2, MenuFactory.select(group, "Doubler=-2"));
		assertTrue(menu.getItem(1).isSelected());
		// a number no item has keeps the selection
		assertEquals(-2, MenuFactory.select(group, "Doubler=7"));
		// Code 1 maps back to item 1 - (-3) = 4.
		MenuFactory.setSelection(group, 1);
		assertTrue(menu.getItem(4).isSelected());
	}

	@Test
	void checkItemsStandAtTheirBitAndAreOnWhileItIsClear() {
		JMenu menu = new JMenu();
		// The value has every bit of the low 20 set except bit 18, so of the items at bits 1, 0
		// and 18 only the one at 18 starts ticked; no entry names bit 2, so that slot of the
		// returned array stays empty.
		Settings mode = new Settings(new String[] { "N-BASIC", "SW7", null, "WAIT" }, new int[] { 1, 0, -1, 18 }, 0xfffff & ~(1 << 18));
		JCheckBoxMenuItem[] items = MenuFactory.addCheckBoxes(e -> { }, menu, mode, "MODE:");
		assertEquals("MODE:1", items[1].getActionCommand());
		assertFalse(items[1].isSelected());
		assertTrue(items[18].isSelected());
		assertNull(items[2]);
		JMenuItem first = menu.getItem(0);
		assertEquals("N-BASIC", first.getText());
	}

	@Test
	void filtersTakeTheirExtensionsInAnyCase() {
		FileFilter any = MenuFactory.extensionsFilter(null, null);
		assertTrue(any.accept(new File("game.txt")));
		// The same filter object is changed in place, so after this call it no longer accepts
		// everything.
		MenuFactory.setFilter(any, "tapes", new String[] { ".cmt", ".t88" });
		assertTrue(any.accept(new File("GAME.T88")));
		assertFalse(any.accept(new File("game.txt")));
		assertTrue(MenuFactory.extensionFilter("n80", ".n80").accept(new File("a.n80")));
	}
}

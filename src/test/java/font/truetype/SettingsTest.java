package font.truetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SettingsTest {

	@Test
	void listsTakeOnlyTheNumbersOfTheirItems() {
		// the Doubler list: labels x1/8 .. x32 for -3 .. 5; a number no label has is named
		Settings doubler = new Settings(new String[] { "x1/8", "x1/4", "x1/2", "x1", "x2", "x4", "x8", "x16", "x32" }, -3, 0);
		assertFalse(doubler.parseValue("Doubler=-3"));
		assertTrue(doubler.parseValue("Doubler=6"));
		assertFalse(doubler.parseValue("Doubler=x"));
		assertEquals(0, doubler.value);

		// the tape speed list: the numbers are the values
		Settings speed = new Settings(new int[] { 1, 2, 4, 6, 8 }, "x", "", 1);
		assertEquals("x4", speed.items[2]);
		assertFalse(speed.parseValue("CMT:1.speed=6"));
		assertTrue(speed.parseValue("CMT:1.speed=3"));
		assertEquals(6, speed.setValue(6));
		assertEquals(6, speed.setValue(3));
		assertEquals(8, speed.setValue(8));

		// a null label is no item
		Settings keyboards = new Settings(new String[] { null, "PC-8001mkII", "PC-8001mkIISR", null }, 1);
		assertEquals(2, keyboards.length);
		assertEquals(1, keyboards.setValue(0));

		// a board the machine lacks is dropped from the list
		keyboards.disable(2);
		assertEquals(null, keyboards.items[2]);
		assertEquals(1, keyboards.length);
		assertEquals(1, keyboards.setValue(2));
	}

	@Test
	void flagListsNameTheBitsOfTheirItems() {
		Settings trace = new Settings(new String[] { "GUI", "DEBUGGER", null, "VIDEO", null, "DISK" }, null, 255);
		assertFalse(trace.parseFlags("Trace:3"));
		assertTrue(trace.parseFlags("Trace:2"));
		assertTrue(trace.parseFlags("Trace:9"));
		assertEquals(0xff, trace.value);

		// bit numbers given per item; -1 is an item with no bit
		Settings mode = new Settings(new String[] { "N-BASIC", "SW7", "WAIT" }, new int[] { 1, 0, -1 }, 0xfffff);
		assertFalse(mode.parseFlags("MODE:1"));
		assertTrue(mode.parseFlags("MODE:2"));
		assertTrue(mode.parseFlags("MODE:-1"));
	}
}

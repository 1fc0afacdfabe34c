package emu.j80;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import app.setup.MachineFixture;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window's jobs on the stand-in firmware of stubs/: the window of a config is opened as main
 * opens it, and its emulation thread runs the boot ROM, which writes its title, reversed, on row 0
 * (" j80 ...": the cell of 'j' is the second). The screen is 640x400, a glyph line two pixel rows.
 */
class EmulatorWindowJobsTest {

	@TempDir
	Path dir;

	EmulatorWindow window;

	final PrintStream out = System.out;
	final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeEach
	void display() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		System.setOut(new PrintStream(log, true));
	}

	/** Closes the window as its close does, less the end of the program: the core stops. */
	@AfterEach
	void close() throws Exception {
		System.setOut(out);
		out.print(log);
		if (window != null) SwingUtilities.invokeAndWait(() -> { window.quit(); window.dispose(); });
	}

	/** Opens the window of a config in dir holding the lines, as main does, and waits for the title. */
	BufferedImage open(String... lines) throws Exception {
		Files.writeString(dir.resolve("j80.cfg"), String.join("\n", lines));
		window = new EmulatorWindow(new MachineConfig(dir.resolve("j80.cfg").toFile(), "/res/relay"), true);
		window.setVisible(true);
		window.repack();
		Component panel = window.getContentPane().getComponent(0);
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		// once the ROM's screen shows, the title's first cell, a reversed space, and the row under
		// it are one white, one black (before, the panel shows its grey)
		for (int i = 0; i < 100 && (image.getRGB(0, 0) ^ image.getRGB(0, 24)) != 0xFFFFFF; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> panel.paint(image.getGraphics()));
		}
		return image;
	}

	static String stub(String name) {
		return Paths.get("stubs", name).toAbsolutePath().toString();
	}

	static boolean lit(BufferedImage image, int x, int y) {
		return (image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF;
	}

	/** The cell of 'j' on row 0 shows the glyph's 8 lines, reversed, each on two pixel rows. */
	static void assertShowsJ(BufferedImage image, byte[] font) {
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 8; x++)
				assertEquals((font['j' * 8 + y / 2] & (0x80 >> x)) == 0, lit(image, 8 + x, y), "pixel " + x + "," + y);
	}

	@Test
	void bootRomTitleShowsInTheFontsGlyphs() throws Exception {
		BufferedImage image = open("R_80\t" + stub("boot.rom"), "FONT\t" + stub("font.rom"));
		assertShowsJ(image, Files.readAllBytes(Paths.get(stub("font.rom"))));
		// row 1, under the title, is blank
		for (int x = 0; x < image.getWidth(); x++)
			assertEquals(0xFF000000, image.getRGB(x, 24));
	}

	@Test
	void screenShotWritesThePngOfTheScreen() throws Exception {
		open("R_80\t" + stub("boot.rom"), "FONT\t" + stub("font.rom"));
		SwingUtilities.invokeAndWait(() -> window.actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, "ScreenShot")));
		File png = dir.resolve("0001.png").toFile();
		for (int i = 0; i < 100 && !png.isFile(); i++) Thread.sleep(100);
		// the emulation thread writes it: parked, it has done
		window.setPaused(true);
		BufferedImage image = ImageIO.read(png);
		assertNotNull(image);
		assertEquals(640, image.getWidth());
		assertEquals(400, image.getHeight());
		assertShowsJ(image, Files.readAllBytes(Paths.get(stub("font.rom"))));
	}

	@Test
	void missingFontIsReportedAndItsGlyphsLeftUnset() throws Exception {
		BufferedImage image = open("R_80\t" + stub("boot.rom"), "FONT\tnone.rom");
		assertTrue(log.toString().contains(dir.resolve("none.rom") + " (missing)"), log.toString());
		// the ROM runs, the glyphs left unset read FFh: the title's cells are all dark, reversed,
		// and the spaces under it all lit
		byte[] font = new byte[0x800];
		Arrays.fill(font, (byte) 0xFF);
		assertShowsJ(image, font);
		for (int x = 0; x < image.getWidth(); x++)
			assertTrue(lit(image, x, 24));
	}

	@Test
	void keyMapOfTheConfigIsInForceAtStart() throws Exception {
		Files.writeString(dir.resolve("remap.key"), "65\t22\t// A types B\n");
		open("R_80\t" + stub("boot.rom"), "FONT\t" + stub("font.rom"), "-KEY\tremap.key");
		String path = dir.resolve("remap.key").toString();
		assertTrue(log.toString().lines().anyMatch(line -> line.startsWith("KEY") && line.endsWith(path)), log.toString());
		SwingUtilities.invokeAndWait(() -> window.keyPressed(
				new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a', KeyEvent.KEY_LOCATION_STANDARD)));
		// the ROM echoes the key on row 2 (pixel rows 32-47), column 0, plain: B's glyph lines
		byte[] font = Files.readAllBytes(Paths.get(stub("font.rom")));
		Component panel = window.getContentPane().getComponent(0);
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		boolean showsB = false;
		for (int i = 0; i < 50 && !showsB; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> panel.paint(image.getGraphics()));
			showsB = true;
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < 8; x++)
					showsB &= (font['B' * 8 + y / 2] & (0x80 >> x)) != 0 == lit(image, x, 32 + y);
		}
		assertTrue(showsB);
	}

	@Test
	void keyBoundInTheCommandFileDoesItsWork() throws Exception {
		// F2 toggles the SHIFT lock; lock 9 is none of the keyboard's, so F3 is not bound
		Files.writeString(dir.resolve("j80.cmd"), "LOCK:0\t113\t0\nLOCK:9\t114\t0\n");
		open("R_80\t" + stub("boot.rom"), "FONT\t" + stub("font.rom"));
		JComponent panel = (JComponent) window.getContentPane().getComponent(0);
		JMenu keyboard = window.getJMenuBar().getMenu(2);
		JCheckBoxMenuItem shift = (JCheckBoxMenuItem) Arrays.stream(keyboard.getMenuComponents())
				.filter(c -> c instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) c).getText().equals("Lock : SHIFT")).findFirst().get();
		assertFalse(shift.isSelected());
		// the key pressed, as the focus manager hands it to the panel
		SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(panel,
				new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
		assertTrue(shift.isSelected());
		assertNull(panel.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0)));
	}

	@Test
	void colourPcgShowsItsCharacterAtStart() throws Exception {
		// model 0 with the colour PCG: the ROM clears the text VRAM, puts a reversed space on row 0
		// and PCG character 80h on row 2, defines 80h through ports 0-2 (the 8255's port C bits 6-7
		// pick the planes a write takes: lines 0-3 plane 0 alone, blue; lines 4-7 all three, the
		// foreground), then sets up the CRTC and the DMA controller as boot.asm does
		File rom = MachineFixture.assemble(dir.toFile(), "pcg.rom", "\tDI",
				"\tLD\tHL,0F300H", "\tLD\tDE,0F301H", "\tLD\tBC,2999", "\tLD\t(HL),0", "\tLDIR",
				"\tLD\tA,04H", "\tLD\t(0F351H),A", "\tLD\tA,1", "\tLD\t(0F352H),A", "\tLD\tA,80H", "\tLD\t(0F3F0H),A",
				"\tOUT\t(93H),A",	// the 8255: all ports out
				"\tLD\tHL,PCG", "\tLD\tB,12",
				"NEXT:\tLD\tA,(HL)", "\tOUT\t(92H),A", "\tINC\tHL", "\tLD\tA,(HL)", "\tOUT\t(01H),A", "\tINC\tHL",
				"\tLD\tA,(HL)", "\tOUT\t(00H),A", "\tINC\tHL", "\tLD\tA,10H", "\tOUT\t(02H),A", "\tXOR\tA", "\tOUT\t(02H),A",
				"\tDJNZ\tNEXT",
				"\tXOR\tA", "\tOUT\t(51H),A", "\tLD\tHL,CRTC", "\tLD\tBC,0550H", "\tOTIR",
				"\tXOR\tA", "\tOUT\t(68H),A", "\tLD\tBC,0264H", "\tOTIR", "\tLD\tBC,0265H", "\tOTIR",
				"\tLD\tA,0A4H", "\tOUT\t(68H),A", "\tLD\tA,20H", "\tOUT\t(51H),A",
				"HOLD:\tJR\tHOLD",
				"CRTC:\tDB\t4EH,58H,27H,0C0H,13H,0,0F3H,0B7H,8BH",
				// port C, column (the line of 80h), pattern
				"PCG:\tDB\t0C0H,0,0,0,0,0FFH,0C0H,1,0,0,1,0FFH,0C0H,2,0,0,2,0FFH,0C0H,3,0,0,3,0FFH",
				"\tDB\t0C0H,4,0FFH,0C0H,5,0FFH,0C0H,6,0FFH,0C0H,7,0FFH");
		BufferedImage image = open("R_80\t" + rom, "FONT\t" + stub("font.rom"), "ENHANCE\t2", "-pcg");
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 8; x++)
				assertEquals(y < 8 ? 0x0000FF : 0xFFFFFF, image.getRGB(x, 32 + y) & 0xFFFFFF, "pixel " + x + "," + y);
	}

	@Test
	void loadMovieWithoutADiskUnitThrowsNothing() throws Exception {
		open("R_80\t" + stub("boot.rom"), "FONT\t" + stub("font.rom"));
		SwingUtilities.invokeAndWait(() -> window.actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, "Util:3")));
	}

	@Test
	void newTypeOfThePcgTogglesItsVideoMenuCheck() throws Exception {
		// without sound there is no Sound menu, so NewType's copy there is missing
		open("R_80\t" + stub("boot.rom"), "FONT\t" + stub("font.rom"), "-pcg");
		JCheckBoxMenuItem newType = (JCheckBoxMenuItem) Arrays.stream(window.getJMenuBar().getMenu(1).getMenuComponents())
				.filter(c -> c instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) c).getText().equals("NewType")).findFirst().get();
		assertFalse(newType.isSelected());
		SwingUtilities.invokeAndWait(() -> window.actionPerformed(new ActionEvent(window, ActionEvent.ACTION_PERFORMED, "PCG8100:1")));
		assertTrue(newType.isSelected());
	}
}

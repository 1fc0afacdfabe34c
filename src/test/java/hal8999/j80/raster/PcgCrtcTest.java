package hal8999.j80.raster;

import static org.junit.jupiter.api.Assertions.assertFalse;

import emu.j80.MachineConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PCG character generator of model 0 as Crtc2's redraw asks it about the cells of a frame.
 */
class PcgCrtcTest {

	@TempDir
	Path dir;

	@Test
	void semigraphicCodePastThePcgIsNotDirty() throws Exception {
		// with the PCG on, Crtc2 adds the window end (180h) to character 80h under attribute 80h
		// outside colour mode (code 7C0180h), which then names character 300h, past the PCG
		Files.writeString(dir.resolve("j80.cfg"), "-pcg\n");
		PcgCrtc crtc = new PcgCrtc(new MachineConfig(dir.resolve("j80.cfg").toFile(), "/res/relay"));
		crtc.reset();
		assertFalse(crtc.isDirty(0x7C0180 + crtc.getWindowEnd()));
	}
}

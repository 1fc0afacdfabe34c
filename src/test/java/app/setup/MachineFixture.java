package app.setup;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import emu.j80.EmulatorWindow;
import emu.j80.MachineConfig;
import emu.j80.MouseTracker;
import hal8999.core.SoundChannel;
import hal8999.display.StateBuilder;
import hal8999.z80.asm.Z80Assembler;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * A machine built from a config file as the window builds it: Machine, its sound channel from
 * StateBuilder, and the window's panel and the window as its peripherals. The running machine
 * needs that panel (the keyboard listens to it), and the panel a window: start() needs a display,
 * under Xvfb on a build machine (xvfb-run -a mvn -B verify), and skips the test without one.
 */
public final class MachineFixture implements AutoCloseable {
	public final MachineConfig config;
	public final Machine machine;
	public final SoundChannel channel;
	/** The window's panel the running machine takes as its peripherals (the mouse among them). */
	public MouseTracker panel;
	private EmulatorWindow host;

	/**
	 * Writes the config file's lines into dir and builds the machine from it.
	 */
	public MachineFixture(File dir, String... lines) throws Exception {
		File file = new File(dir, "j80.cfg");
		Files.write(file.toPath(), String.join("\n", lines).getBytes("ISO-8859-1"));
		config = new MachineConfig(file, "/res/relay");
		machine = new Machine(config);
		channel = StateBuilder.build(config, machine.createGenerator());
		machine.bindChannel(config, channel);
	}

	/**
	 * Assembles the source lines with the project's assembler into dir/name, an 8K ROM image
	 * from address 0.
	 */
	public static File assemble(File dir, String name, String... lines) throws Exception {
		File source = new File(dir, name + ".asm");
		Files.write(source.toPath(), String.join("\n", lines).getBytes("ISO-8859-1"));
		int[] image = new int[0x10000];
		int count = new Z80Assembler().loadFile(source.getPath(), image, 0, null);
		assertTrue(count > 0, "the source assembles");
		byte[] bytes = new byte[0x2000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) image[i];
		}
		File rom = new File(dir, name);
		Files.write(rom.toPath(), bytes);
		return rom;
	}

	/**
	 * Wires the machine to a window's panel and starts it, as the window does when it opens, and
	 * waits until the main CPU has left address 0.
	 */
	public void start() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the running machine needs a display");
		host = new EmulatorWindow(new MachineConfig(new File(config.dataDir, "host.cfg"), "/res/relay"), false);
		panel = new MouseTracker(host, config);
		machine.connectPeripherals(panel, panel, panel, panel, panel, host);
		machine.refreshFlags();
		machine.start();
		await(() -> machine.getDebugger().cpus[0].getRegister(0) != 0);
	}

	/**
	 * Waits up to five seconds for condition while the machine runs.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean(), "in time");
	}

	@Override
	public void close() {
		machine.exit();
		if (host != null) {
			host.dispose();
		}
	}
}

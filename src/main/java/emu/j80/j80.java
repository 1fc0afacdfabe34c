/*
 * Starts the emulator from the command line. It reads -version and -help, and resolves up to two
 * distinct config paths from the other arguments. It prints a banner and optional usage, then
 * exits if either switch was given. Without a path argument it looks for _j80.cfg, then j80.cfg.
 * After a version check, it opens one emulator window, or two sharing a single owner window when
 * two distinct configs were named.
 */
package emu.j80;

import hal8999.display.ScreenWindow;
import font.truetype.Format;

import java.io.File;
import java.io.IOException;

public final class j80 {
	private j80() {}

	public static final String VERSION;
	static {
		// Built once when the class loads.
		VERSION = Format.versionText("6.123:20241231") + " (Ver. 6.7.131" + ")";
	}

	public static void main(String[] args) {
		final int len = args.length;
		File fst = null, scd = null, tmp = null;
		boolean viewHelp = false, verbose = false;
		// Error output is sent to standard output, so both share one console stream in order.
		System.setErr(System.out);

		for (int i = 0x0; i < len; i++) {
			if (args[i].startsWith("-")) {
				if (args[i].equals("-version")) verbose = true;
				else if (args[i].equals("-help")) viewHelp = true;
				else Format.warn(args[i], "Unknown Option");
			} else {
				try {
					// Canonical paths let the same file named two ways be seen as equal. If this
					// fails, tmp keeps its previous value.
					tmp = new File(args[i]).getCanonicalFile();
				} catch (IOException e) {
					Format.logError(null, e);
				}
				// The first path becomes fst, and the next path that differs from it becomes scd.
				// Later paths only replace tmp.
				if (fst == null) fst = tmp;
				else if (scd == null && !tmp.equals(fst)) scd = tmp;
			}
		}

		Format.clearConsole();
		Format.println("+----------------------------------------------+");
		Format.println(Format.boxLine("j80 - PC-8000 Series Emulator", "|                                              |"));
		Format.println(Format.boxLine(VERSION, "|                                              |"));
		Format.println(Format.boxLine("Copyright (c)2000-2024 Kenji SATO", "|                                              |"));
		Format.println("+----------------------------------------------+");

		// View Help
		if (viewHelp) {
			Format.println("");
			Format.println("usage : java -jar [-java options] j80.jar [cfg] [-options]");
			Format.println("");
			Format.println("\tcfg\t\tcfg FileName (default : j80.cfg)");
			Format.println("\t-version\tShow Version");
			Format.println("\t-help\t\tShow This Document");
		}
		// Either switch ends the run with status 1 after the banner.
		if (verbose || viewHelp) System.exit(0x1);

		// Load mainFile if invalid
		try {
			// This applies only when no path argument was given. _j80.cfg is used if readable,
			// otherwise j80.cfg.
			if (tmp == null && !(tmp = new File("_j80.cfg").getCanonicalFile()).canRead()) tmp = new File("j80.cfg").getCanonicalFile();
		} catch (IOException e) {
			Format.logError(null, e);
		}

		// Load MachineConfig
		int ret = Format.checkVersion("6.123:20241231");
		// A result of 1 stops here. 0 sets norm, and any other value continues with norm false.
		if (ret == 0x1) System.exit(0x1);
		boolean norm = (ret == 0x0);
		// The single-window branch uses tmp, which holds the path given when only one distinct
		// file was named.
		if (scd != null) {
			MachineConfig cfg1 = new MachineConfig(fst, "/res/relay");
			MachineConfig cfg2 = new MachineConfig(scd, "/res/relay");
			ScreenWindow owner = new ScreenWindow("j80", "/res/j80.png");
			EmulatorWindow frw = new EmulatorWindow(cfg1, owner, norm); frw.setVisible(true); frw.repack();
			EmulatorWindow fsw = new EmulatorWindow(cfg2, owner, norm); fsw.setVisible(true); fsw.repack();
			owner.setVisible(true);
			owner.pack();

		} else {
			MachineConfig cfg = new MachineConfig(tmp, "/res/relay");
			EmulatorWindow fw = new EmulatorWindow(cfg, norm); fw.setVisible(true); fw.repack();
		}
	}
}

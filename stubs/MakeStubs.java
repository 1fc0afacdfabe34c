import hal8999.z80.asm.Z80Assembler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the stand-in firmware binaries from their sources, with the project's own classes:
 * boot.rom from boot.asm (the project's Z80 assembler) and font.rom from font.txt. Run it from
 * the project's root after a build:
 *
 *     java -cp target/classes stubs/MakeStubs.java
 */
public class MakeStubs {

	public static void main(String[] args) throws IOException {
		int[] memory = new int[0x10000];
		// boot.asm starts at ORG 0 and leaves no gap, so its bytes are 0 up to the count stored
		int count = new Z80Assembler().loadFile("stubs/boot.asm", memory, 0, null);
		if (count < 0) {
			throw new IOException("stubs/boot.asm does not assemble");
		}
		write("stubs/boot.rom", memory, count);

		// 16 characters a band, from 20h on; a band is a comment line and 8 glyph lines
		int[] font = new int[256 * 8];
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("stubs/font.txt"))) {
			if (!line.startsWith("//")) {
				lines.add(line);
			}
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			for (int c = 0; c < 16; c++) {
				int bits = 0;
				for (int x = 0; x < 5; x++) {
					if (line.charAt(c * 6 + x) == '#') {
						bits |= 0x40 >> x;
					}
				}
				font[(0x20 + (i / 8) * 16 + c) * 8 + i % 8] = bits;
			}
		}
		write("stubs/font.rom", font, font.length);
	}

	static void write(String file, int[] data, int count) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < count; i++) {
				out.write(data[i]);
			}
		}
		System.out.println(file + ": " + count + " bytes");
	}
}

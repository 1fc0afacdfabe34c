/*
 * Checks D88Disk against files built in memory. image() lays out a one-track image with two
 * 256-byte sectors, and write() joins such images into disk.d88 in the temp directory. The tests
 * load, list and save images by their index in the file. A loaded DiskData holds the track's
 * sector headers and data together, plus its name and its read-only and dirty flags. Saving one
 * image leaves the others' data as it was and leaves a .bak file beside it.
 */
package disk.d88;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class D88DiskTest {
	@TempDir
	Path dir;

	// One 2D image: track 0 holds sectors R=1 and R=2 (N=1, 256 bytes), filled from fill upward.
	private static byte[] image(String title, int protect, int fill) {
		// A 0x2b0-byte header, then each sector as a 16-byte header and 256 data bytes: 688 + 2 *
		// 272 = 1232 bytes.
		int size = 0x2b0 + 2 * (16 + 256);
		byte[] b = new byte[size];
		byte[] t = title.getBytes();
		System.arraycopy(t, 0, b, 0, t.length);
		// A protect byte of 0x10 is what makes the second image in listsAndLoadsEachImageOfAFile
		// read-only and listed with <ReadOnly>.
		b[0x1a] = (byte) protect;
		// The image size, and at 0x20 track 0's offset 0x02b0, are stored low byte first.
		b[0x1c] = (byte) size;
		b[0x1d] = (byte) (size >> 8);
		b[0x20] = (byte) 0xb0;
		b[0x21] = 0x02;
		for (int k = 0; k < 2; k++) {
			int p = 0x2b0 + k * (16 + 256);
			// In the sector header, byte 2 is R and byte 3 is N. Byte 4 counts the track's 2
			// sectors, and byte 15, the size's high byte, makes 0x100 = 256.
			b[p + 2] = (byte) (k + 1);
			b[p + 3] = 1;
			b[p + 4] = 2;
			b[p + 15] = 1;
			for (int j = 0; j < 256; j++) {
				b[p + 16 + j] = (byte) (fill + k + j);
			}
		}
		return b;
	}

	private File write(byte[]... images) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] image : images) {
			out.write(image);
		}
		File file = dir.resolve("disk.d88").toFile();
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	@Test
	void loadsTheSectorsOfAnImage() throws IOException {
		File file = write(image("SYSTEM", 0, 0x10));
		DiskData disk = D88Disk.load("test", new DiskData(), file, 0);
		int[] track = disk.tracks[0];
		assertEquals(2 * (16 + 256), track.length);
		assertEquals(2, track[16 + 256 + 2]);
		assertEquals(0x10, track[16]);
		// This is the last byte of sector 2: 0x10 + 1 + 255 = 0x110, which the (byte) cast in
		// image() cuts to 0x10. Here + binds before &.
		assertEquals(0x11 + 255 & 0xff, track[16 + 256 + 16 + 255]);
		assertEquals("SYSTEM - disk.d88", disk.displayName);
		assertFalse(disk.readOnly);
		assertFalse(disk.dirty);
		assertEquals(file, disk.diskFile.file);
	}

	@Test
	void listsAndLoadsEachImageOfAFile() throws IOException {
		File file = write(image("FIRST", 0, 0x00), image("", 0x10, 0x40));
		assertArrayEquals(new String[] { "FIRST", "NoTitle #2 <ReadOnly>" }, D88Disk.listTitles("test", file));
		DiskData second = D88Disk.load("test", new DiskData(), file, 1);
		assertEquals(0x40, second.tracks[0][16]);
		assertTrue(second.readOnly);
		assertEquals(1, second.diskFile.type);
	}

	@Test
	void aSavedSectorReadsBackAndTheOtherImagesStay() throws IOException {
		File file = write(image("FIRST", 0, 0x00), image("SECOND", 0, 0x40));
		DiskData disk = D88Disk.load("test", new DiskData(), file, 0);
		disk.tracks[0][16 + 5] = 0xa5;
		D88Disk.save("test", file, 0, disk);

		assertEquals(0xa5, D88Disk.load("test", new DiskData(), file, 0).tracks[0][16 + 5]);
		assertEquals(0x40, D88Disk.load("test", new DiskData(), file, 1).tracks[0][16]);
		assertArrayEquals(new String[] { "FIRST", "SECOND" }, D88Disk.listTitles("test", file));
		assertTrue(dir.resolve("disk.d88.bak").toFile().isFile());
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void bytesAfterTheLastImageEndTheList() throws IOException {
		// The 16 zero bytes after the image add no title. The timeout fails the test rather than
		// letting a listing that never returns stall the run.
		File file = write(image("ONLY", 0, 0x00), new byte[16]);
		assertArrayEquals(new String[] { "ONLY" }, D88Disk.listTitles("test", file));
	}
}

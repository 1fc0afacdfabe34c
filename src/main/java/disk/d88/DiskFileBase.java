package disk.d88;

import java.io.File;

/**
 * The file a disk image came from and its place in it; for a D88 file, type is the index of the
 * image among the images the file holds.
 */
public abstract class DiskFileBase {
	public final File file;
	public final int type;

	protected DiskFileBase(File file, int type) {
		this.file = file;
		this.type = type;
	}
}

/*
 * Holds the raw 17-byte title of one image, which save writes back.
 */
package disk.d88;

import java.io.File;

final class D88DiskInfo extends DiskFileBase {
	int[] title = new int[17];

	D88DiskInfo(File file, int category) {
		super(file, category);
	}
}

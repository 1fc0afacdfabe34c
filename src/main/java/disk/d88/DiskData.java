package disk.d88;

/**
 * One disk image in memory: its 164 tracks (track = cylinder * 2 + head) as raw D88 track data,
 * the names shown for it and where it is saved.
 */
public final class DiskData {
	public final int[][] tracks = new int[164][];
	public String fileName;
	public String displayName;
	public boolean readOnly;
	public boolean is2HD;
	public boolean is2DD;
	// Set when a sector changes; cleared when the image is saved.
	public boolean dirty;
	public DiskFileBase diskFile;

	// Media codes as the D88 header holds them: 0 = 2D, 16 = 2DD, 32 = 2HD.
	public void setMediaType(int type) {
		is2HD = type == 32;
		is2DD = type == 16;
	}
}

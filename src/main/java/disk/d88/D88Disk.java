/*
 * Reads, creates and rewrites D88 floppy images, including files that hold several images back to
 * back, each starting with a 32-byte header (17 title bytes, 9 reserved, a write-protect byte, a
 * media byte and a little-endian image size) followed by up to 164 little-endian track offsets.
 * listTitles walks those headers to name each image, and load uses skipEntries to reach one image
 * before splitting its tracks and sectors into DiskData.tracks. save renames the file to a backup
 * and streams it back, using copyEntries for the images around the rewritten one. Failures surface
 * unchecked through rethrow or are logged through Format.
 */
package disk.d88;

import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class D88Disk {
	private static final String EMPTY_NAME = null;

	/**
	 * Assembles four bytes little-endian; at end of stream each read gives -1, so the sum -1 - 256
	 * - 65536 - 16777216 is negative, which listTitles treats as no further image.
	 */
	private static int readInt32LE(BufferedInputStream in) {
		try {
			int v1 = in.read();
			int v2 = in.read();
			int v3 = in.read();
			return v1 + (v2 << 8) + (v3 << 16) + (in.read() << 24);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Decodes a Windows-31J title, skipping control characters and leading spaces.
	static String decodeTitle(int[] title, int off, int len) {
		// The title array must hold at least 17 entries. Example: 0x20 0x41 0x20 0x42 0x00 gives
		// "A B", since only spaces before the first kept byte are dropped and a zero byte ends the
		// scan.
		byte[] sjis = new byte[17];
		int n = 0;

		for (int i = 0; i < 17; ++i) {
			int ch = title[i];
			if (ch == 0) {
				break;
			}

			if (ch >= 32 && ch != 127 && (n != 0 || ch != 32)) {
				sjis[n++] = (byte) ch;
			}
		}

		// Falls back to the platform default charset if Windows-31J is not available in this
		// runtime.
		try {
			return new String(sjis, 0, n, "Windows-31J");
		} catch (UnsupportedEncodingException ex) {
			return new String(sjis, 0, n);
		}
	}

	/**
	 * Normalises the media byte: 16 and 32 pass through and any other value becomes 0; save
	 * derives 16 from is2DD and 32 from is2HD.
	 */
	private static int mediaTypeCode(int type) {
		switch (type) {
			case 16:
				return 16;
			case 32:
				return 32;
			default:
				return 0;
		}
	}

	/**
	 * Writes an image holding no tracks, a header followed by 164 zero track offsets; IO failures
	 * are logged under category rather than thrown.
	 */
	public static void createBlank(String category, File file, int mediaType, int[] title) {
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file, false));
			int i;
			for (i = 0; i < 17; ++i) {
				out.write(title[i]);
			}

			for (i = 17; i < 26; ++i) {
				out.write(0);
			}

			// Write-protect byte 0, so the new image is writable.
			out.write(0);
			out.write(mediaTypeCode(mediaType));
			// Image size 176 + (2 << 8) = 688 = 32 + 164 * 4, exactly the bytes this method
			// writes.
			out.write(176);
			out.write(2);
			out.write(0);
			out.write(0);

			for (i = 0; i < 164; ++i) {
				out.write(0);
				out.write(0);
				out.write(0);
				out.write(0);
			}

			out.flush();
			out.close();
		} catch (IOException e) {
			Format.logError(category, e);
		} finally {
			closeQuietly(out);
		}

	}

	/**
	 * Returns one display name per image in the file, or null when the first header is empty or
	 * invalid.
	 */
	public static String[] listTitles(String category, File file) {
		try {
			boolean readOnly = !file.canWrite();
			String[] names = new String[8];
			int count = 0;
			BufferedInputStream in = null;

			try {
				in = new BufferedInputStream(new FileInputStream(file));
				int[] title = new int[17];
				long fileSize = file.length();
				long position = 0L;
				long offset = 0L;
				int flatMode = 0;

				// Each pass reads one 32-byte header; offset accumulates image sizes to give the
				// absolute start of the next image, and position counts bytes consumed so the rest
				// of the current image can be skipped.
				while (true) {
					int i;
					for (i = 0; i < 17; ++i) {
						title[i] = in.read();
					}

					for (i = 0; i < 9; ++i) {
						in.read();
					}

					int writeProtect = in.read();
					int mediaType = in.read();
					int size = readInt32LE(in);
					if (size <= 0) {
						break;
					}
					offset += size;
					// Only the first header is validated; a bad first header leaves count at 0, so
					// the method returns null.
					if (count == 0) {
						if (offset > fileSize || writeProtect != 0 && writeProtect != 16 || mediaType != 0 && mediaType != 16 && mediaType != 32) {
							break;
						}

						// A first image shorter than the file means more images follow, and only
						// then are the path and each title logged.
						flatMode = offset < fileSize ? 1 : 0;
						if (flatMode != 0) {
							if (readOnly) {
								Format.log(category, file.getPath() + " <ReadOnly>");
							} else {
								Format.log(category, file.getPath());
							}
						}
					}

					position += 32L;
					String name = decodeTitle(title, 0, 17);
					if (name.length() == 0) {
						name = "NoTitle #" + (count + 1);
					}

					// An unwritable file or a write-protect byte of 16 marks the entry read-only.
					if (readOnly || writeProtect == 16) {
						name = name + " <ReadOnly>";
					}

					if (count == names.length) {
						names = Format.expand(names, 8);
					}

					names[count] = name;
					if (flatMode != 0) {
						Format.log("  #" + (count + 1), name);
					}

					++count;
					if (offset >= fileSize) {
						break;
					}

					// Skips the track table and track data of the current image so the next read
					// lands on the following header.
					while (position < offset) {
						++position;
						in.read();
					}
				}
			} catch (IOException ex) {
				throw ex;
			} finally {
				if (in != null) {
					in.close();
				}

			}

			if (count == 0) {
				names = null;
			} else {
				String[] trimmed = new String[count];
				System.arraycopy(names, 0, trimmed, 0, count);
				names = trimmed;
			}

			return names;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Advances past count whole images and returns the bytes consumed; when each size is at least
	 * 32 this is the total of their size fields, e.g. images of 688 and 1000 bytes give 1688.
	 */
	private static long skipEntries(BufferedInputStream in, int count) {
		try {
			long offset = 0L;
			long contentOff = 0L;

			while (count > 0) {
				int i;
				for (i = 0; i < 17; ++i) {
					in.read();
				}

				for (i = 0; i < 9; ++i) {
					in.read();
				}

				in.read();
				in.read();
				contentOff += readInt32LE(in);
				offset += 32L;

				// contentOff is cumulative, so this loop stops exactly at the next image's header.
				while (offset < contentOff) {
					++offset;
					in.read();
				}

				--count;
			}

			return offset;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Copies count whole images byte for byte and returns the bytes copied. The first header byte
	 * is read on its own so end of stream is seen before anything is written; save passes -1 so
	 * copying runs until that happens.
	 */
	private static long copyEntries(BufferedOutputStream out, BufferedInputStream in, int count) throws IOException {
		long offset = 0L;
		long contentOff = 0L;
		int b = 0;

		while (count != 0 && (b = in.read()) != -1) {
			out.write(b);

			int i;
			for (i = 1; i < 17; ++i) {
				out.write(in.read());
			}

			for (i = 0; i < 9; ++i) {
				out.write(in.read());
			}

			out.write(in.read());
			out.write(in.read());
			// The size is decoded and re-encoded because it also decides how many following bytes
			// belong to this image.
			int size = readInt32LE(in);
			out.write(size & 255);
			out.write(size >>> 8 & 255);
			out.write(size >>> 16 & 255);
			out.write(size >>> 24);
			contentOff += size;
			offset += 32L;

			while (offset < contentOff) {
				++offset;
				out.write(in.read());
			}

			--count;
		}

		return offset;
	}

	/**
	 * index is the image's position within a multi-image file; a negative index reads a single
	 * image from the file's start. Only tracks found in the offset table are assigned into
	 * disk.tracks, and the same disk object is returned.
	 */
	public static DiskData load(String category, DiskData disk, File file, int index) {
		try {
			D88DiskInfo info = new D88DiskInfo(file, index);
			boolean isD88 = index >= 0;
			boolean readOnly = !file.canWrite();

			int format;
			int mediaCode;
			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				if (isD88) {
					skipEntries(in, index);
				}

				int i;
				for (i = 0; i < 17; ++i) {
					info.title[i] = in.read();
				}

				for (i = 0; i < 9; ++i) {
					in.read();
				}

				// A write-protect byte of 16 sets format to 1, which later marks the disk
				// read-only.
				format = in.read() == 16 ? 1 : 0;
				mediaCode = in.read();
				// The image size is the end bound for the last track, capped at the file length.
				int trackOffset = readInt32LE(in);
				long available = file.length();
				if (trackOffset > available) {
					trackOffset = (int) available;
				}

				// The table is read only while its next entry lies before the lowest track start
				// seen so far, so a short table ends where track data begins. Entries that are
				// zero or not below the image size mark absent tracks; maxTracks ends one past the
				// highest present track.
				int[] trackOffsets = new int[164];
				int nextMin = trackOffset;
				int maxTracks = 0;

				int minimum;
				for (i = 0; i < 164 && 32 + (i << 2) < nextMin; ++i) {
					minimum = readInt32LE(in);
					if (minimum != 0 && minimum < trackOffset) {
						trackOffsets[i] = minimum;
						if (minimum < nextMin) {
							nextMin = minimum;
						}

						maxTracks = i + 1;
					} else {
						trackOffsets[i] = 0;
					}
				}

				int track;
				int trackLength;
				// Visits tracks in the order their data appears: from the lowest offset it finds
				// the track stored there and takes its length as the distance to the next larger
				// offset or the image end. Example: offsets 688 and 4688 in an 8788-byte image
				// give lengths 4000 and 4100.
				for (minimum = nextMin; minimum < trackOffset; minimum += trackLength) {
					trackLength = 0;

					for (track = 0; track < maxTracks; ++track) {
						if (trackOffsets[track] == minimum) {
							int nx = trackOffset;

							for (int other = 0; other < maxTracks; ++other) {
								int trkOff = trackOffsets[other];
								if (trkOff > minimum && trkOff < nx) {
									nx = trkOff;
								}
							}

							trackLength = nx - minimum;
							break;
						}
					}

					// No track starts at this position, so the rest cannot be located and the scan
					// stops; track then equals maxTracks.
					if (trackLength == 0) {
						category = reportError(category, "Track" + track + "のデータが見つかりません (検索を打ち切ります)");
						break;
					}

					int totalLen = 0;
					int[] trackData = new int[trackLength];

					for (i = 0; i < trackLength; ++i) {
						trackData[i] = in.read();
					}

					// The sector count comes from bytes 4-5 of the first sector header; a track
					// shorter than 6 bytes is treated as having none.
					int sectorCount = trackLength >= 6 ? trackData[4] | trackData[5] << 8 : 0;

					// Each sector is a 16-byte header followed by the data size in its bytes
					// 14-15; totalLen is the end of the sectors walked so far.
					for (i = 0; i < sectorCount;) {
						if (totalLen + 16 > trackData.length) {
							category = reportError(category, "Track" + track + "のセクタ数がヘッダと矛盾するようです (ヘッダ=" + sectorCount + " / 実数=" + i + ")");
							break;
						}

						int sectorSize = trackData[totalLen + 4] | trackData[totalLen + 5] << 8;
						int dataSize = trackData[totalLen + 14] | trackData[totalLen + 15] << 8;
						// Both size fields zero ends the walk early, treating the header's count
						// as too large.
						if (sectorSize == 0 && dataSize == 0) {
							category = reportError(category, "Track" + track + "のセクタ数がヘッダと矛盾するようです (ヘッダ=" + sectorCount + " / 実数=" + i + " ?)");

							// Store the number of sectors actually found in each sector header.
							int pos = 0;
							for (int n = 0; n < i; ++n) {
								trackData[pos + 4] = i & 255;
								trackData[pos + 5] = i >>> 8;
								pos += 16 + (trackData[pos + 14] | trackData[pos + 15] << 8);
							}
							break;
						}

						int r = trackData[totalLen + 2];
						int statusCode;
						// A non-zero status byte at offset 8 is reported; if that sector also
						// claims no data, the size is rebuilt from the N byte at offset 3 as 128
						// << N, e.g. N = 1 gives 256, and stored back into bytes 14-15.
						if ((statusCode = trackData[totalLen + 8]) > 0) {
							category = reportError(category, "Track" + track + "の" + (i + 1) + "番目のセクタ(R=0x" + Format.toHex(r, 1) + ")にエラーがあります (code=0x" + Format.toHex(statusCode, 1) + ")");

							int sizeCode;
							if (dataSize == 0 && (sizeCode = trackData[totalLen + 3]) < 9) {
								dataSize = 128 << sizeCode;
								// A null category prints only the message line, without the
								// heading.
								category = reportError(null, "Track" + track + "の" + (i + 1) + "番目のセクタ(R=0x" + Format.toHex(r, 1) + ")のサイズが0です (N=0x" + Format.toHex(sizeCode, 1) + "->" + dataSize + "byte)");
								trackData[totalLen + 14] = dataSize & 255;
								trackData[totalLen + 15] = dataSize >>> 8;
							}
						}

						if (dataSize == 0) {
							category = reportError(category, "Track" + track + "の" + (i + 1) + "番目のセクタ(R=0x" + Format.toHex(r, 1) + ")にはデータがありません");
						}

						totalLen += 16 + dataSize;
						++i;
					}

					// Bytes after the last sector are dropped so only sector data is kept; a track
					// with no sectors is stored as null, which save skips.
					if (totalLen == 0) {
						category = reportError(category, "Track" + track + "にはセクタが無いようです (未使用領域=" + trackLength + "byte)");
						trackData = null;
					} else if (totalLen < trackData.length) {
						category = reportError(category, "Track" + track + "に未使用領域があります (" + (trackData.length - totalLen) + "byte)");
						int[] full = trackData;
						trackData = new int[totalLen];

						for (i = 0; i < totalLen; ++i) {
							trackData[i] = full[i];
						}
					}

					disk.tracks[track] = trackData;
				}
			} catch (IOException ex) {
				throw ex;
			} finally {
				if (in != null) {
					in.close();
				}
			}

			// The display name joins title and file name, with a numbered placeholder for untitled
			// entries of a multi-image file. lowerName gets the read-only tag only when the file
			// is unwritable, while name also gets it for write-protected images.
			String title = decodeTitle(info.title, 0, 17);
			String lowerName = file.getName();
			String name;
			if (title.length() > 0) {
				name = title + " - " + lowerName;
			} else if (isD88) {
				name = "NoTitle #" + (index + 1) + " - " + lowerName;
			} else {
				name = lowerName;
			}

			boolean compound;
			if (readOnly) {
				lowerName = lowerName + " <ReadOnly>";
				name = name + " <ReadOnly>";
				compound = true;
			} else if (format != 0) {
				name = name + " <ReadOnly>";
				compound = true;
			} else {
				compound = false;
			}

			switch (mediaCode) {
				case 16:
					mediaCode = 16;
					break;
				case 32:
					mediaCode = 32;
					break;
				default:
					mediaCode = 0;
			}

			disk.fileName = lowerName;
			disk.displayName = name;
			disk.readOnly = compound;
			disk.setMediaType(mediaCode);
			disk.diskFile = info;
			disk.dirty = false;
			return disk;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Prints the heading only when category is non-null and always returns null; callers assign
	 * the result back to category, so the heading appears once per load however many problems
	 * follow.
	 */
	private static String reportError(String category, String message) {
		if (category != null) {
			Format.log(category, "*** D88 検証レポート ***");
		}

		Format.println("  " + message);
		return null;
	}

	/**
	 * Replaces image index inside the file: the original is renamed to a free backup name, earlier
	 * images are copied from it, the disk is written, then later images are copied back. A
	 * negative index skips the backup and writes a single-image file; a failed rename writes
	 * nothing.
	 */
	public static void save(String category, File file, int index, DiskData disk) {
		String filename = file.getPath();
		File backup = null;
		if (index >= 0) {
			int version;
			String backupName;
			// Tries the suffix .bak, then .bak(2), .bak(3) and so on until the resulting file does
			// not exist.
			for (version = 1; (backup = new File(backupName = Format.withSuffix(filename, ".bak" + (version > 1 ? "(" + version + ")" : "")))).exists(); ++version) {
			}

			Format.log(category, backupName);
			if (!file.renameTo(backup)) {
				Format.logError(category, new IOException("Cannot rename to " + backupName));
				return;
			}
		}

		D88DiskInfo info = (D88DiskInfo) disk.diskFile;
		int[][] tracks = disk.tracks;
		int[] trackOffsets = new int[164];
		// Track data starts after the header and 164 offsets, at 688; each non-null track follows
		// the previous one, so offset ends as the image size. Example: tracks of 4000 and 4100
		// bytes get offsets 688 and 4688 and size 8788. tracks may have at most 164 entries.
		int offset = 32 + (trackOffsets.length << 2);

		for (int i = 0; i < tracks.length; ++i) {
			if (tracks[i] != null) {
				trackOffsets[i] = offset;
				offset += tracks[i].length;
			}
		}

		// is2HD takes precedence over is2DD, giving media byte 32, 16 or 0.
		int mediaType = disk.is2HD ? 32 : (disk.is2DD ? 16 : 0);
		BufferedInputStream backupIn = null;
		BufferedOutputStream out = null;

		try {
			out = new BufferedOutputStream(new FileOutputStream(file, false));
			if (backup != null) {
				backupIn = new BufferedInputStream(new FileInputStream(backup));
				copyEntries(out, backupIn, index);
			}

			int i;
			for (i = 0; i < 17; ++i) {
				out.write(info.title[i]);
			}

			for (i = 17; i < 26; ++i) {
				out.write(0);
			}

			// The write-protect byte is always written as 0.
			out.write(0);
			out.write(mediaTypeCode(mediaType));
			out.write(offset & 255);
			out.write(offset >>> 8 & 255);
			out.write(offset >>> 16 & 255);
			out.write(offset >>> 24);

			for (i = 0; i < trackOffsets.length; ++i) {
				out.write(trackOffsets[i] & 255);
				out.write(trackOffsets[i] >>> 8 & 255);
				out.write(trackOffsets[i] >>> 16 & 255);
				out.write(trackOffsets[i] >>> 24);
			}

			for (i = 0; i < tracks.length; ++i) {
				int[] trk;
				if ((trk = tracks[i]) != null) {
					for (int j = 0; j < trk.length; ++j) {
						out.write(trk[j]);
					}
				}
			}

			// The backup stream now sits at image index, so skipping one image drops its old
			// version before the remaining images are copied.
			if (backup != null) {
				skipEntries(backupIn, 1);
				copyEntries(out, backupIn, -1);
				backupIn.close();
			}

			out.flush();
			out.close();
		} catch (IOException e) {
			Format.logError("DiskImage", e);
		} finally {
			closeQuietly(backupIn);
			closeQuietly(out);
		}

	}

	/**
	 * Closes and ignores any IOException; used in finally blocks so a stream left open by an
	 * earlier failure is still released.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		// The unchecked cast lets the original exception propagate unchanged, and the declared
		// return type lets callers write throw rethrow(e).
		throw (T) x;
	}

}

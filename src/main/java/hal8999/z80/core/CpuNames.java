package hal8999.z80.core;

import font.truetype.Format;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * The names of the CPUs, and the static helpers the memory maps and the machine use: ROM images
 * into memory arrays, memory images (.hex, .mot) into a copy of the RAM, and buffers for the
 * monitor's dumps.
 */
public class CpuNames {

    /**
     * Indexed by Z80.getId(): 0 is the main CPU, 1 the disk unit's CPU.
     */
    public static final String[] names = {"CPU #1", "CPU #2"};

    /**
     * Loads length bytes from the start of file into dest from offset on; a short file leaves
     * 0xff in the rest. option is the ROM key's option from the config, shown in the log line.
     * Returns true when nothing was loaded: no file given, or a read error.
     */
    public static boolean loadRom(String label, int[] dest, int offset, int length, String file, String option) {
        if (file == null) {
            return true;
        }
        boolean error = false;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            for (int i = offset; i < offset + length; i++) {
                // read returns -1 at end of file, which & 0xff turns into 0xff
                dest[i] = in.read() & 0xff;
            }
        } catch (IOException e) {
            Format.logError(label, e);
            error = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Format.warn(label, e);
                }
            }
        }
        if (error) {
            return true;
        }
        Format.log(label, option == null ? file : file + ' ' + option);
        return false;
    }

    /**
     * Loads the whole of dest from file.
     */
    public static boolean loadRom(String label, int[] dest, String file, String option) {
        return loadRom(label, dest, 0, dest.length, file, option);
    }

    /**
     * Loads one image that spans two arrays: low first, then high.
     */
    public static boolean loadRom(String label, int[] low, int[] high, String file, String option) {
        int[] image = new int[low.length + high.length];
        if (loadRom(label, image, file, option)) {
            return true;
        }
        System.arraycopy(image, 0, low, 0, low.length);
        System.arraycopy(image, low.length, high, 0, high.length);
        return false;
    }

    /**
     * Returns a buffer for a dump of length entries from address start, or null when the range
     * does not lie within lower..upper.
     */
    public static int[] allocateRange(int lower, int upper, int start, int length) {
        if (start < lower || start + length > upper + 1) {
            return null;
        }
        return new int[length];
    }

    /**
     * Logs a dump taken under name from the area description.
     */
    public static void logDump(String name, String description) {
        Format.log(name, description);
    }

    /**
     * Reads an Intel HEX image (data records) into dest, address a at dest[offset + a].
     * Returns the lowest address loaded in the low 16 bits and the count from it to the highest
     * in the high 16 bits, or 0 when nothing was loaded. label names the log line; null gives
     * the file's name.
     */
    public static int encodeState(String label, int[] dest, int offset, File file) {
        return loadImage(label, dest, offset, file, false);
    }

    /**
     * Reads a Motorola S-record image (S1 records) as encodeState reads Intel HEX.
     */
    public static int decodeState(String label, int[] dest, int offset, File file) {
        return loadImage(label, dest, offset, file, true);
    }

    private static int loadImage(String label, int[] dest, int offset, File file, boolean motorola) {
        String tag = label != null ? label : file.getName();
        int low = 0x10000;
        int high = -1;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int count;
                int address;
                int data;
                if (motorola) {
                    // S1, count of address, data and checksum bytes, 16-bit address, data
                    if (!line.startsWith("S1")) continue;
                    count = Integer.parseInt(line.substring(2, 4), 16) - 3;
                    address = Integer.parseInt(line.substring(4, 8), 16);
                    data = 8;
                } else {
                    // ':', count of data bytes, 16-bit address, record type 00, data
                    if (!line.startsWith(":") || !line.startsWith("00", 7)) continue;
                    count = Integer.parseInt(line.substring(1, 3), 16);
                    address = Integer.parseInt(line.substring(3, 7), 16);
                    data = 9;
                }
                for (int i = 0; i < count; i++, address++) {
                    dest[offset + address] = Integer.parseInt(line.substring(data + 2 * i, data + 2 * i + 2), 16);
                    low = Math.min(low, address);
                    high = Math.max(high, address);
                }
            }
        } catch (IOException | RuntimeException e) {
            // a broken line ends the load; what was read before it stays
            Format.logError(tag, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Format.warn(tag, e);
                }
            }
        }
        if (high < low) {
            return 0;
        }
        Format.log(tag, file.getPath());
        return low | (high + 1 - low) << 16;
    }
}

package app.setup;

import disk.d88.D88Disk;
import disk.d88.DiskData;
import emu.j80.MachineConfig;
import font.truetype.Format;
import font.truetype.Settings;
import hal8999.core.DumpFormats;
import hal8999.z80.core.ChannelSink;

import java.io.File;

/**
 * The disk unit's floppy controller, a uPD765 in non-DMA mode, and its drives, as the disk CPU
 * sees them: port FA is the main status, FB the data register, a read of F8 the terminal count
 * and a write of F8 the motor control. Each drive holds one image of a D88 file; track = cylinder
 * * 2 + head. Time counts in the cycles stepDisk is given, 64 to a T-state of the 4 MHz disk CPU.
 * The controller puts no vector on the bus: it raises line 0 of the disk CPU's ChannelSink.
 */
public final class DriveTable {

    // main status register
    private static final int RQM = 0x80, DIO = 0x40, EXM = 0x20, CB = 0x10;

    private static final int COMMAND = 0, EXECUTE = 1, RESULT = 2;

    // parameter bytes of each command (low five bits of its first byte); 1 marks an invalid one
    private static final int[] LENGTHS = {
            1, 1, 1, 3, 2, 9, 9, 2, 1, 1, 2, 1, 1, 6, 1, 3,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    private static final int MICROSECOND = 4 * 64;

    // one byte at 250 kbit/s (MFM 2D/2DD); 2HD takes half
    private static final int BYTE_TIME = 32 * MICROSECOND;

    // the two CRC bytes after a sector, in which a terminal count still ends the command there
    private static final int CRC_TIME = 2 * BYTE_TIME;

    private final ChannelSink interrupt;

    private final int driveCount;

    private final DiskData[] disks = new DiskData[4];
    private final File[] files = new File[4];
    private final int[] slots = { -1, -1, -1, -1 };
    private final String[][] names = new String[4][];

    private final int[] cylinders = new int[4];
    private final int[] seekTargets = new int[4];
    private final int[] seekTimers = new int[4];
    // ST0 of a finished seek, until SENSE INTERRUPT STATUS reads it; -1 for none
    private final int[] seekResults = { -1, -1, -1, -1 };
    // where READ ID finds the next sector of each drive's track
    private final int[] rotations = new int[4];

    private boolean latency;
    private boolean trace;

    private int stepTime = 16 * 1000 * MICROSECOND;

    private int phase;
    private int status;
    private int busy;

    private final int[] command = new int[9];
    private int commandCount;
    private final int[] result = new int[7];
    private int resultLength, resultIndex;

    private int timer;

    // the data command running: drive, physical head, sector ID and status bytes
    private int unit, head, c, h, r, n, eot;
    private int st0, st1, st2;
    private DiskData disk;
    private int[] track;
    private int[] buffer;
    private int position, end;
    private boolean started;
    private int data = 0xff;

    public DriveTable(MachineConfig config, ChannelSink interrupt) {
        this.interrupt = interrupt;
        this.driveCount = config.fddFiles.length;
        this.latency = config.fddWait;
        reset();
    }

    /**
     * The drive numbers 1 to count: a key binding to another is dropped.
     */
    public final static Settings create(int count) {
        String[] drives = new String[count];
        for (int i = 0; i < count; i++) {
            drives[i] = "Drive " + (i + 1);
        }
        return new Settings(drives, 1, 0);
    }

    public final void reset() {
        phase = COMMAND;
        status = RQM;
        busy = commandCount = timer = 0;
        for (int i = 0; i < 4; i++) {
            seekTimers[i] = 0;
            seekResults[i] = -1;
        }
        interrupt.reset();
    }

    public final void setTrace(boolean flag) {
        trace = flag;
    }

    /**
     * The Latency switch: flips whether seeks and transfers take the time of a real drive, and
     * returns the new state.
     */
    public final boolean toggleLatency() {
        latency = !latency;
        return latency;
    }

    /**
     * Advances the seeks and the transfer by the cycles the disk CPU has run, and returns them.
     */
    public final int stepDisk(int cycles) {
        if (busy != 0) {
            for (int i = 0; i < 4; i++) {
                if (seekTimers[i] > 0 && (seekTimers[i] -= cycles) <= 0) {
                    endSeek(i);
                }
            }
        }
        if (timer > 0 && (timer -= cycles) <= 0) {
            timer = 0;
            stepTransfer();
        }
        return cycles;
    }

    // ---- ports

    public final int readStatus() {
        return status | busy;
    }

    public final int readData() {
        if (phase == RESULT) {
            if (resultIndex == 0 && !isSeekEnded()) {
                interrupt.reset();
            }
            int value = result[resultIndex++];
            if (resultIndex == resultLength) {
                phase = COMMAND;
                status = RQM;
            }
            return value;
        }
        if (phase == EXECUTE && (status & (RQM | DIO)) == (RQM | DIO)) {
            interrupt.reset();
            status &= ~RQM;
            started = true;
            nextByte();
        }
        return data;
    }

    public final void writeData(int value) {
        if (phase == COMMAND) {
            command[commandCount++] = value;
            status |= CB;
            if (commandCount == LENGTHS[command[0] & 0x1f]) {
                commandCount = 0;
                execute();
            }
            return;
        }
        if (phase == EXECUTE && (status & (RQM | DIO)) == RQM) {
            interrupt.reset();
            status &= ~RQM;
            started = true;
            buffer[position] = value;
            nextByte();
        }
    }

    /**
     * Reading F8 pulses the terminal count: a running read, write or format ends here, and its
     * result names the sector after the last one transferred.
     */
    public final int readControl() {
        if (phase == EXECUTE) {
            if (started && buffer == track) {
                stepSector();
            }
            endCommand();
        }
        return 0xff;
    }

    // F8: the drive motors; the drives turn whenever they hold a disk
    public final void writeControl(int value) {
        if (trace) {
            Format.log("FDC", "motor " + Format.toHex(value, 1));
        }
    }

    // F4: the drive mode; each drive takes its image's own density, so the mode changes nothing
    public final void writeMode(int value) {
        if (trace) {
            Format.log("FDC", "mode " + Format.toHex(value, 1));
        }
    }

    // ---- commands

    private boolean isReady(int drive) {
        return drive < driveCount && disks[drive] != null;
    }

    private void execute() {
        if (trace) {
            StringBuilder text = new StringBuilder("command");
            for (int i = 0; i < LENGTHS[command[0] & 0x1f]; i++) {
                text.append(' ').append(Format.toHex(command[i], 1));
            }
            Format.log("FDC", text.toString());
        }
        unit = command[1] & 3;
        head = (command[1] >> 2) & 1;
        st0 = unit | head << 2;
        st1 = st2 = 0;
        switch (command[0] & 0x1f) {
            case 0x03: // SPECIFY
                stepTime = (16 - (command[1] >> 4)) * 1000 * MICROSECOND;
                status = RQM;
                return;
            case 0x04: // SENSE DRIVE STATUS
                int st3 = st0 | (cylinders[unit] == 0 ? 0x10 : 0);
                if (isReady(unit)) {
                    st3 |= 0x28 | (disks[unit].readOnly ? 0x40 : 0);
                }
                startResult(st3, -1);
                return;
            case 0x07: // RECALIBRATE
                startSeek(0);
                return;
            case 0x0f: // SEEK
                startSeek(command[2]);
                return;
            case 0x08: // SENSE INTERRUPT STATUS
                for (int i = 0; i < 4; i++) {
                    if (seekResults[i] >= 0) {
                        startResult(seekResults[i], cylinders[i]);
                        seekResults[i] = -1;
                        busy &= ~(1 << i);
                        if (!isSeekEnded()) {
                            interrupt.reset();
                        }
                        return;
                    }
                }
                startResult(0x80, -1);
                return;
            case 0x05: // WRITE DATA
            case 0x06: // READ DATA
                c = command[2];
                h = command[3];
                r = command[4];
                n = command[5];
                eot = command[6];
                break;
            case 0x0a: // READ ID
            case 0x0d: // FORMAT TRACK
                break;
            default:
                startResult(0x80, -1);
                return;
        }
        if (!isReady(unit)) {
            st0 |= 0x48;
            endCommand();
            return;
        }
        disk = disks[unit];
        int index = cylinders[unit] * 2 + head;
        track = index < disk.tracks.length ? disk.tracks[index] : null;
        if ((command[0] & 0x1f) == 0x0a) {
            readId();
            return;
        }
        if ((command[0] & 0x1f) != 0x06 && disk.readOnly) {
            st0 |= 0x40;
            st1 |= 0x02;
            endCommand();
            return;
        }
        phase = EXECUTE;
        status = CB | EXM;
        if ((command[0] & 0x1f) == 0x0d) {
            // FORMAT TRACK takes C, H, R and N of each sector
            c = h = r = 0;
            n = command[2];
            buffer = new int[command[3] * 4];
            position = 0;
            end = buffer.length;
            started = false;
            timer = byteTime();
            return;
        }
        beginSector();
    }

    private void startSeek(int target) {
        status = RQM;
        busy |= 1 << unit;
        seekTargets[unit] = target;
        int steps = Math.abs(target - cylinders[unit]);
        seekTimers[unit] = latency && steps > 0 ? steps * stepTime : 1;
    }

    private boolean isSeekEnded() {
        for (int i = 0; i < 4; i++) {
            if (seekResults[i] >= 0) {
                return true;
            }
        }
        return false;
    }

    private void endSeek(int drive) {
        seekTimers[drive] = 0;
        if (isReady(drive)) {
            cylinders[drive] = seekTargets[drive];
            seekResults[drive] = 0x20 | drive;
        } else {
            seekResults[drive] = 0x68 | drive;
        }
        interrupt.raiseInterrupt(0);
    }

    // READ ID: the ID of the next sector passing under the head
    private void readId() {
        int found = 0;
        for (int i = 0, pos = 0; i < sectorCount(pos); i++, pos = nextHeader(pos)) {
            if (hasDensity(pos)) {
                found++;
            }
        }
        if (found == 0) {
            st0 |= 0x40;
            st1 |= 0x01;
            endCommand();
            return;
        }
        found = rotations[unit]++ % found;
        for (int pos = 0;; pos = nextHeader(pos)) {
            if (hasDensity(pos) && found-- == 0) {
                c = track[pos];
                h = track[pos + 1];
                r = track[pos + 2];
                n = track[pos + 3];
                endCommand();
                return;
            }
        }
    }

    /**
     * Finds sector R of the track and starts its transfer, or ends the command when it is missing
     * or unreadable. READ DATA skips a deleted sector when SK is set.
     */
    private void beginSector() {
        boolean reading = (command[0] & 0x1f) == 0x06;
        int sector;
        for (;;) {
            sector = findSector();
            if (sector < 0) {
                st0 |= 0x40;
                endCommand();
                return;
            }
            if (reading && track[sector + 7] != 0) {
                if ((command[0] & 0x20) != 0) {
                    if (!stepSector()) {
                        st0 |= 0x40;
                        st1 |= 0x80;
                        endCommand();
                        return;
                    }
                    continue;
                }
                st2 |= 0x40;
            }
            break;
        }
        switch (track[sector + 8]) {
            case 0x00:
            case 0x10:
                break;
            case 0xa0: // ID CRC error
                st0 |= 0x40;
                st1 |= 0x20;
                endCommand();
                return;
            case 0xb0: // data CRC error
                if (reading) {
                    st1 |= 0x20;
                    st2 |= 0x20;
                }
                break;
            default: // no data mark
                if (reading) {
                    st0 |= 0x40;
                    st1 |= 0x01;
                    st2 |= 0x01;
                    endCommand();
                    return;
                }
        }
        if (!reading) {
            track[sector + 7] = track[sector + 8] = 0;
            disk.dirty = true;
        }
        int length = track[sector + 14] | track[sector + 15] << 8;
        if (n == 0 && command[8] < length) {
            length = command[8];
        }
        buffer = track;
        position = sector + 16;
        end = position + length;
        started = false;
        timer = byteTime();
    }

    // the offset of the header of sector C H R N in the track, or -1 with MA or ND in ST1
    private int findSector() {
        boolean marks = false;
        for (int i = 0, pos = 0; i < sectorCount(pos); i++, pos = nextHeader(pos)) {
            if (hasDensity(pos)) {
                marks = true;
                if (track[pos] == c && track[pos + 1] == h && track[pos + 2] == r && track[pos + 3] == n) {
                    return pos;
                }
            }
        }
        st1 |= marks ? 0x04 : 0x01;
        return -1;
    }

    // the track's sector count while a header stands at pos, else 0
    private int sectorCount(int pos) {
        if (track == null || pos + 16 > track.length) {
            return 0;
        }
        return track[4] | track[5] << 8;
    }

    private int nextHeader(int pos) {
        return pos + 16 + (track[pos + 14] | track[pos + 15] << 8);
    }

    // whether the sector is recorded in the density (FM or MFM) the command asks for
    private boolean hasDensity(int pos) {
        return (track[pos + 6] == 0) == ((command[0] & 0x40) != 0);
    }

    // Moves C H R to the next sector; false past the last sector of the cylinder.
    private boolean stepSector() {
        if (r != eot) {
            ++r;
            return true;
        }
        r = 1;
        if ((command[0] & 0x80) != 0) {
            h ^= 1;
            head ^= 1;
            if ((h & 1) == 1) {
                return true;
            }
        }
        ++c;
        return false;
    }

    private int byteTime() {
        if (!latency) {
            return 1;
        }
        return disk.is2HD ? BYTE_TIME / 2 : BYTE_TIME;
    }

    private void nextByte() {
        if (++position == end) {
            timer = CRC_TIME;
        } else {
            timer = byteTime();
        }
    }

    // Offers the next byte, or ends the sector once all are through.
    private void stepTransfer() {
        if (phase != EXECUTE) {
            return;
        }
        if (position < end) {
            if ((command[0] & 0x1f) == 0x06) {
                data = buffer[position];
                status |= RQM | DIO;
            } else {
                status |= RQM;
            }
            interrupt.raiseInterrupt(0);
            return;
        }
        if (buffer != track) {
            formatTrack();
            return;
        }
        if ((st1 | (st2 & ~0x40)) != 0) {
            st0 |= 0x40;
            endCommand();
            return;
        }
        if ((st2 & 0x40) != 0) {
            stepSector();
            endCommand();
            return;
        }
        if (!stepSector()) {
            st0 |= 0x40;
            st1 |= 0x80;
            endCommand();
            return;
        }
        int index = cylinders[unit] * 2 + head;
        track = index < disk.tracks.length ? disk.tracks[index] : null;
        beginSector();
    }

    private void formatTrack() {
        int count = buffer.length / 4;
        int size = 128 << (n & 7);
        int[] formatted = new int[count * (16 + size)];
        for (int i = 0, pos = 0; i < count; i++, pos += 16 + size) {
            c = formatted[pos] = buffer[i * 4];
            h = formatted[pos + 1] = buffer[i * 4 + 1];
            r = formatted[pos + 2] = buffer[i * 4 + 2];
            n = formatted[pos + 3] = buffer[i * 4 + 3];
            formatted[pos + 4] = count & 0xff;
            formatted[pos + 5] = count >> 8;
            formatted[pos + 6] = (command[0] & 0x40) != 0 ? 0x00 : 0x40;
            formatted[pos + 14] = size & 0xff;
            formatted[pos + 15] = size >> 8;
            for (int j = 0; j < size; j++) {
                formatted[pos + 16 + j] = command[5];
            }
        }
        int index = cylinders[unit] * 2 + head;
        if (index < disk.tracks.length) {
            disk.tracks[index] = count == 0 ? null : formatted;
            disk.dirty = true;
        }
        endCommand();
    }

    private void endCommand() {
        timer = 0;
        buffer = track = null;
        startResult(st0, -1);
        result[1] = st1;
        result[2] = st2;
        result[3] = c;
        result[4] = h;
        result[5] = r;
        result[6] = n;
        resultLength = 7;
        interrupt.raiseInterrupt(0);
    }

    // a result of one byte, or two when second is not negative
    private void startResult(int first, int second) {
        result[0] = first;
        result[1] = second;
        resultLength = second < 0 ? 1 : 2;
        resultIndex = 0;
        phase = RESULT;
        status = RQM | DIO | CB;
        if (trace) {
            Format.log("FDC", "result " + Format.toHex(first, 1));
        }
    }

    // ---- drives

    /**
     * Puts image slot of file into drive, or with slot -1 (or one that another drive holds) the
     * first image no drive holds, after writing back the image the drive held; a null file only
     * empties the drive, and a file that does not exist is made as a blank 2D image. Returns the
     * file taken, or its directory when it holds no free image.
     */
    public final File exportDisk(int drive, File file, int slot) {
        String tag = "FDD:" + (drive + 1);
        if (disks[drive] != null) {
            DumpFormats.saveFile(tag, disks[drive]);
            disks[drive] = null;
            files[drive] = null;
            names[drive] = null;
            slots[drive] = -1;
        }
        if (file == null) {
            return null;
        }
        if (!file.exists()) {
            D88Disk.createBlank(tag, file, 0, new int[17]);
        }
        String[] titles = D88Disk.listTitles(tag, file);
        if (titles == null) {
            return Format.parentOf(file);
        }
        if (slot < 0 || slot >= titles.length || isHeld(file, slot)) {
            for (slot = 0; slot < titles.length && isHeld(file, slot); slot++) {
            }
            if (slot == titles.length) {
                return Format.parentOf(file);
            }
        }
        disks[drive] = D88Disk.load(tag, new DiskData(), file, slot);
        files[drive] = file;
        names[drive] = titles;
        slots[drive] = slot;
        rotations[drive] = 0;
        return file;
    }

    private boolean isHeld(File file, int slot) {
        for (int i = 0; i < 4; i++) {
            if (slots[i] == slot && file.equals(files[i])) {
                return true;
            }
        }
        return false;
    }

    // the image slot the drive holds, or -1
    public final int getDiskStatus(int drive) {
        return slots[drive];
    }

    // the titles of the images in the drive's file
    public final String[] getDiskNames(int drive) {
        return names[drive];
    }

    // the drive's two labels: the file name, and the image title with the file name
    public final String[] getDiskFiles(int drive) {
        if (disks[drive] == null) {
            return null;
        }
        return new String[] { disks[drive].fileName, disks[drive].displayName };
    }

    // writes each changed image back to its file
    public final void flushDisk() {
        for (int i = 0; i < 4; i++) {
            if (disks[i] != null) {
                DumpFormats.saveFile("FDD:" + (i + 1), disks[i]);
            }
        }
    }
}

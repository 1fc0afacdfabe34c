package hal8999.tape.convert;

import java.util.ArrayList;

/**
 * The tape in memory. The converters write into it entry by entry; the cassette deck reads it back
 * one byte period at a time. Tape time runs at 4800 ticks a second. A cell holds a byte, or -1 where
 * the line carries no character (a mark or a blank), which the deck reads as its fill value.
 */
public final class CasSink
{
	/**
	 * The *USART baud codes 1 to 14 as bits a second.
	 */
	private static final int[] BAUDS = { 0, 110, 220, 150, 300, 600, 1200, 2400, 450, 900, 1800, 125, 250, 500, 1000 };

	/**
	 * The leader, mark, space and blank length that -1 stands for: two seconds.
	 */
	private static final int DEFAULT_TICKS = 9600;

	private static final class Entry
	{
		String descriptor, title, header;
		int start, leader, timing, rate, state, format;
		final ArrayList<String> headers = new ArrayList<String>();
	}

	private int[] cells = new int[4096];
	private int size;
	private int head;
	/**
	 * The head when the deck last passed a cell on; the tape is empty once that is its end.
	 */
	private int delivered;
	private int entryNumber;
	private final ArrayList<Entry> entries = new ArrayList<Entry>();

	// Writer settings, -1 for the default; each entry keeps those in force when it starts.
	private int timing = -1, leader = -1, format = -1, state = -1, rate = -1;
	private String title, header;

	public final StringBuilder text = new StringBuilder();
	public String keyName, panelName;

	// Writer

	public void write(int data)
	{
		if (size == cells.length)
		{
			int[] grown = new int[size * 2];
			System.arraycopy(cells, 0, grown, 0, size);
			cells = grown;
		}
		cells[size++] = data;
	}

	/**
	 * Ends a conversion: the head goes back to the start of the tape.
	 */
	public void close()
	{
		head = 0;
		entryNumber = 0;
	}

	/**
	 * Ticks a byte takes, for the entries that follow; -1 takes it from the baud rate.
	 */
	public void setTiming(int ticks)
	{
		timing = ticks;
	}

	/**
	 * Ticks of carrier before the next entry's first byte, timed when play starts at that entry.
	 */
	public void setLeader(int ticks)
	{
		leader = ticks;
	}

	/**
	 * The format of the entries that follow (RateGenerator's types), -1 for the default, type 0.
	 */
	public void setFormat(int type)
	{
		format = type;
	}

	/**
	 * The USART frame: the *USART character size code (0, 32, 64, 96 for 8 to 5 bits) ored with the
	 * parity code (256 odd, 512 even); -1 is 8 bits without parity.
	 */
	public void setState(int frame)
	{
		state = frame;
	}

	public void setUsart(int baud, int charSize, int parity)
	{
		// -1 keeps the setting in force.
		if (baud != -1)
			rate = baud;
		int frame = (state == -1) ? 0 : state;
		if (charSize != -1)
			frame = (frame & ~96) | charSize;
		if (parity != -1)
			frame = (frame & ~768) | parity;
		state = frame;
	}

	/**
	 * The baud code in force, -1 when the tape leaves the rate to the machine.
	 */
	public int getRate()
	{
		return rate;
	}

	/**
	 * A new entry at the end of the tape. descriptor is the script line that makes it; path and
	 * offset (where the file and its data are) are not kept.
	 */
	public void startEntry(String descriptor, String path, long offset)
	{
		Entry entry = new Entry();
		entry.descriptor = descriptor;
		entry.start = size;
		entry.leader = (leader == -1) ? DEFAULT_TICKS : leader;
		entry.timing = timing;
		entry.rate = rate;
		entry.state = state;
		entry.format = format;
		entry.title = title;
		// A "##" header names this entry only.
		entry.header = header;
		header = null;
		entries.add(entry);
	}

	public void addHeader(String text)
	{
		entries.get(entries.size() - 1).headers.add(text);
	}

	/**
	 * The header is the kind and the detail; the entry keeps the format (setFormat).
	 */
	public static String makeHeader(String kind, int format, String detail)
	{
		return kind + " " + detail;
	}

	public static String textDetail(String text)
	{
		// Names are padded with spaces to their field.
		return text.trim();
	}

	public static String sizeDetail(int size)
	{
		return size + " bytes";
	}

	public void setHeader(String text)
	{
		header = text;
	}

	public void setTitle(String text)
	{
		title = text;
	}

	public void writeText(String line)
	{
		text.append(line);
	}

	public void writeMark(int ticks)
	{
		writeLine(ticks, -1);
	}

	public void writeSpace(int ticks)
	{
		writeLine(ticks, 0);
	}

	public void writeBlank(int ticks)
	{
		writeLine(ticks, -1);
	}

	/**
	 * A steady line for the given ticks, as one cell a byte period at the settings in force (600
	 * baud when the tape sets no rate).
	 */
	private void writeLine(int ticks, int cell)
	{
		if (ticks == -1)
			ticks = DEFAULT_TICKS;
		int period = period(timing, rate, state, 0, 0);
		if (period == 0)
			period = period(timing, rate, state, 0, 8);
		for (int n = ticks / period; n > 0; n--)
			write(cell);
	}

	/**
	 * An index point: an entry of its own that plays from here without a leader.
	 */
	public void writeIndex(int number)
	{
		int lead = leader;
		leader = 0;
		startEntry("*INDEX" + (number == -1 ? "" : "\t" + number), null, -1L);
		leader = lead;
		addHeader("INDEX" + (number == -1 ? "" : " " + number));
	}

	public void writeKey(String name)
	{
		keyName = name;
	}

	public void writePanel(String name)
	{
		panelName = name;
	}

	// Reader

	/**
	 * The cell at the head, moving on; -1 past the end.
	 */
	public int read()
	{
		if (head >= size)
			return -1;
		int cell = cells[head++];
		while (entryNumber < entries.size() && entries.get(entryNumber).start < head)
			entryNumber++;
		return cell;
	}

	/**
	 * True once the last cell has been delivered (deliver), not as soon as it has been read.
	 */
	public boolean isEmpty()
	{
		return delivered >= size;
	}

	/**
	 * The cells read so far have reached the machine.
	 */
	public void deliver()
	{
		delivered = head;
	}

	/**
	 * Ticks a byte takes at the head: the entry's timing if it has one, else a frame of bits (0 for
	 * the entry's USART frame) at bitTicks ticks a bit (0 for the entry's baud rate). 0 when neither
	 * the tape nor the caller gives a rate.
	 */
	public int period(int bits, int bitTicks)
	{
		Entry entry = current();
		return (entry == null) ? period(-1, -1, -1, bits, bitTicks)
				: period(entry.timing, entry.rate, entry.state, bits, bitTicks);
	}

	private static int period(int timing, int rate, int state, int bits, int bitTicks)
	{
		if (timing > 0)
			return timing;
		if (bitTicks == 0)
		{
			if (rate <= 0)
				return 0;
			bitTicks = 4800 / BAUDS[rate];
		}
		if (bits == 0)
		{
			// A start bit, 8 to 5 data bits, the parity bit if any, and two stop bits.
			int frame = (state == -1) ? 0 : state;
			bits = 1 + 8 - (frame >> 5 & 3) + ((frame & 768) == 0 ? 0 : 1) + 2;
		}
		return bits * bitTicks;
	}

	/**
	 * The leader of the entry that starts at the head; 0 inside an entry.
	 */
	public int leaderLength()
	{
		Entry entry = current();
		return (entry != null && entry.start == head) ? entry.leader : 0;
	}

	/**
	 * The number (from 1) of the entry the head is in, 0 before the first. An entry that starts
	 * where another does is entered by seek only.
	 */
	public int entryAt()
	{
		return entryNumber;
	}

	/**
	 * The format of the entry the head is in.
	 */
	public int getFormat()
	{
		Entry entry = current();
		return (entry == null || entry.format == -1) ? 0 : entry.format;
	}

	private Entry current()
	{
		return (entryNumber == 0) ? null : entries.get(entryNumber - 1);
	}

	/**
	 * Moves the head to the start of entry number (from 1, kept within the list), or to the start
	 * of a tape without entries.
	 */
	public void seek(int number)
	{
		entryNumber = Math.max(0, Math.min(number, entries.size()));
		head = (entryNumber == 0) ? 0 : entries.get(entryNumber - 1).start;
		delivered = head;
	}

	/**
	 * One line an entry: its title where it changes, then the "##" header, or else the headers
	 * the converters gave, or else the descriptor.
	 */
	public String[] list()
	{
		String[] labels = new String[entries.size()];
		String last = null;
		for (int i = 0; i < labels.length; i++)
		{
			Entry entry = entries.get(i);
			StringBuilder label = new StringBuilder();
			if (entry.title != null && !entry.title.equals(last))
				label.append(entry.title).append(" : ");
			last = entry.title;
			if (entry.header != null)
				label.append(entry.header);
			else if (entry.headers.isEmpty())
				label.append(entry.descriptor);
			else
				label.append(String.join(" / ", entry.headers));
			labels[i] = label.toString().replace('\t', ' ');
		}
		return labels;
	}
}

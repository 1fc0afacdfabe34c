package font.truetype;


/**
 * A labelled option list behind a menu. Each label has a code, the number its command carries
 * ("Doubler=-1", "MODE:10"); a null label is a gap with no item. In a list, value is the code of
 * the chosen item; in a flag list, value is a bit mask and each label names the bit its code
 * gives, an item being on while its bit is clear. A list without labels takes any number from
 * its first value up.
 */
public class Settings
{
	public final String[] items;

	/**
	 * The code of each label; in a flag list the bit number, below 0 for an entry with no bit.
	 */
	public final int[] codes;

	public final boolean flags;

	/**
	 * The number of labels that are not null.
	 */
	public int length;

	public int value;

	private final int first;

	/**
	 * A list whose codes are the label indexes.
	 */
	public Settings(String[] items, int value)
	{
		this(items, 0, value);
	}

	/**
	 * A list whose codes count from base: base -3 makes the labels -3, -2, ...
	 */
	public Settings(String[] items, int base, int value)
	{
		this(items, indexes(items.length, base, 1), false, value);
	}

	/**
	 * A list whose codes count down to 0 when descending, as in labels "5", "4", ... "0".
	 */
	public Settings(String[] items, boolean descending, int value)
	{
		this(items, descending ? indexes(items.length, items.length - 1, -1) : indexes(items.length, 0, 1), false, value);
	}

	/**
	 * A flag list; bits null gives label i bit i.
	 */
	public Settings(String[] items, int[] bits, int value)
	{
		this(items, bits == null ? indexes(items.length, 0, 1) : bits, true, value);
	}

	/**
	 * A list of numbers, each shown as prefix + number + suffix; the codes are the numbers.
	 */
	public Settings(int[] numbers, String prefix, String suffix, int value)
	{
		this(labels(numbers, prefix, suffix), numbers, false, value);
	}

	/**
	 * A number from first up, with no labels.
	 */
	public Settings(int first, int value)
	{
		this(new String[0], new int[0], false, value, first);
	}

	private Settings(String[] items, int[] codes, boolean flags, int value)
	{
		this(items, codes, flags, value, 0);
	}

	private Settings(String[] items, int[] codes, boolean flags, int value, int first)
	{
		this.items = items;
		this.codes = codes;
		this.flags = flags;
		this.value = value;
		this.first = first;
		int n = 0;
		for (String item : items) {
			if (item != null) {
				n++;
			}
		}
		length = n;
	}

	private static int[] indexes(int n, int start, int step)
	{
		int[] codes = new int[n];
		for (int i = 0; i < n; i++) {
			codes[i] = start + i * step;
		}
		return codes;
	}

	private static String[] labels(int[] numbers, String prefix, String suffix)
	{
		String[] labels = new String[numbers.length];
		for (int i = 0; i < numbers.length; i++) {
			labels[i] = prefix + numbers[i] + suffix;
		}
		return labels;
	}

	/**
	 * Whether some label has the code v; without labels, whether v is not below the first value.
	 */
	private boolean hasCode(int v)
	{
		if (items.length == 0) {
			return v >= first;
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && codes[i] == v) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the label of code v: it gets no item, and v is no longer taken.
	 */
	public void disable(int v)
	{
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && codes[i] == v) {
				items[i] = null;
				length--;
			}
		}
	}

	/**
	 * Takes v when it is a code of the list (a flag list takes any mask) and returns the value
	 * then held.
	 */
	public int setValue(int v)
	{
		if (flags || hasCode(v)) {
			value = v;
		}
		return value;
	}

	/**
	 * Whether the number of a command "X=n" is no code of the list (a flag list has none): true
	 * drops a key binding to it. A command with no number gives false; the value stays.
	 */
	public boolean parseValue(String command)
	{
		int v;
		try {
			v = Format.getInt(command);
		} catch (NumberFormatException e) {
			return false;
		}
		return flags || !hasCode(v);
	}

	/**
	 * Whether a command "X:n" names no label's code (in a flag list, no bit): true drops a key
	 * binding to it. A command with no number, as "FDD:*", gives false; the value stays.
	 */
	public boolean parseFlags(String command)
	{
		int n;
		try {
			n = Format.parseIndex(command);
		} catch (NumberFormatException e) {
			return false;
		}
		return (flags && n < 0) || !hasCode(n);
	}
}

package font.truetype;


/**
 * A configuration or data file that cannot be used. The message reads "tag : message (where)",
 * where names the file or the line that failed; a null tag or where is left out.
 */
public class ConfigException extends Exception
{
	public ConfigException(String message)
	{
		super(message);
	}

	public ConfigException(String tag, String message)
	{
		this(tag, message, null);
	}

	/**
	 * @param where a File or a text such as the failing line
	 */
	public ConfigException(String tag, String message, Object where)
	{
		super(text(tag, message, where));
	}

	/**
	 * detail follows the message on the next line.
	 */
	public ConfigException(String tag, String message, String detail, Object where)
	{
		this(tag, message + "\n" + detail, where);
	}

	public ConfigException(String tag, Throwable cause)
	{
		this(tag, cause, null);
	}

	public ConfigException(String tag, Throwable cause, Object where)
	{
		super(text(tag, cause.toString(), where), cause);
	}

	/**
	 * The same error, told again for the file it came from.
	 */
	public ConfigException(ConfigException cause, Object where)
	{
		super(text(null, cause.getMessage(), where), cause);
	}

	private static String text(String tag, String message, Object where)
	{
		return (tag == null ? "" : tag + " : ") + message + (where == null ? "" : " (" + where + ")");
	}
}

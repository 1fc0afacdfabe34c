/*
 * Maps bus slots 0x05 to 0x0A to an interrupt level and a label, each depending on whether the
 * slot is forwarded. interruptLevel uses -1 for "no level", and describeBoard builds a bracketed
 * label from three parallel arrays indexed by slot minus 0x05.
 */
package hal.sound.boards;

public final class IntLevelTable
{
	private static String[]	boardIds	= new String[] { "B05", "B06", "B07", "B08", "B09", "B10" };
							
	private static String[]	levelNamesOn	= new String[] { "80:INT0(lv=7)", "80:INT1(lv=6)", "80:INT2(lv=5)",
					"80:INT3(lv=4)", "80:INT4(lv=3)", "80:MWAIT     " };
							
	private static String[]	levelNamesOff	= new String[] { null, null, "88:MWAIT     ", "88:INT4(lv=3)",
					"88:INT3(lv=4)", "88:INT2(lv=5)" };
							
	/**
	 * Forwarded slots 0x05 to 0x09 give levels 7 down to 3. Unforwarded slots 0x08, 0x09 and 0x0A
	 * give 3, 4 and 5. Any other pair gives -1; for example, slot 0x08 gives 4 forwarded and 3
	 * not.
	 */
	static final int interruptLevel(int slot, boolean forwarded)
	{
		int level;
		switch (slot) {
			case 0x05:
				level = forwarded ? 7 : -1;
				break;
			case 0x06:
				level = forwarded ? 6 : -1;
				break;
			case 0x07:
				level = forwarded ? 5 : -1;
				break;
			case 0x08:
				level = forwarded ? 4 : 3;
				break;
			case 0x09:
				level = forwarded ? 3 : 4;
				break;
			case 0x0A:
				level = forwarded ? -1 : 5;
				break;
			default:
				level = -1;
				break;
		}
		return level;
	}
	
	static final String describeBoard(int slot, boolean forwarded)
	{
	    // Slot 0x07 gives index 2, so "B07" with "80:INT2(lv=5)" or "88:MWAIT     "; a slot
	    // outside 0x05 to 0x0A runs past the arrays.
	    int index = slot - 0x05;
		return new StringBuffer("[ ").append(boardIds[index]).append(" -> ")
				.append(forwarded ? levelNamesOn[index] : levelNamesOff[index]).append(" ]").toString();
	}
	
}

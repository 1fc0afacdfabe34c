/*
 * Extends the clock with a two-digit year in bits 40 to 47, making transfers 48 bits long. After
 * bit 47, writeBit and advanceBit end the transfer themselves, setting shift to -1 and storing a
 * mode value. setModeFlag stores a mode that setMode(7) checks. February gets 29 days in year 00
 * or any year divisible by 4.
 */
package app.clock;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 年の桁も扱うクロックデバイス (RTC) です。
 */

public final
class RtcYearClock extends RtcClock {

	/**
	 * 年 (10の位)
	 */
	private int yearTens;

	/**
	 * 年 (1の位)
	 */
	private int yearUnits;

	/**
	 * モード
	 */
	private int mode;



	/** 
	 * リセットを行います。<br>
	 */
	final
	void init(){
		// Called from the base constructor before this class's field initializers. The year fields
		// have no initializers, so the values set here are kept.
		Calendar cal = new GregorianCalendar();

		secondsUnits = cal.get(Calendar.SECOND);
		minutesUnits = cal.get(Calendar.MINUTE);
		hoursUnits = cal.get(Calendar.HOUR_OF_DAY);
		daysUnits = cal.get(Calendar.DAY_OF_MONTH);
		weekday = cal.get(Calendar.DAY_OF_WEEK)-1;
		month = cal.get(Calendar.MONTH)+1;
		yearUnits = cal.get(Calendar.YEAR)%100;

		secondsTens = secondsUnits / 10; secondsUnits %= 10;
		minutesTens = minutesUnits / 10; minutesUnits %= 10;
		hoursTens = hoursUnits / 10;  hoursUnits %= 10;
		daysTens = daysUnits / 10;   daysUnits %= 10;
		yearTens = yearUnits / 10;   yearUnits %= 10;
	}

	/** 
	 * シフト状態を初期化します。
	 */
	public final 
	int beginFrame(){
		mode = 0;
		return super.beginFrame();
	}

	/** 
	 * ビット操作モードに入ります。このメソッドから、
	 * シフト位置を返します。
	 */
	public final 
	int setMode(int modebit){

		switch (modebit & 0x7){

		case 0x1 :
			shift = 0;
			break;

		case 0x7 :

			// Mode 1 restarts the transfer at position 0. Any other mode ends it with shift -1,
			// and mode 2 unpacks the written bits first.
			switch(mode) {
			case 1:
				shift = 0;
				return shift;

			case 2:
				unpackBcd();
			}

			shift = -1;
			break;

		case 0x2 :	// 書き込みデータを反映
			unpackBcd();
			break;

		default  :
			shift = -1;
		}

		return shift;
	}

	/**
	 * モードを設定します。
	 */
	public final 
	boolean setModeFlag(int modebit){
		mode = modebit;
		return true;
	}


	/** 
	 * BCDデータの指定ビットを書き換えます。
	 */
	public final 
	int writeBit(boolean disb){
		if (shift==0) bitMask=1L;

		if (disb) packedBcd |= bitMask;
		else packedBcd &= ~bitMask;

		bitMask<<=1;

		// The 48th bit closes the transfer, and advanceBit does the same with 48. Neither 32 nor
		// 48 is 1 or 2, so a later setMode(7) only ends the transfer unless setModeFlag runs
		// again.
		if (++shift!=48) return shift;
		mode = 32;
		return shift = -1;
	}


	private
	void unpackBcd(){
		secondsUnits = (int)(packedBcd&0xfL);
		secondsTens = (int)((packedBcd>>>4)&0xfL);
		minutesUnits = (int)((packedBcd>>>8)&0xfL);
		minutesTens = (int)((packedBcd>>>12)&0xfL);
		hoursUnits = (int)((packedBcd>>>16)&0xfL);
		hoursTens = (int)((packedBcd>>>20)&0xfL);
		daysUnits = (int)((packedBcd>>>24)&0xfL);
		daysTens = (int)((packedBcd>>>28)&0xfL);
		weekday = (int)((packedBcd>>>32)&0xfL);
		month = (int)((packedBcd>>>36)&0xfL);
		yearUnits = (int)((packedBcd>>>40)&0xfL);
		yearTens = (int)((packedBcd>>>44)&0xfL);

		carryYears(carryMonths(carryDays(carryHours(carryMinutes(carrySeconds())))));

		tickCount = 0;
	}

	/** 
	 * BCDデータのビットシフト回数を進めます。
	 */
	public final 
	int advanceBit(){

		if (++shift!=48) return shift;
		mode = 48;
		return shift = -1;
	}


	/** 
	 * BCDデータの指定ビットの値を読み取ります。
	 */
	public final 
	int readBit(){
		if (shift==-1) return (int)(packedBcd & 0x01L);

		if (shift==0){
			packedBcd
				= (((((((((((((((long)yearTens)<<
					   4)|yearUnits)<<
					   4)|month)<<
					   4)|weekday)<<
					   4)|daysTens)<<
					   4)|daysUnits)<<
					   4)|hoursTens)<<
					   4)|hoursUnits;
			packedBcd = (packedBcd<<8)
						| minutesTens<<4 | minutesUnits;
			packedBcd = (packedBcd<<8)
						| secondsTens<<4 | secondsUnits;
		}

		return (int)((packedBcd >> shift) & 0x01L);
	}


	private
	void carryYears(boolean carries){//年
		// Written nibbles are normalized here too: units above 9 become 0 and raise tens, and tens
		// above 9 wrap the year to 00, so 99 plus one gives 00.
		if (carries) yearUnits++;

		if (yearUnits > 9) {
			yearUnits=0;
			yearTens++;//年増加
		}
		if (yearTens > 9) {
			yearTens=yearUnits=0;
		}
	}


	protected final 
	int getDays(){ //2月は閏年なら29日
		// Year 24 gives 24 % 4 = 0, so February has 29 days. Year 23 leaves 3, giving 28. Year 00
		// also gets 29.
		if (month!=2
			   || (((yearTens*10+yearUnits)%4 > 0)
			   && (yearTens+yearUnits > 0)))
			return daysPerMonth[month];

		//年が00または4の倍数

		return daysPerMonth[month]+1;
	}


	/**
	 * 600回の呼び出しごとに1秒進めます。
	 */
	public final 
	void tick(){

		if (++tickCount < 600) return;
		tickCount = 0;

		secondsUnits++;
		if (!carrySeconds()) return;
		if (!carryMinutes(true)) return;
		if (!carryHours(true)) return;
		weekday = (weekday + 1) % 7;
		if (!carryDays(true)) return;
		if (!carryMonths(true)) return;
		carryYears(true);
	}


}

/*
 * Emulates a real-time clock that keeps the time as one field per decimal digit and exchanges it
 * bit by bit as a packed BCD value. setMode(1) starts a transfer at position 0. readBit then
 * snapshots the digits and returns one bit, and advanceBit or writeBit moves the position on.
 * setMode(2) unpacks written bits into the digits and normalizes them through the carry chain.
 * tick adds one second every 600 calls and ripples carries up to the month.
 */
package app.clock;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 時計デバイス (RTC) の振舞いをエミュレートします。
 */

public
class RtcClock {

	/**
	 * BCD年月日
	 */
	long packedBcd;

	/**
	 * ビットマスク値
	 */
	long bitMask;

	/**
	 * BCDデータのビットシフト回数
	 */
	int shift;

	/**
	 * 秒 (10の位)
	 */
	int secondsTens;

	/**
	 * 秒 (1の位)
	 */
	int secondsUnits;

	/**
	 * 分 (10の位)
	 */
	int minutesTens;

	/**
	 * 分 (1の位)
	 */
	int minutesUnits;

	/**
	 * 時 (10の位)
	 */
	int hoursTens;

	/**
	 * 時 (1の位)
	 */
	int hoursUnits;

	/**
	 * 日 (10の位)
	 */
	int daysTens;

	/**
	 * 日 (1の位)
	 */
	int daysUnits;

	/**
	 * 曜日
	 */
	int weekday;

	/**
	 * 月
	 */
	int month;

	/**
	 * 精度調整用のTickカウンタ
	 */
	int tickCount;

	/**
	 * 各月の日数値
	 */
	static final int[] daysPerMonth = {
		31, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31, 31, 31, 31 ,
	};

	/**
	 * 日付変化ルール
	 */
	private static int[][] dayTransitions = {
		{ 1, 1, 1, 2 },
		{ 1, 1, 1, 5 },
		{ 1, 1, 6, 5 },
		{ 1, 1, 4, 5 },
	};


	/** 
	 * 構築します。<br>
	 */
	public RtcClock(){
		// Dispatches to a subclass override when there is one, and that override runs before the
		// subclass's field initializers.
		init();
	}


	/** 
	 * リセットを行います。<br>
	 */
	void init(){
		Calendar cal = new GregorianCalendar();

		secondsUnits = cal.get(Calendar.SECOND);
		minutesUnits = cal.get(Calendar.MINUTE);
		hoursUnits = cal.get(Calendar.HOUR_OF_DAY);
		daysUnits = cal.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK runs 1 to 7, so weekday ends up 0 to 6, the range tick keeps with modulo 7.
		// MONTH is zero-based, so the month here is 1 to 12.
		weekday = cal.get(Calendar.DAY_OF_WEEK)-1;
		month = cal.get(Calendar.MONTH)+1;

		secondsTens = secondsUnits / 10; secondsUnits %= 10;
		minutesTens = minutesUnits / 10; minutesUnits %= 10;
		hoursTens = hoursUnits / 10;  hoursUnits %= 10;
		daysTens = daysUnits / 10;   daysUnits %= 10;
	}

	/** 
	 * シフト状態を初期化します。
	 */
	public
	int beginFrame(){
		tickCount = 0;
		// -1 marks no active transfer: readBit then returns bit 0 of packedBcd without taking a
		// new snapshot.
		shift = -1;

		return shift;
	}


	/** 
	 * ビット操作モードに入ります。このメソッドから、
	 * シフト位置を返します。
	 */
	public
	int setMode(int modebit){

		// Only the low three bits count. Value 2 leaves the position unchanged and returns it, and
		// any value other than 1 or 2 ends the transfer.
		switch (modebit&0x7){

		case 0x1 :	// シフト開始

			shift = 0;
			break;

		case 0x2 :	// 書き込みデータを反映

			regrdRtc();
			break;

		default  :

			shift = -1;
		}

		return shift;
	}

	/**
	 * モードを設定します。このクラスでは何もしません。
	 */
	public
	boolean setModeFlag(int modebit){
		return false;
	}


	/** 
	 * BCDデータの指定ビットを書き換えます。
	 */
	public
	int writeBit(boolean disb){
		// Position 0 restarts the mask at bit 0, so bits are written least significant first, with
		// the mask moving one bit left per call in step with shift.
		if (shift==0) bitMask=1L;

		if (disb) packedBcd |= bitMask;
		else packedBcd &= ~bitMask;

		bitMask<<=1;

		return ++shift;
	}


	/** 
	 * BCDデータのビットシフト回数を進めます。
	 */
	public
	int advanceBit(){
		return ++shift;
	}


	/** 
	 * BCDデータの指定ビットの値を読み取ります。
	 */
	public
	int readBit(){
		if (shift==-1) return (int)(packedBcd & 0x01L);

		// The snapshot is taken once, at position 0, so later bits stay consistent even if tick
		// runs meanwhile. From bit 0 the layout is seconds units and tens, minutes units and tens,
		// hours units and tens, day units and tens, then weekday, with month at bits 36 to 39.
		if (shift==0){
			packedBcd
				= (((((((((((long)month)<<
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


	/**
	 * 書き込まれたBCDデータを各桁に展開します。
	 */
	private
	void regrdRtc(){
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

		// The chain adds nothing itself. Out-of-range digits are cleared, and a seconds tens of 6
		// or 7 becomes 0 and counts as one minute, which can ripple further.
		carryMonths(carryDays(carryHours(carryMinutes(carrySeconds()))));

		tickCount = 0;
	}


	protected final
	boolean carrySeconds(){//秒10位増加

		// Only units 10, 11, 14 and 15 match. For example, 9 plus one gives 10, which becomes
		// units 0 with tens raised.
		if (secondsUnits>7
			   && (secondsUnits & 0x03)>1) {
			secondsUnits=0;
			secondsTens++;
		}

		secondsTens &= 0x07;//3bit
		// Tens is kept to three bits, so 6 or 7 is a minute carry: 59 s plus one gives tens 6,
		// which is reset to 0 and returns true.
		boolean clock10s = secondsTens>5;
		if (clock10s) secondsTens=0;

		return clock10s;
	}

	protected final
	boolean carryMinutes(boolean freecarryon){//分

		if (freecarryon){
			// With a carry in, units 9, 10, 11, 13, 14 and 15 roll to 0 and raise tens, so 09
			// becomes 10. Without a carry, 10, 11, 14 and 15 are cleared and tens is unchanged.
			if (minutesUnits>7
				   && (minutesUnits & 0x03)>0) {
				minutesUnits=0;
				minutesTens++;
			} else minutesUnits++;//1分増加
		} else if (minutesUnits>7
			   && (minutesUnits & 0x03)>1) minutesUnits=0;

		minutesTens &= 0x07;
		boolean clock10m = minutesTens>5;
		if (clock10m) minutesTens=0;

		return clock10m;
	}

	protected final
	boolean carryHours(boolean calc24){
		hoursTens &= 0x03;

		// For tens 0 or 1, units 9 or 13 roll to 0 and raise tens (09 to 10, 19 to 20). This
		// branch never returns a day carry.
		if (hoursTens < 2) {//1x

			if (hoursUnits > 7
				   && (hoursUnits & 0x03)>1) hoursUnits=0;

			if (calc24) {
				if ((hoursUnits & 0x0b)==9) {
					hoursUnits=0;
					hoursTens++;
				} else hoursUnits++;//1時増加
			}

			return false;
		} 

		//2x
		if ((hoursUnits & 0x07)>3) {
			hoursUnits=0;
			hoursTens=0;
		} else if (hoursUnits > 9) hoursUnits=0;

		if (calc24) {
			if (calc24 = (hoursUnits==3)) {
				hoursUnits=0;
				hoursTens=0;
			} else if (hoursUnits==9) {
				hoursUnits=0;
				hoursTens++;
			} else hoursUnits++;//1時増加
		}

		return calc24;
	}

	protected final
	boolean carryDays(boolean stcdown){//日

		daysTens &= 0x03;
		if (!stcdown) {
			if (daysUnits > 7
					&& (daysUnits & 0x03)>1) daysUnits &= 1;
			return false;
		} 

		boolean wrapped;
		// The row is 31 minus the month length (31 down to 28 gives rows 0 to 3) and the column is
		// daysTens. For example, a 30-day month at day 3x yields 5 and jumps to day 1.
		switch (dayTransitions[31-getDays()][daysTens]) {
		case 5://月末で1日へ
			daysUnits=1;
			daysTens=0;
			return true;

		case 4://28日の月 20日台
			if (daysUnits > 7
					&& (daysUnits & 0x03)>1) daysUnits &= 1;
			if (wrapped = (daysUnits>7)) {
				daysUnits=1;
				daysTens=0;
			} else {
				daysUnits++;
				daysTens &= 0x03;//1日増加
			}
			return wrapped;
		case 2://31日の月 30日台
			if (daysUnits > 7
					&& (daysUnits & 0x03)>1) daysUnits &= 1;
			if (wrapped = ((daysUnits & 0x03)>0)) {
				daysUnits=1;
				daysTens=0;
			} else {
				daysUnits++;
				daysTens &= 0x03;//1日増加
			}
			return wrapped;
		case 6://29日の月 20日台
			if (daysUnits > 7
					&& (daysUnits & 0x03)>1) daysUnits &= 1;
			if (wrapped = ((daysUnits & 0x0b)==9)) {
				daysUnits=1;
				daysTens=0;
			} else {
				daysUnits++;
				daysTens &= 0x03;//1日増加
			}
			return wrapped;
		default://月内
			if (daysUnits > 7
					&& (daysUnits & 0x03)>1) daysUnits &= 1;
			if ((daysUnits & 0x0b)==9) {
				daysUnits=0;
				daysTens++;
			} else daysUnits++;//1日増加
			daysTens &= 0x03;
			return false;
		}
	}

	protected final
	boolean carryMonths(boolean stcdown){//月
		// Months 13 and 15 are reset to 1 first. With a carry, month 12 or above becomes 1 and
		// returns a year carry.
		if ((month & 0x0d)==13) month=1;

		if (!stcdown) return false;

		if (stcdown = (month>11)) month=1;
		else month++;//月増加

		return stcdown;
	}

	protected
	int getDays(){//日数
		return daysPerMonth[month];
	}


	/**
	 * 600回の呼び出しごとに1秒進めます。
	 */
	public
	void tick(){

		// Each stage returns early when it yields no carry, and weekday advances only when the
		// hour wraps from 23 to 00.
		if (++tickCount < 600) return;
		tickCount = 0;

		secondsUnits++;
		if (!carrySeconds()) return;
		if (!carryMinutes(true)) return;
		if (!carryHours(true)) return;
		weekday = (weekday + 1) % 7;
		if (!carryDays(true)) return;
		if (!carryMonths(true)) return;
	}


}

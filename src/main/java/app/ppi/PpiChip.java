/*
 * Emulates an 8255-style parallel interface. A control word sets the mode and direction of port
 * groups A and B, and each port access goes to the bus according to those settings. Input bits
 * come live from the bus. portCShadow holds the port C bits the chip keeps itself, which mode 1
 * and 2 accesses set or clear. Writes are latched so the readLatch methods can report output
 * values. With debug on, every reset and mode change prints the configuration.
 */
package app.ppi;

import hal8999.core.ClockSource;
import font.truetype.Format;

/**
 * 8255等のプログラマブルペリフェラルインタフェースをエミュレートします。
 */

public
final class PpiChip {

	/** ポートA読み取り値 */
	private int valueA;
	/** ポートB読み取り値 */
	private int valueB;
	/** ポートAラッチ値 */
	private int latchA;
	/** ポートBラッチ値 */
	private int latchB;

	/** ポートCの内部値 */
	private int portCShadow;

	/** ポートAグループのモード */
	private int groupAMode;
	/** ポートBグループのモード */
	private int groupBMode;
	/** 入力フィールド = ポートA */
	private boolean portAIn;
	/** 入力フィールド = ポートB */
	private boolean portBIn;
	/** 入力フィールド = ポートC(上位) */
	private boolean portCHiIn;
	/** 入力フィールド = ポートC(下位) */
	private boolean portCLoIn;

	/** 接続先バス */
	private ClockSource bus;
	/** バスのデバイス番号 */
	private final int channel;

	/** デバグガイド有効フラグ */
	private final boolean debug;
	/** デバグガイド表記用ラベル */
	private final String label;


	/** 
	 * 構築します。<br>
	 */
	public PpiChip(ClockSource bus,String label){
		this(-1, bus, label);
	}


	/** 
	 * 構築します。<br>
	 */
	public PpiChip(int ch,ClockSource newbus,String label){
		channel = ch;
		bus = newbus;

		// A non-null label only turns logging on, and the printed label is built from the channel
		// number instead.
		debug = label!=null;

		if (debug) this.label = (ch == -1 ? "8255" : "8255#" + ch);
		else this.label = label;

		init();
	}


	/** 
	 * 初期化します。<br>
	 */
	private void init(){
		groupBMode = 0;
		groupAMode = 0;

		portCHiIn = true;
		portAIn = true;
		portCLoIn = true;
		portBIn = true;

		portCShadow = 0;
		latchB = 0;
		latchA = 0;
		valueB = 0;
		valueA = 0;
	}


	/** 
	 * リセットします。<br>
	 */
	public final void reset(){
		init();
		logState(-1);
		bus.resetPpi();
	}


	/** 
	 * ポートAを読み取ります。<br>
	 */
	public final int readPortA(){
		switch(groupAMode) {

		case 0:
			if (portAIn) valueA = bus.readPpiA(channel);
			break;
		case 1:
			// Mode 1 and 2 reads return the stored valueA without a bus read and clear shadow bits
			// 3 and 5 (mask 0x28).
			if (portAIn) portCShadow &= ~0x28;
			break;
		case 2:
			portCShadow &= ~0x28;
			break;
		default:
		}

		return valueA;
	}

	/** 
	 * ポートBを読み取ります。<br>
	 */
	public final int readPortB() {
		switch(groupBMode) {

		case 0:
			if (portBIn) valueB = bus.readPpiB(channel);
			break;
		case 1:
			if (portBIn) portCShadow &= ~3;
			break;
		default:
		}

		return valueB;
	}

	/** 
	 * ポートCを読み取ります。<br>
	 */
	public final int readPortC(){
		// bit mask
		int mask = 0;

		// mask collects the port C bits read live from the bus, and the rest come from
		// portCShadow. For example, group A mode 0 with upper output and group B mode 0 with lower
		// input gives 0x0f.
		switch(groupAMode) {

		case 0:
			if (portCHiIn) mask = 0xf0;
			break;
		case 1:
			if (portCHiIn) mask = 0xc0;
			if (portAIn) mask |= 0x10;
			break;
		case 2:
			mask |= 0x10;
			break;
		default:
		}

		switch(groupBMode) {

		case 0:
			if (portCLoIn) mask |= 0x0f;
			break;
		case 1:
			if (portBIn) mask |= 0x04;
			break;
		default:
		}

		return (mask==0
				? portCShadow
				: ((portCShadow & ~mask) | (bus.readPpiC(channel) & mask)) );
	}

	/** 
	 * ポートAへ書き込みます。
	 */
	public final void writePortA(int v) {
		latchA = v;

		// Mode 2 always drives the bus and sets shadow bits 3 and 7. Modes 0 and 1 drive it only
		// when port A is an output.
		switch(groupAMode) {
		case 2:
			bus.writePpiA(channel,v);
			portCShadow |= 0x88;
			break;
		case 0:
			if (!portAIn) bus.writePpiA(channel,v);
			break;
		case 1:
			if (!portAIn) {
				bus.writePpiA(channel,v);
				portCShadow |= 0x88;
			}
			break;
		default:
		}

	}

	/** 
	 * ポートBへ書き込みます。
	 */
	public final void writePortB(int v) {
		latchB = v;

		switch(groupBMode) {

		case 0:
			if (!portBIn) bus.writePpiB(channel,v);
			break;
		case 1:
			if (!portBIn) {
				bus.writePpiB(channel,v);
				portCShadow |= 0x03;
			}
			break;
		default:
		}

	}

	/** 
	 * ポートCへ書き込みます。
	 */
	public final void writePortC(int v){
		// bit mask
		int hiMask = 0xff;
		int loMask = 0;

		// hiMask loses each bit that is a port C output line. loMask marks shadow bits that this
		// write must keep, so with loMask 0x10 bit 4 stays and the other seven come from v.
		switch(groupAMode) {

		case 0:
			if (!portCHiIn) hiMask &= 0x0f;
			break;
		case 1:
			if (!portCHiIn) hiMask &= 0xcf;
			if (portAIn) loMask |= 0x10;
			break;
		case 2:
			loMask |= 0x10;
			break;
		default:
		}

		switch(groupBMode) {

		case 0:
			if (!portCLoIn) hiMask &= ~0x0f;
			break;
		case 1:
			if (portBIn) loMask |= 0x04;
			break;
		default:
		}

		portCShadow = (v & ~loMask) | (portCShadow & loMask);

		// A full hiMask means there are no output lines, so nothing is sent to the bus.
		if (hiMask == 0xff) return;

		bus.writePpiC(channel,v,hiMask);
	}



	/** 
	 * 制御ワードを処理します。<br>
	 * 制御ワードにより、各ポートの動作状態を設定します。
	 */
	public final 
	void handleControl(int cw){
		// With bit 7 clear, the word sets or resets one bit: bits 1 to 3 pick the bit and bit 0
		// gives its value, so 0x0B sets bit 5. It goes through writePortC so the direction masks
		// still apply.
		if ((cw & 0x80) == 0) {
			int mask = 1 << ((cw >>> 1) & 7);

			if ((cw & 1) == 0) writePortC(portCShadow & ~mask);
			else writePortC(portCShadow | mask);

			return;
		}

		// A mode word first resets the chip and the bus and logs a RESET line, so the new settings
		// start from all inputs.
		reset();


		//bit mask
		int hiMask = 0;

		groupAMode = (cw >>> 5) & 3;

		switch(groupAMode) {
		case 3:
			groupAMode = 2;
			break;

		case 0:
			portAIn = (cw & 0x10) == 0x10;
			portCHiIn = (cw & 0x08) == 0x08;
			break;

		case 1:
			portAIn = (cw & 0x10) == 0x10;
			if (portAIn) {
				hiMask |= 0x10;
				portCShadow &= ~0x28;	// portCShadow&=11010111
			} else {
				portCShadow |= 0x88;	// portCShadow|=10001000
			}
			break;

		}

		groupBMode = (cw >>> 2) & 1;
		switch(groupBMode) {

		case 0:
			portBIn = (cw & 0x02) == 0x02;
			portCLoIn = (cw & 0x01) == 0x01;
			break;

		case 1:
			portBIn = (cw & 0x02) == 0x02;
			if (portBIn) {
				hiMask |= 0x04;
				portCShadow &= ~0x03;	// portCShadow&=11111100
			} else {
				portCShadow |= 0x03;	// portCShadow|=00000011
			}
			break;

		}

		// Bits marked while decoding (4 for port A input, 2 for port B input in mode 1) are loaded
		// from the bus at once.
		if (hiMask != 0)
			portCShadow = ( (portCShadow & ~hiMask) | (bus.readPpiC(channel) & hiMask) );

		logState(cw);
	}


	/**
	 * デバグガイドを表示します。
	 */
	private void logState(int cw) {
		if (!debug) return;

		System.out.println(cw != -1
				? "\n" + label + " : "
					+ "Control Word [0x" + Format.toHex(cw, 1) + "]"
				: "\n" + label + " : "
					+ "RESET");

		System.out.print("\t< Group A - mode " + groupAMode);
		switch(groupAMode) {

		case 0:
			System.out.println(" >");
			System.out.println("\t  Port A  : "
				+ (portAIn ? "Input" : "Output"));
			System.out.println("\t  Port Ch : "
				+ (portCHiIn ? "Input" : "Output"));
			break;
		case 1:
			System.out.println(" ( 簡易実装 ) >");
			System.out.println("\t  Port A  : "
				+ (portAIn ? "Input" : "Output"));
			break;
		case 2:
			System.out.println(" ( 未実装 ) >");
			break;
		default:
		}

		System.out.print("\t< Group B - mode " + groupBMode);
		switch(groupBMode) {
		case 0:
			System.out.println(" >");
			System.out.println("\t  Port B  : "
				+ (portBIn ? "Input" : "Output"));
			System.out.println("\t  Port Cl : "
				+ (portCLoIn ? "Input" : "Output"));
			break;
		case 1:
			System.out.println(" ( 簡易実装 ) >");
			System.out.println("\t  Port B  : "
				+ (portBIn ? "Input" : "Output"));
			break;
		default:
		}

	}



	/**
	 * Each latch read gives 0 for a port set as input. Port C takes its upper and lower nibbles
	 * separately by direction.
	 */
	public final int readLatchA(int ch){
		return portAIn ? 0 : latchA;
	}

	public final int readLatchB(int ch){
		return portBIn ? 0 : latchB;
	}

	public final int readLatchC(int ch){
		return ((portCHiIn ? 0 : portCShadow) & 0xf0)
							| (portCLoIn ? 0 : (portCShadow & 0x0f));
	}


}

/*
 * Passes host port accesses to the bus, with readPortC sending the last control value along. bus
 * starts null and must be set first.
 */
package app.ppi;

import hal8999.core.ClockSource;

/**
 * ホスト側インタフェースの制御を行います。
 */

public
final class PpiHost {
	/**
	 * 接続先バス
	 */
	public ClockSource bus;

	/**
	 * 最後に書き込まれた制御値
	 */
	private int lastControl;

	/**
	 * モード
	 */
	public int mode = -1;

	/** 
	 * 構築します。<br>
	 */
	public PpiHost(){
	}


	public final void applyControl(int val){
		// A value arriving while mode is -1 becomes the mode. A later value with bit 6 set calls
		// clearReads and re-arms this.
		if(mode==-1){
			mode = val;
			return;
		}

		if((val&0x40)==0x40){
			bus.clearReads();
			mode = -1;
		}

		lastControl = val;
	}

	public final void setPortC(int val){
		bus.writeData(val);
	}

	public final int getStatus(){
		return bus.getStatus();
	}

	public final int readPortC(){
		return bus.readData(lastControl);
	}

	public final void writeRaw(int val){
		bus.tick(val);
	}

}

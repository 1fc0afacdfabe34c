/*
 * Pcg8800Board variant built around a Ym2608Target with five volume channels, 4 to 8, and an
 * InputDevice that can be connected to it. Channel 3 has no name, so no PCG chip is created and
 * the sample methods use the parent's beep-and-sing helpers. Unlike the TimerUnit boards, the kept
 * chip sample is latched inside the chip by renderAndLatch and read back through getLastSample
 * rather than held in a field. Two file methods open or create the chip's ROM file under the
 * "SB2@SYS" name.
 */
package hal.sound.boards;

import hal8999.drum.synth.InputDevice;
import hal8999.drum.synth.Ym2608Target;
import app.setup.ControllerPort;
import hal8999.j80.bus.CpuBase;
import app.ppi.PpiHost;
import emu.j80.MachineConfig;
import app.setup.ShiftRegister;

import java.io.File;

public final class OpnaBoard extends Pcg8800Board
{
	public Ym2608Target	opna;
	public boolean		busNotify;
	/**
	 * init leaves busNotify false, so 0x80.
	 */
	public int			busMode;
	private InputDevice	sysBus;
	private boolean		sysSelected;
	
	public OpnaBoard(MachineConfig config, ShiftRegister dispatcher, CpuBase cpu, ControllerPort port,
					PpiHost ppi, InputDevice sysBus)
	{
		super(config, dispatcher, cpu, port, ppi);
		int[] arr = config.slotTables[0][0];
		this.dispatcher = dispatcher;
		// Clock is 7987200, and entries 4 to 8 of the first slot table are passed in.
		this.opna = new Ym2608Target(7987200, 6, rate, false, arr[4], arr[5], arr[6], arr[7], arr[8]);
		this.sysBus = sysBus;
		this.setSysSelected(config.mouse2);
		this.init();
	}
	
	private void init()
	{
		busNotify = false;
		busMode = busNotify ? 0x00 : 0x80;
	}
	
	public final void setInverted(int signal)
	{
		super.setInverted(signal);
		sysBus.updateLine(signal);
	}
	
	public final File passthroughFile(File aFile)
	{
		// The chip resolves the file under "SB2@SYS" with offset 0.
		File file = opna.openRomFile("SB2@SYS", aFile, 0L);
		return file;
	}
	
	public final File passthroughBackupFile(File aFile)
	{
		// The false flag is passed straight to the chip's createRomFile.
		File file = opna.createRomFile("SB2@SYS", aFile, false);
		return file;
	}
	
	public final void setMuted(boolean b)
	{
		super.setMuted(b);
		// Unlike the TimerUnit boards, the mute flag is passed to the chip reset.
		opna.reset(b);
		init();
	}
	
	public final int nextSample(int bit)
	{
		if (opna.advanceTimers(bit) && busNotify) {
			dispatcher.setBit(0x04);
		}
		sysBus.tickDelay(bit);
		// The PCG chip is null on this board, so super.nextSample cannot be used.
		return readWaitWithSing(bit)//
				+ opna.render();
	}
	
	public final int nextSampleKept(int bit)
	{
		if (opna.advanceTimers(bit) && busNotify) {
			dispatcher.setBit(0x04);
		}
		sysBus.tickDelay(bit);
		return writeWaitWithSing(bit)//
				+ opna.renderAndLatch();
	}
	
	public final int getLastOutput()
	{
		// Sum of the parent's last beep and sing sample and the chip's latched sample.
		return baseWait() + opna.getLastSample();
	}
	
	/**
	 * Channel 3 has no case and is ignored, as are values above 8.
	 */
	public final void setWaveform(int bit, int value)
	{
		switch (bit) {
			case 0x00:
			case 0x01:
			case 0x02:
				super.setWaveform(bit, value);
				break;
				
			case 0x04:
				opna.setVolume(0, value);
				break;
			case 0x05:
				opna.setVolume(1, value);
				break;
			case 0x06:
				// FM
				opna.setVolume(2, value);
				break;
			case 0x07:
				// RSS
				opna.setVolume(3, value);
				break;
			case 0x08:
				// ADPCM
				opna.setVolume(4, value);
				break;
		}
	}
	
	public final String getSoundName(int bit)
	{
		switch (bit) {
			case 0x00:
			case 0x01:
			case 0x02:
				return super.getSoundName(bit);
				
			case 0x03:
				return null;
			case 0x04:
				return "Onboard OPNA : SSG(6dB)";
			case 0x05:
				return "Onboard OPNA : SSG(1dB)";
			case 0x06:
				return "Onboard OPNA : FM";
			case 0x07:
				return "Onboard OPNA : RHYTHM";
			case 0x08:
				return "Onboard OPNA : ADPCM";
		}
		return null;
	}
	
	public final boolean isCustomType()
	{
		return setSysSelected(!sysSelected);
	}
	
	private boolean setSysSelected(boolean b)
	{
		sysBus.connectTo(opna, b ? "SYS" : null);
		return sysSelected = b;
	}
}

/*
 * Builds one emulated Z80 computer from a MachineConfig and runs it frame by frame. The
 * constructor picks a renderer, memory map and I/O port mapper by model number and wires them to
 * one shared interrupt register, the tape timer, mouse and clock port. When a disk image loads, it
 * adds a second Z80 with its own memory and drive controller. process() pushes the cycles of each
 * main instruction through memory, the renderer and the sound channel and lets the disk CPU catch
 * up after it; at each frame-sized cycle boundary it raises an interrupt and ticks the clock port
 * and keyboard. The remaining public methods change switch, mode and disk settings, and the save,
 * load, dump and disk export methods call waitReady() before they touch memory or the drive.
 */
package app.setup;

import hal8999.core.display.BaseConfig;
import hal8999.core.ClockSource;
import hal8999.core.CassetteDeck;
import hal8999.core.SoundChannel;
import hal8999.core.SoundEngine;
import hal8999.core.ToneGenerator;
import app.clock.RtcClock;
import app.clock.RtcYearClock;
import hal8999.z80.core.ChannelSink;
import hal8999.z80.core.CpuNames;
import hal8999.z80.core.Z80;
import hal8999.drum.synth.DrumSynth;
import hal8999.drum.synth.InputDevice;
import hal8999.drum.synth.Ym2608Target;
import emu.j80.MachineConfig;
import hal8999.j80.bus.*;
import hal8999.j80.memory.*;
import hal8999.j80.raster.*;
import font.truetype.Format;
import font.truetype.Settings;

import java.io.File;

/**
 * Fields such as channel, debugger, units, level, executing, limited, ready, running, primary and
 * secondary are used but not declared here, so they come from SoundEngine or its ancestors.
 */
public final class Machine extends SoundEngine{
	// main CPU cycles per frame
	private static final int
		UNIT_MHZ = 0x68000;
	/**
	 * Host-side endpoints stored by connectPeripherals and handed to the renderer, serial mouse
	 * and bus mouse in onStart. disconnect() sets all three to null, so a start after a disconnect
	 * hands null to those devices.
	 */
	private ClockSource
		lightPenOutput,
		mouseHost,
		busMouseHost;
	/**
	 * Values 1 to 6 select their own construction branch and any other value takes the default
	 * branch. Later code compares it against 3, 5 and 6 to pick BASIC version rules and mode bits,
	 * and against 6 for the main Z80's last constructor flag.
	 */
	private int model;
	/**
	 * Shared by the main Z80, tape timer, port mapper, the serial mouse when present, and the
	 * renderer in models 1 to 6. process() sets bit 2 at each frame boundary while
	 * interruptPending is true.
	 */
	private ShiftRegister interrupts;
	/**
	 * The result of its takeCycles() is added to the cycle count of each main instruction in
	 * process(). It also serves the RAM save, load, dump and map-listing methods.
	 */
	private MainMemory memory;
	/**
	 * The constructor takes the sound generator from its getTimer(). setEnabled() on it is kept
	 * equal to diskEnabled whenever that flag changes and again at the end of a reset.
	 */
	private CpuBase ports;
	/**
	 * Declared as Crtc2 but holds whichever renderer the model branch built. Each main
	 * instruction's cycle count passes through its advanceCycles() before it reaches the sound
	 * channel.
	 */
	private Crtc2 graphics;
	private ControllerPort controlPort;
	/**
	 * The default branch never sets it, so it stays null there; that is why onReset checks it.
	 */
	private RomLoader kanjiRom;
	private Config keyboard;
	private SerialMouse mouse;
	/**
	 * Holds the switch and mode word. syncSetting() feeds the timing shift in process() and the
	 * mode handed to the renderer and memory on reset. toggleMode() flips the given bits and
	 * returns the new word.
	 */
	private SysSetup systemControl;
	/**
	 * Also the single CassetteDeck handed to bind() by the constructor; setTapeRate and
	 * setTapeDivisor forward to it.
	 */
	private TimerChannel tape;
	/**
	 * Created only for models 5 and 6 and null otherwise, which onExit and onStart check.
	 */
	private InputDevice busMouse;
	/**
	 * Built after memory and ports because it takes both. Its last constructor flag is true for
	 * model 6 and above.
	 */
	private Z80 cpu;
	/**
	 * statusA keeps the low six bits of the mode word with bits 6 and 7 forced on, and statusB is
	 * the word shifted right by 12. For mode 0x12345 they become 0xc5 and 0x12. They are
	 * recomputed wherever this class changes the mode word through systemControl.
	 */
	private int
		statusA,
		statusB;
	/**
	 * highSpeed is true for models 1 to 6; in the default branch it follows soundMode >= 0, and
	 * its inverse goes to the ShiftRegister. setRunFlags can set interruptPending only while
	 * highSpeed is true. channelReady is refreshed by bindChannel and at the start of each
	 * process() call.
	 */
	private boolean
		highSpeed,
		interruptPending,
		channelReady;
	/**
	 * Taken from ports.getTimer() in the constructor. createGenerator returns this same object,
	 * and dump and loadSoundFile use it for the sound backup files.
	 */
	private ToneGenerator soundSystem;
	/**
	 * diskMemory, diskController, diskPorts and diskCpu are set together in the constructor or all
	 * stay null. The methods below use diskCpu != null as the test for a disk.
	 */
	private DiskMemory diskMemory;
	private DriveTable diskController;
	private SerialIoMap diskPorts;
	private Z80 diskCpu;
	/**
	 * Used only when diskCpu is non-null.
	 */
	private boolean diskEnabled;
	/**
	 * Starts as config.running and is cleared by the first process() call. The 24-step warm-up
	 * runs only if that first call also finds the channel ready and not limited, and the generator
	 * reports inverted.
	 */
	private boolean gate;
	/**
	 * Carried between process() calls. cycleDebt is the main CPU count toward the next UNIT_MHZ
	 * boundary, and it can be at or above that value when a debugger path stopped before its
	 * boundary check. cycleCarry is main cycles minus disk cycles, positive while the disk CPU
	 * still owes cycles.
	 */
	private int
		cycleDebt,
		cycleCarry;
	/**
	 * Receives restoreSettings() from applySettings with the mode word, the BASIC version derived
	 * from it, and the clock value.
	 */
	private ClockSource window;

	@Override
	public final ToneGenerator createGenerator(){
		return soundSystem;
	}

	/**
	 * Returns a labelled option list for selectors 15 to 18 and null for any other selector. 15
	 * lists nine speed factors from x1/8 to x32, 16 the two debug targets, 17 six trace entries
	 * with two null slots, and 18 uses the two-int constructor without labels.
	 */
	public static final Settings createDebugSettings(final int i){
		Settings setting = null;
		switch(i){
		case 15:
			setting = new Settings(
				new String[]{
					"x1/8",
					"x1/4",
					"x1/2",
					"x1",
					"x2",
					"x4",
					"x8",
					"x16",
					"x32"
				},
				-3,
				0
			);
			break;
		case 16:
			setting = new Settings(
				new String[]{
					"Debug : Main CPU [#1]",
					"Debug : Disk CPU [#2]"
				},
				null,
				255
			);
			break;
		case 17:
			setting = new Settings(
				new String[]{
					"Trace : GUI Thread - Keycode",
					"Trace : DEBUGGER - Register",
					null,
					"Trace : VIDEO",
					null,
					"Trace : DISK"
				},
				null,
				255
			);
			break;
		case 18:
			setting = new Settings(
				0,
				4
			);
			break;
		}
		return setting;
	}

	/**
	 * Builds the switch option list for selectors 0 to 6 and sets its value to mask | setting, so
	 * the mask bits are always on in the value. Selector 3 with setting 0x5 gives the value
	 * 0xc03c5. Other selectors return null before setValue is reached, so no value is set for
	 * them.
	 */
	public static final Settings createSwitchSettings(final int i, final int setting){
		Settings result = null;
		int mask = 0;
		switch(i){
		case 0:
			mask = 0xfff00;
			result = new Settings(
				new String[]{
					null,
					null,
					null,
					null,
					null,
					null,
					"WAIT"
				},
				null,
				0xfffff
			);
			break;
		case 1:
			mask = 0xfff00;
			result = new Settings(
				new String[]{
					"N-BASIC",
					"SW7",
					"SW6",
					"SW5",
					"SW4",
					"SW3",
					"Memory WAIT",
					"SW1 (no use)"
				},
				null,
				0xfffff
			);
			break;
		case 2:
			mask = 0xffc3c;
			result = new Settings(
				new String[]{
					"N80SR-BASIC",
					"N-BASIC",
					null,
					null,
					null,
					null,
					"Memory WAIT",
					"Bus 1 Compatible",
					"N80 : Normal Speed",
					"SW6 (no use)"
				},
				new int[]{
					1,
					0,
					-1,
					-1,
					-1,
					-1,
					6,
					9,
					8,
					7
				},
				0xfffff
			);
			break;
		case 3:
			mask = 0xc03c0;
			result = new Settings(
				new String[]{
					"TERMINAL",
					"N-BASIC",
					null,
					null,
					"Disable CMD SING",
					null,
					"N88 : 80 column",
					"N88 : 25 line",
					null,
					null,
					null,
					null,
					"SW1-5 : S ON",
					"SW1-6 : DEL ON",
					null,
					"SW2-1 : Parity ON",
					"SW2-2 : even",
					"SW2-3 : 8bit",
					"SW2-4 : StopBit=2",
					"SW2-5 : X ON",
					"SW2-6 : Half Duplex"
				},
				new int[]{
					1,
					0,
					10,
					-2,
					11,
					-2,
					2,
					3,
					-1,
					-1,
					-1,
					-2,
					4,
					5,
					-2,
					12,
					13,
					14,
					15,
					16,
					17
				},
				0xfffff
			);
			break;
		case 4:
			mask = 0xc0380;
			result = new Settings(
				new String[]{
					"TERMINAL",
					"N-BASIC",
					null,
					null,
					"Memory WAIT",
					"Disable CMD SING",
					null,
					"N88 : 80 column",
					"N88 : 25 line",
					null,
					null,
					null,
					null,
					"SW1-5 : S ON",
					"SW1-6 : DEL ON",
					null,
					"SW2-1 : Parity ON",
					"SW2-2 : even",
					"SW2-3 : 8bit",
					"SW2-4 : StopBit=2",
					"SW2-5 : X ON",
					"SW2-6 : Half Duplex"
				},
				new int[]{
					1,
					0,
					10,
					-2,
					6,
					11,
					-2,
					2,
					3,
					-1,
					-1,
					-1,
					-2,
					4,
					5,
					-2,
					12,
					13,
					14,
					15,
					16,
					17
				},
				0xfffff
			);
			break;
		case 5:
			// Selectors 5 and 6 force only bit 8 on.
			mask = 0x00100;
			result = new Settings(
				new String[]{
					"TERMINAL",
					null,
					null,
					null,
					"Memory WAIT",
					"Disable CMD SING",
					"Bus 1 Compatible",
					null,
					"SW1-10 (no use)",
					null,
					"N88 : 80 column",
					"N88 : 25 line",
					null,
					"SW1-4 : S ON",
					"SW1-5 : DEL ON",
					null,
					"SW2-1 : Parity ON",
					"SW2-2 : even",
					"SW2-3 : 8bit",
					"SW2-4 : StopBit=2",
					"SW2-5 : X ON",
					"SW2-6 : Half Duplex"
				},
				new int[]{
					1,
					10,
					18,
					-2,
					6,
					11,
					9,
					-1,
					7,
					-2,
					2,
					3,
					-2,
					4,
					5,
					-2,
					12,
					13,
					14,
					15,
					16,
					17
				},
				0xfffff
			);
			break;
		case 6:
			mask = 0x00100;
			result = new Settings(
				new String[]{
					"TERMINAL",
					null,
					null,
					"Memory WAIT",
					"Disable CMD SING",
					"Bus 1 Compatible",
					null,
					"SW1-10 (no use)",
					null,
					"N88 : 80 column",
					"N88 : 25 line",
					null,
					"SW1-4 : S ON",
					"SW1-5 : DEL ON",
					null,
					"SW2-1 : Parity ON",
					"SW2-2 : even",
					"SW2-3 : 8bit",
					"SW2-4 : StopBit=2",
					"SW2-5 : X ON",
					"SW2-6 : Half Duplex"
				},
				new int[]{
					1,
					10,
					-2,
					6,
					11,
					9,
					-1,
					7,
					-2,
					2,
					3,
					-2,
					4,
					5,
					-2,
					12,
					13,
					14,
					15,
					16,
					17
				},
				0xfffff
			);
			break;
		default:
			return null;
		}
		result.setValue(mask | setting);
		return result;
	}

	/**
	 * Returns 0 to 3, matching the label positions in createVersionSettings. If bit 0 is clear,
	 * the result is 0 for any model. For model 6 and above, bits 19 and 18 then decide: 0x80001
	 * gives 1, 0xc0001 gives 2, and bit 19 clear gives 3. Below model 6, bit 19 set gives 1 and
	 * anything else gives 3, so 2 cannot occur; 0xc0001 gives 2 on model 6 but 1 on model 5.
	 */
	private static final int getBasicVersion(
		final int model,
		final int switches
	){
		if(model >= 6){
			if((switches & 0x00001) == 0){
				return 0; // <N-BASIC>
			}
			switch(switches & 0xc0001){
			case 0x80001:
				return 1;
			case 0xc0001:
				return 2;
			default:
				return 3;
			}
		}
		if((switches & 0x00001) == 0){
			return 0; // <N-BASIC>
		}
		return (switches & 0x80001) == 0x80001 ? 1 : 3;
	}

	/**
	 * Selectors 5 and 6 are passed as the model to getBasicVersion, which turns the switch word
	 * into a version index. For 5, the null third label matches index 2, which getBasicVersion
	 * cannot return below model 6. Selectors 10 and 11 use the setting unchanged as the chosen
	 * clock entry, and any other selector returns null.
	 */
	public static final Settings createVersionSettings(final int i, final int setting){
		int mask = setting;
		Settings result = null;
		switch(i){
		case 5:
			mask = getBasicVersion(i, mask);
			result = new Settings(
				new String[]{
					"N-BASIC",
					"N88-BASIC V1",
					null,
					"N88-BASIC V2"
				},
				mask
			);
			break;
		case 6:
			mask = getBasicVersion(i, mask);
			result = new Settings(
				new String[]{
					"N-BASIC",
					"N88-BASIC V1S",
					"N88-BASIC V1H",
					"N88-BASIC V2"
				},
				mask
			);
			break;
		case 10:
			result = new Settings(
				new String[]{
					"4MHz",
					"8MHz"
				},
				mask
			);
			break;
		case 11:
			result = new Settings(
				new String[]{
					"4MHz",
					"8MHz S",
					"8MHz H"
				},
				mask
			);
			break;
		}
		return result;
	}

	/**
	 * The static YM2608 and drum sample loads run before any component is built. link is one
	 * SoundOutput given to the port mapper and, when a disk is present, to the disk port map as
	 * well. mem0 is the 64K main RAM array shared by the renderer and the memory map.
	 */
	public Machine(final MachineConfig config){
		super(config);
		Ym2608Target.loadFiles(config.ym2608Files);
		DrumSynth.loadSamples(config.cmu800Files);
		final SoundOutput link = new SoundOutput();
		model = config.model;
		final int[] mem0 = new int[0x10000];
		// Every branch builds the interrupt register before the tape timer and mouse, which both
		// take it. It builds the renderer before the memory map, which takes the renderer, and the
		// memory map before the port mapper, which takes both.
		switch(model){
		case 1:
			{
				highSpeed = true;
				interrupts = new ShiftRegister(!highSpeed);
				tape = new TimerChannel(config, interrupts);
				mouse = new SerialMouse(config, interrupts);
				systemControl = new SysSetup(config);
				controlPort = new ControllerPort(new RtcClock());
				keyboard = new Config(config, true, false);
				final int[] gvram = new int[0x04000];
				final BankedCrtc crtc = new BankedCrtc(config);
				graphics = new ScanlineRenderer2(config, interrupts, mem0, gvram, crtc, keyboard);
				memory = new MainMemory2(config, mem0, gvram, (ScanlineRenderer2)graphics);
				kanjiRom = new RomLoader(config);
				ports = new IoPortMapper(config, this, interrupts, (MainMemory2)memory, (ScanlineRenderer2)graphics, crtc, keyboard, controlPort, tape, mouse, kanjiRom, link);
				break;
			}
		case 2:
			{
				highSpeed = true;
				interrupts = new ShiftRegister(!highSpeed);
				tape = new TimerChannel(config, interrupts);
				mouse = new SerialMouse(config, interrupts);
				systemControl = new SysSetup(config);
				controlPort = new ControllerPort(new RtcClock());
				keyboard = new Config(config, true, false);
				final int[] gvram = new int[0x04000];
				final SimpleCrtc crtc = new SimpleCrtc(config);
				graphics = new ScreenRenderer2(config, interrupts, mem0, gvram, crtc, keyboard);
				memory = new BankedMemory2(config, mem0, gvram, (ScreenRenderer2)graphics);
				kanjiRom = new RomLoader(config);
				ports = new IoRegisters(config, this, interrupts, (BankedMemory2)memory, (ScreenRenderer2)graphics, keyboard, controlPort, tape, mouse, kanjiRom, link);
				break;
			}
		case 3:
		case 4:
			{
				highSpeed = true;
				interrupts = new ShiftRegister(!highSpeed);
				tape = new TimerChannel(config, interrupts);
				mouse = new SerialMouse(config, interrupts);
				systemControl = new SysSetup(config);
				controlPort = new ControllerPort(new RtcClock());
				keyboard = new Config(config, false, false);
				final int[] gvram = new int[0x04000];
				final BankedCrtc crtc = new BankedCrtc(config);
				// For models 3 and 4, testFlags[0] equal to 2 picks the scanline renderer and logs
				// the option; any other value gets the tile renderer.
				if(config.testFlags[0] == 0x02){
					Format.log("cfg:OPTION", "-test="+config.testFlags[0]);
					graphics = new ScanlineRenderer(config, interrupts, mem0, gvram, crtc, keyboard);
				} else{
					graphics = new TileRenderer(config, interrupts, mem0, gvram, crtc, keyboard);
				}
				memory = new BankedMemory(config, mem0, gvram, (TileRenderer)graphics);
				kanjiRom = new RomLoader(config, false);
				ports = new ComponentRouter(config, this, interrupts, (BankedMemory)memory, (TileRenderer)graphics, crtc, keyboard, controlPort, tape, mouse, kanjiRom, link);
				break;
			}
		case 5:
			{
				highSpeed = true;
				interrupts = new ShiftRegister(!highSpeed);
				tape = new TimerChannel(config, interrupts);
				mouse = new SerialMouse(config, interrupts);
				systemControl = new SysSetup(config);
				busMouse = new InputDevice();
				controlPort = new ControllerPort(new RtcClock());
				keyboard = new Config(config, false, false);
				// Models 5 and 6 pass two 64K banks with mem0 first, so bank 0 is the same array
				// as the main RAM used elsewhere.
				final int[][] mem = new int[][]{mem0, new int[0x10000]};
				final int[] gvram = new int[0x04000];
				final BankedCrtc crtc = new BankedCrtc(config);
				graphics = new CrtAnalogFilter(config, interrupts, mem, gvram, crtc, keyboard);
				memory = new BankedMemory3(config, mem, gvram, (CrtAnalogFilter)graphics);
				kanjiRom = new RomLoader(config, (config.enhance == 0x01));
				ports = new IoRegisters2(config, this, interrupts, (BankedMemory3)memory, (CrtAnalogFilter)graphics, crtc, keyboard, controlPort, tape, mouse, busMouse, kanjiRom, (config.enhance != 0x00), link);
				break;
			}
		case 6:
			{
				// mem1 is mem0 only when bit 2 of enhance is set and bit 1 is clear. For example,
				// enhance 5 gives mem0 and enhance 6 gives null.
				final int[] mem1 = (config.enhance & 6) == 4 ? mem0 : null;
				highSpeed = true;
				interrupts = new ShiftRegister(!highSpeed);
				tape = new TimerChannel(config, interrupts);
				mouse = new SerialMouse(config, interrupts);
				systemControl = new SysSetup(config, this, mem1);
				busMouse = new InputDevice();
				controlPort = new ControllerPort(new RtcYearClock());
				keyboard = new Config(config, false, true);
				final int[][] mem = new int[][]{mem0, new int[0x10000]};
				final int[] gvram = new int[0x04000];
				final Crtc crtc = new Crtc(config);
				graphics = new CrtAnalogFilter(config, interrupts, mem, gvram, crtc, keyboard);
				memory = new BankedMemory3(config, mem, gvram, (CrtAnalogFilter)graphics);
				kanjiRom = new RomLoader(config, true);
				// Bit 0 of enhance picks CpuBus over PortMapper; both also receive systemControl,
				// unlike the other models' port mappers.
				if((config.enhance & 0x01) != 0x01){
					ports = new PortMapper(config, this, interrupts, (BankedMemory3)memory, (CrtAnalogFilter)graphics, keyboard, controlPort, tape, mouse, busMouse, kanjiRom, systemControl, link);
				} else{
					ports = new CpuBus(config, this, interrupts, (BankedMemory3)memory, (CrtAnalogFilter)graphics, keyboard, controlPort, tape, mouse, busMouse, kanjiRom, systemControl, link);
				}
				break;
			}
		default:
			highSpeed = (config.soundMode >= 0);
			// The default branch creates no mouse, so mouse stays null. That is why the
			// reset, exit and start code checks it first.
			interrupts = new ShiftRegister(!highSpeed);
			tape = new TimerChannel(config, interrupts);
			systemControl = new SysSetup(config);
			controlPort = new ControllerPort(new RtcClock());
			keyboard = new Config(config, false, false);
			// Bit 1 of enhance selects the ToneChannel renderer with MemoryBus. Otherwise
			// testFlags[0] equal to 2 selects ScreenRenderer and any other value selects Crtc2,
			// both with MemoryMap.
			if((config.enhance & 0x02) == 0x02){
				final MaskedCrtc crtc = new MaskedCrtc(config);
				graphics = new ToneChannel(config, mem0, crtc, keyboard);
				memory  = new MainMemory(config, mem0, graphics);
				ports = new MemoryBus(config, this, interrupts, memory, (ToneChannel)graphics, crtc, keyboard, controlPort, tape, link);
			} else{
				if(config.testFlags[0] == 0x02){
					Format.log("cfg:OPTION", "-test="+config.testFlags[0]);
					final PcgCrtc crtc = new PcgCrtc(config);
					graphics = new ScreenRenderer(config, mem0, crtc, keyboard);
					memory = new MainMemory(config, mem0, graphics);
					ports = new MemoryMap(config, this, interrupts, memory, graphics, crtc, keyboard, controlPort, tape, link);
				} else{
					if(config.testFlags[0] == 0x01){
						Format.log("cfg:OPTION", "-test="+config.testFlags[0]+" <deprecated>");
					}
					final PcgCrtc crtc = new PcgCrtc(config);
					graphics = new Crtc2(config, mem0, crtc, keyboard);
					memory = new MainMemory(config, mem0, graphics);
					ports = new MemoryMap(config, this, interrupts, memory, graphics, crtc, keyboard, controlPort, tape, link);
				}
			}
			break;
		}
		// The tape timer is the only cassette device handed to bind() at the end.
		final CassetteDeck[] extras = new CassetteDeck[]{tape};
		// ports must already exist, because the sound generator comes from it. When the config is
		// not running, the generator's prepare() is called and gate starts false, so process()
		// skips the warm-up.
		soundSystem = ports.getTimer();
		gate = config.running;
		if(!gate){
			soundSystem.prepare();
		}
		// The main Z80 takes the interrupt register, memory and ports built above.
		cpu = new Z80(0, interrupts, memory, ports, (model >= 6));
		// Initial status bytes from config.mode, using the same formula as the mode-changing
		// methods below.
		statusA = 0xc0 | (config.mode & 0x003f);
		statusB = (config.mode >>> 12);
		// The disk CPU exists only if extra file 4 is given and its image loads. Otherwise
		// diskMemory and diskCpu stay null, and every disk query returns its empty answer.
		if(config.romFiles[4] != null){
			diskMemory = new DiskMemory(config, memory);
			if(diskMemory.ram == null){
				diskMemory = null;
			}
		}
		// mainPort links the drive controller to the disk Z80, which takes it in the position
		// where the main Z80 takes the interrupt register. diskEnabled comes from
		// config.fddEnabled and is sent to the port mapper at once.
		if(diskMemory != null){
			final ChannelSink mainPort = new ChannelSink();
			diskController = new DriveTable(config, mainPort);
			diskPorts = new SerialIoMap(diskController, diskMemory, link);
			diskCpu = new Z80(1, mainPort, diskMemory, diskPorts);
			diskEnabled = config.fddEnabled;
			ports.setEnabled(diskEnabled);
		}
		// diskCpu may be null here when no disk is present.
		debugger = new CpuNames(
			cpu,
			diskCpu,
			memory,
			"j80",
			"MainCPU ",
			"DiskCPU "
		);
		// bind() runs last, after every component field it takes has been set.
		bind(config, keyboard, graphics, extras, controlPort);
	}

	@Override
	public final void bindChannel(final BaseConfig config, final SoundChannel channel){
		channelReady = channel.isEnabled();
		final MachineConfig o = (MachineConfig)config;
		if(o.customSound){
			if(o.soundMode <= 0){
				o.busBoards.disable(0x01);
				o.busBoards.disable(0x03);
				o.busBoards.disable(0x05);
				o.busBoards.disable(0x06);
				o.busBoards.disable(0x07);
				o.busBoards.disable(0x19);
				o.busBoards.disable(0x1a);
			}
		}
		// Bus board 0x08 stays enabled only when customSound is on and soundMode is negative. With
		// soundMode -1 it is kept, with soundMode 0 it is also disabled, and with customSound off
		// it is the only bus board disabled.
		if(!o.customSound || o.soundMode >= 0){
			o.busBoards.disable(0x08);
		}
		if(o.customSound){
			if(o.soundMode <= 0){
				o.optBoards.disable(0x01);
				o.optBoards.disable(0x03);
			}
		}
		if(o.customSound){
			// With customSound on and bit 1 of enhance set, option boards 0x07 through 0x0c are
			// disabled as well.
			if((o.enhance & 0x02) == 0x02){
				o.optBoards.disable(0x07);
				o.optBoards.disable(0x08);
				o.optBoards.disable(0x09);
				o.optBoards.disable(0x0a);
				o.optBoards.disable(0x0b);
				o.optBoards.disable(0x0c);
			}
		}
		// Called last, so the superclass receives the config with both board lists already
		// trimmed.
		super.bindChannel(config, channel);
	}

	/**
	 * The first two sources go to connectOutputs. The other four are only stored and take effect
	 * in onStart and applySettings, so this must run before those.
	 */
	public final void connectPeripherals(final ClockSource first, final ClockSource second, final ClockSource input, final ClockSource joy, final ClockSource media, final ClockSource output){
		connectOutputs(first, second);
		lightPenOutput = input;
		mouseHost = joy;
		busMouseHost = media;
		window = output;
	}

	@Override
	public final void disconnect(){
		super.disconnect();
		lightPenOutput = mouseHost = busMouseHost = null;
	}

	@Override
	protected final void onReset(final boolean resetBuffer){
		// systemControl is reset first because syncSetting() is read from it further down to give
		// the mode for the renderer and memory resets.
		systemControl.reset();
		Format.println(resetBuffer ? "RESET.clear" : "RESET");
		interruptPending = false;
		keyboard.setEnabled(false);
		// units can be null, and its elements can be null too; both are checked.
		if(units != null){
			for(int i=0;i<units.length;i++){
				if(units[i] != null){
					units[i].reset();
				}
			}
		}
		// The serial mouse goes back to idle: no strobe, no timer, and no pending byte. Its status
		// depends on whether it is connected.
		if(mouse != null){
			mouse.strobe = false;
			mouse.status = mouse.connected ? 199 : 0;
			mouse.timer = 0;
			mouse.pendingByte = -1;
		}
		if(kanjiRom != null){
			kanjiRom.reset();
		}
		cpu.reset();
		interrupts.reset();
		controlPort.reset();
		channel.setEnabledAll(resetBuffer);
		final int mode = systemControl.syncSetting();
		graphics.reset(mode);
		memory.reset(mode, resetBuffer);
		ports.reset();
		// Disk parts are reset only when present. Their resetRam gets the same resetBuffer flag as
		// the main memory.
		if(diskCpu != null){
			diskCpu.reset();
			diskController.reset();
			diskMemory.resetRam(resetBuffer);
			diskPorts.reset();
			// The disk link is set again after ports.reset(), so it matches diskEnabled once the
			// reset is done.
			ports.setEnabled(diskEnabled);
		}
		// Runs last, with the diskEnabled value that holds once the reset is done.
		systemControl.init(diskEnabled);
	}

	@Override
	protected final void onExit(){
		graphics.exit();
		keyboard.exit();
		if(mouse != null){
			mouse.host = null;
		}
		if(busMouse != null){
			busMouse.exit();
		}
	}

	public final void setRunFlags(final int flags){
		// Bit 0 of flags enables the frame interrupt only while highSpeed is true. For example,
		// flags 3 sets interruptPending when highSpeed is true and clears it when highSpeed is
		// false.
		interruptPending = (highSpeed && (flags & 0x01) == 0x01);
	}

	public final int getStatusA(){
		return statusA;
	}

	public final int getStatusB(){
		return statusB;
	}

	@Override
	protected final void onStart(final boolean coldBoot){
		if(coldBoot){
			systemControl.init(diskEnabled);
		}
		keyboard.setLevel(secondary);
		graphics.setLightPenOutput(lightPenOutput);
		if(mouse != null){
			mouse.host = mouseHost;
			// Re-applies the current connection state now that a host is attached.
			mouse.setConnected(mouse.connected);
		}
		if(busMouse != null){
			busMouse.attach(busMouseHost);
		}
	}

	@Override
	protected final void process() throws InterruptedException{
		// Read once, so the path choice and the limited arguments use a single value for the whole
		// call.
		final boolean limited = this.limited;
		// Main CPU cycle counts are scaled by timing. At 0 they pass unchanged. A negative value
		// shifts them left by -timing, so each instruction costs more. A positive value shifts
		// them right by timing, so each costs less. A sync setting above zero adds one to
		// level, so a level of 0 gives timing 1 and an 8-cycle instruction counts as 4.
		final int timing = level + (systemControl.syncSetting() > 0 ? 1 : 0);
		graphics.onDataBreak(timing);
		// A true result selects the debugger paths, which check for a stop after every
		// instruction.
		final boolean playing = debugger.checkEvent(9, diskEnabled);
		graphics.attach(primary, !executing);
		channelReady = channel.isReady();
		// Once gate goes false it stays false, so the warm-up below runs at most once per Machine.
		gate = (gate && channelReady && !limited);
		if(gate){
			gate = false;
			if(soundSystem.isInverted()){
				for(int i=0;i<24;i++){
					channel.readSample(UNIT_MHZ);
					channel.execute();
				}
			}
		}
		// In the debugger paths, the value returned by debugger.getMainAddress() or
		// getDiskAddress() is taken as that instruction's cycle count in place of
		// runInstruction().
		if(playing){
			// debugger attached: check for breaks after every instruction
			if(channelReady && !limited){
				if(diskCpu != null){
					// This path tests diskCpu, not diskEnabled, so under the debugger the disk
					// CPU is stepped even while it is disabled.
					int cycleCount = cycleDebt;
					int delta = cycleCarry;
					// Disk debt left from the previous call is paid before the main CPU runs. If
					// the debugger stops during that catch-up, the remaining delta is stored,
					// cycleDebt is left unchanged and the call ends.
					while(delta > 0){
						delta -= diskController.stepDisk(debugger.getDiskAddress() + diskMemory.takeCycles());
						if(debugger.isDiskDone() || !executing){
							cycleCarry = delta;
							executing = false;
							return;
						}
					}
					// Handles a boundary that the previous call reached but did not process,
					// because the loops below can stop before their own boundary check.
					if(cycleCount >= UNIT_MHZ){
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.execute();
						controlPort.port.tick();
						keyboard.tick();
					}
					if(timing == 0){
						// break steps leaves both loops at once, so either CPU's stop reaches the
						// stores after the loops. Delta example: a main step of 8 makes delta 8,
						// and disk steps returning 5 and 5 bring it to -2. The disk CPU is then 2
						// cycles ahead, and the next main step of 8 leaves 6 to catch up.
						steps:
						for(;;){
							final int step = channel.readSample(
								graphics.advanceCycles(debugger.getMainAddress() + memory.takeCycles())
							);
							delta += step;
							cycleCount += step;
							// Stopping here leaves the step counted but skips the boundary check,
							// which the next call's check before the loop then performs.
							if(debugger.isMainDone() || !executing){
								break;
							}
							while(delta > 0){
								delta -= diskController.stepDisk(debugger.getDiskAddress() + diskMemory.takeCycles());
								if(debugger.isDiskDone() || !executing){
									break steps;
								}
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.execute();
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					} else if(timing < 0){
						// With timing -2 the shift is 2, so a 6-cycle instruction counts as 24.
						final int shift = -timing;
						steps:
						for(;;){
							final int step = channel.readSample(
								graphics.advanceCycles((debugger.getMainAddress() << shift) + memory.takeCycles())
							);
							delta += step;
							cycleCount += step;
							if(debugger.isMainDone() || !executing){
								break;
							}
							while(delta > 0){
								delta -= diskController.stepDisk(debugger.getDiskAddress() + diskMemory.takeCycles());
								if(debugger.isDiskDone() || !executing){
									break steps;
								}
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.execute();
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					} else{
						steps:
						for(;;){
							final int step = channel.readSample(
								graphics.advanceCycles((debugger.getMainAddress() >>> timing) + memory.takeCycles())
							);
							delta += step;
							cycleCount += step;
							if(debugger.isMainDone() || !executing){
								break;
							}
							while(delta > 0){
								delta -= diskController.stepDisk(debugger.getDiskAddress() + diskMemory.takeCycles());
								if(debugger.isDiskDone() || !executing){
									break steps;
								}
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.execute();
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					}
					// Both counters are saved, so the next call resumes the frame and the disk
					// balance where this one stopped.
					cycleDebt = cycleCount;
					cycleCarry = delta;
				} else{
					// Same boundary handling as above, without the disk balance.
					int cycleCount = cycleDebt;
					if(cycleCount >= UNIT_MHZ){
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.execute();
						controlPort.port.tick();
						keyboard.tick();
					}
					if(timing == 0){
						for(;;){
							cycleCount += channel.readSample(
								graphics.advanceCycles(debugger.getMainAddress() + memory.takeCycles())
							);
							if(debugger.isMainDone() || !executing){
								break;
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.execute();
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					} else if(timing < 0){
						final int shift = -timing;
						for(;;){
							cycleCount += channel.readSample(
								graphics.advanceCycles((debugger.getMainAddress() << shift) + memory.takeCycles())
							);
							if(debugger.isMainDone() || !executing){
								break;
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.execute();
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					} else{
						for(;;){
							cycleCount += channel.readSample(
								graphics.advanceCycles((debugger.getMainAddress() >>> timing) + memory.takeCycles())
							);
							if(debugger.isMainDone() || !executing){
								break;
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.execute();
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					}
					cycleDebt = cycleCount;
				}
			} else{
				// This path runs when the channel is not ready or limited is set. The channel is
				// restarted, and frame boundaries call waitBlock(limited) instead of execute().
				channel.restart(limited);
				if(diskCpu != null){
					int cycleCount = cycleDebt;
					int delta = cycleCarry;
					while(delta > 0){
						delta -= diskController.stepDisk(debugger.getDiskAddress() + diskMemory.takeCycles());
						if(debugger.isDiskDone() || !executing){
							cycleCarry = delta;
							executing = false;
							return;
						}
					}
					if(cycleCount >= UNIT_MHZ){
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.waitBlock(limited);
						controlPort.port.tick();
						keyboard.tick();
					}
					if(timing == 0){
						steps:
						for(;;){
							final int step = channel.advance(
								graphics.advanceCycles(debugger.getMainAddress() + memory.takeCycles())
							);
							delta += step;
							cycleCount += step;
							if(debugger.isMainDone() || !executing){
								break;
							}
							while(delta > 0){
								delta -= diskController.stepDisk(debugger.getDiskAddress() + diskMemory.takeCycles());
								if(debugger.isDiskDone() || !executing){
									break steps;
								}
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.waitBlock(limited);
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					} else if(timing < 0){
						final int shift = -timing;
						steps:
						for(;;){
							final int step = channel.advance(
								graphics.advanceCycles((debugger.getMainAddress() << shift) + memory.takeCycles())
							);
							delta += step;
							cycleCount += step;
							if(debugger.isMainDone() || !executing){
								break;
							}
							while(delta > 0){
								delta -= diskController.stepDisk(debugger.getDiskAddress() + diskMemory.takeCycles());
								if(debugger.isDiskDone() || !executing){
									break steps;
								}
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.waitBlock(limited);
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					} else{
						steps:
						for(;;){
							final int step = channel.advance(
								graphics.advanceCycles((debugger.getMainAddress() >>> timing) + memory.takeCycles())
							);
							delta += step;
							cycleCount += step;
							if(debugger.isMainDone() || !executing){
								break;
							}
							while(delta > 0){
								delta -= diskController.stepDisk(debugger.getDiskAddress() + diskMemory.takeCycles());
								if(debugger.isDiskDone() || !executing){
									break steps;
								}
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.waitBlock(limited);
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					}
					cycleDebt = cycleCount;
					cycleCarry = delta;
				} else{
					int cycleCount = cycleDebt;
					if(cycleCount >= UNIT_MHZ){
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.waitBlock(limited);
						controlPort.port.tick();
						keyboard.tick();
					}
					if(timing == 0){
						for(;;){
							cycleCount += channel.advance(
								graphics.advanceCycles(debugger.getMainAddress() + memory.takeCycles())
							);
							if(debugger.isMainDone() || !executing){
								break;
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.waitBlock(limited);
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					} else if(timing < 0){
						final int shift = -timing;
						for(;;){
							cycleCount += channel.advance(
								graphics.advanceCycles((debugger.getMainAddress() << shift) + memory.takeCycles())
							);
							if(debugger.isMainDone() || !executing){
								break;
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.waitBlock(limited);
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					} else{
						for(;;){
							cycleCount += channel.advance(
								graphics.advanceCycles((debugger.getMainAddress() >>> timing) + memory.takeCycles())
							);
							if(debugger.isMainDone() || !executing){
								break;
							}
							if(cycleCount >= UNIT_MHZ){
								cycleCount -= UNIT_MHZ;
								if(interruptPending){
									interrupts.setBit(2);
								}
								channel.waitBlock(limited);
								controlPort.port.tick();
								keyboard.tick();
							}
						}
					}
					cycleDebt = cycleCount;
				}
			}
			// The debugger paths clear executing after a stop, so each process() call in this mode
			// ends the run.
			executing = false;
			return;
		} else if(channelReady && !limited){
			// the executing flag is only checked once per frame here
			if(diskEnabled){
				int cycleCount = cycleDebt;
				int delta = cycleCarry;
				// Leftover disk debt is paid first; this path has no stop check during the
				// catch-up.
				while(delta > 0){
					delta -= diskController.stepDisk(diskCpu.runInstruction() + diskMemory.takeCycles());
				}
				if(cycleCount >= UNIT_MHZ){
					cycleCount -= UNIT_MHZ;
					if(interruptPending){
						interrupts.setBit(2);
					}
					channel.execute();
					controlPort.port.tick();
					keyboard.tick();
				}
				if(timing == 0){
					while(executing){
						int step;
						// The main CPU runs one instruction, the disk CPU catches up, and this
						// repeats until the frame budget is reached. For example, cycleCount
						// 0x67ffc plus a step of 8 gives 0x68004, which ends the loop, and after
						// the subtraction 4 cycles start the next frame.
						do{
							step = channel.readSample(graphics.advanceCycles(cpu.runInstruction() + memory.takeCycles()));
							delta += step;
							while(delta > 0){
								delta -= diskController.stepDisk(diskCpu.runInstruction() + diskMemory.takeCycles());
							}
						} while((cycleCount += step) < UNIT_MHZ);
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.execute();
						controlPort.port.tick();
						keyboard.tick();
					}
				} else if(timing < 0){
					final int shift = -timing;
					while(executing){
						int step;
						do{
							step = channel.readSample(graphics.advanceCycles((cpu.runInstruction() << shift) + memory.takeCycles()));
							delta += step;
							while(delta > 0){
								delta -= diskController.stepDisk(diskCpu.runInstruction() + diskMemory.takeCycles());
							}
						} while((cycleCount += step) < UNIT_MHZ);
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.execute();
						controlPort.port.tick();
						keyboard.tick();
					}
				} else{
					while(executing){
						int step;
						do{
							step = channel.readSample(graphics.advanceCycles((cpu.runInstruction() >>> timing) + memory.takeCycles()));
							delta += step;
							while(delta > 0){
								delta -= diskController.stepDisk(diskCpu.runInstruction() + diskMemory.takeCycles());
							}
						} while((cycleCount += step) < UNIT_MHZ);
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.execute();
						controlPort.port.tick();
						keyboard.tick();
					}
				}
				cycleDebt = cycleCount;
				cycleCarry = delta;
			} else{
				int cycleCount = cycleDebt;
				if(cycleCount >= UNIT_MHZ){
					cycleCount -= UNIT_MHZ;
					if(interruptPending){
						interrupts.setBit(2);
					}
					channel.execute();
					controlPort.port.tick();
					keyboard.tick();
				}
				if(timing == 0){
					while(executing){
						// The whole instruction step is in the loop condition, so the body is
						// empty.
						while((cycleCount += channel.readSample(graphics.advanceCycles(cpu.runInstruction() + memory.takeCycles()))) < UNIT_MHZ){}
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.execute();
						controlPort.port.tick();
						keyboard.tick();
					}
				} else if(timing < 0){
					final int shift = -timing;
					while(executing){
						while((cycleCount += channel.readSample(graphics.advanceCycles((cpu.runInstruction() << shift) + memory.takeCycles()))) < UNIT_MHZ){}
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.execute();
						controlPort.port.tick();
						keyboard.tick();
					}
				} else{
					while(executing){
						while((cycleCount += channel.readSample(graphics.advanceCycles((cpu.runInstruction() >>> timing) + memory.takeCycles()))) < UNIT_MHZ){}
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.execute();
						controlPort.port.tick();
						keyboard.tick();
					}
				}
				cycleDebt = cycleCount;
			}
		} else{
			// Restarts the channel for the not-ready or limited case. Boundaries then call
			// waitBlock(limited), which can pace the loop.
			channel.restart(limited);
			if(diskEnabled){
				int cycleCount = cycleDebt;
				int delta = cycleCarry;
				while(delta > 0){
					delta -= diskController.stepDisk(diskCpu.runInstruction() + diskMemory.takeCycles());
				}
				if(cycleCount >= UNIT_MHZ){
					cycleCount -= UNIT_MHZ;
					if(interruptPending){
						interrupts.setBit(2);
					}
					channel.waitBlock(limited);
					controlPort.port.tick();
					keyboard.tick();
				}
				if(timing == 0){
					while(executing){
						int step;
						do{
							step = channel.advance(graphics.advanceCycles(cpu.runInstruction() + memory.takeCycles()));
							delta += step;
							while(delta > 0){
								delta -= diskController.stepDisk(diskCpu.runInstruction() + diskMemory.takeCycles());
							}
						} while((cycleCount += step) < UNIT_MHZ);
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.waitBlock(limited);
						controlPort.port.tick();
						keyboard.tick();
					}
				} else if(timing < 0){
					final int shift = -timing;
					while(executing){
						int step;
						do{
							step = channel.advance(graphics.advanceCycles((cpu.runInstruction() << shift) + memory.takeCycles()));
							delta += step;
							while(delta > 0){
								delta -= diskController.stepDisk(diskCpu.runInstruction() + diskMemory.takeCycles());
							}
						} while((cycleCount += step) < UNIT_MHZ);
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.waitBlock(limited);
						controlPort.port.tick();
						keyboard.tick();
					}
				} else{
					while(executing){
						int step;
						do{
							step = channel.advance(graphics.advanceCycles((cpu.runInstruction() >>> timing) + memory.takeCycles()));
							delta += step;
							while(delta > 0){
								delta -= diskController.stepDisk(diskCpu.runInstruction() + diskMemory.takeCycles());
							}
						} while((cycleCount += step) < UNIT_MHZ);
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.waitBlock(limited);
						controlPort.port.tick();
						keyboard.tick();
					}
				}
				cycleDebt = cycleCount;
				cycleCarry = delta;
			} else{
				int cycleCount = cycleDebt;
				if(cycleCount >= UNIT_MHZ){
					cycleCount -= UNIT_MHZ;
					if(interruptPending){
						interrupts.setBit(2);
					}
					channel.waitBlock(limited);
					controlPort.port.tick();
					keyboard.tick();
				}
				if(timing == 0){
					while(executing){
						while((cycleCount += channel.advance(graphics.advanceCycles(cpu.runInstruction() + memory.takeCycles()))) < UNIT_MHZ){}
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.waitBlock(limited);
						controlPort.port.tick();
						keyboard.tick();
					}
				} else if(timing < 0){
					final int shift = -timing;
					while(executing){
						while((cycleCount += channel.advance(graphics.advanceCycles((cpu.runInstruction() << shift) + memory.takeCycles()))) < UNIT_MHZ){}
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.waitBlock(limited);
						controlPort.port.tick();
						keyboard.tick();
					}
				} else{
					while(executing){
						while((cycleCount += channel.advance(graphics.advanceCycles((cpu.runInstruction() >>> timing) + memory.takeCycles()))) < UNIT_MHZ){}
						cycleCount -= UNIT_MHZ;
						if(interruptPending){
							interrupts.setBit(2);
						}
						channel.waitBlock(limited);
						controlPort.port.tick();
						keyboard.tick();
					}
				}
				cycleDebt = cycleCount;
			}
		}
	}

	@Override
	protected final void flush(){
		if(diskCpu != null){
			diskController.flushDisk();
		}
	}

	/**
	 * Selector 0 gives the channel state from the last bind or process call, and selector 2 gives
	 * whether a disk CPU exists. Every other selector returns false.
	 */
	public final boolean queryFlag(final int i){
		switch(i){
		case 0:
			return channelReady;
		case 2:
			if(diskCpu != null){
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Waits for the run loop, then stores the mode and applies it to memory timing and the
	 * renderer. It returns the mode unchanged.
	 */
	public final int applyConfig(final int mode){
		waitReady();
		systemControl.setSetting(mode);
		memory.setTimingMode(mode);
		graphics.onVsync(mode);
		return mode;
	}

	public final int getClockMode(){
		return systemControl.syncSetting();
	}

	/**
	 * Flips one bit of the mode word and applies the new word where that bit matters. Bit 6
	 * updates wait states and the renderer, and bit 8 only the renderer. Bits 10, 18 and 19 do
	 * both, and bit 11 sets the mix mode, only on model 3 and above. Other bits just change the
	 * word and the status bytes.
	 */
	public final boolean applyControlBit(final int bit){
		final int mask = (0x01 << bit);
		final int m = systemControl.toggleMode(mask);
		switch(bit){
		case 6:
			memory.setWaitStates(m);
			graphics.onHsync(m);
			break;
		case 8:
			graphics.onHsync(m);
			break;
		case 10:
		case 18:
		case 19:
			if(model >= 3){
				memory.setWaitStates(m);
				graphics.onHsync(m);
			}
			break;
		case 11:
			if(model >= 3){
				channel.setMixMode(m);
			}
			break;
		}
		statusA = 0xc0 | (m & 0x003f);
		statusB = (m >>> 12);
		// Returns true when the bit is now clear. For bit 6 the mask is 0x40, so a new word
		// containing 0x40 gives false.
		return ((m & mask) == 0x00);
	}

	public final int getMode(){
		return systemControl.getMode();
	}

	/**
	 * Changes the mode word so that getBasicVersion yields the requested version. The XOR gives
	 * the bits that differ from the target, and toggleMode flips exactly those. For example, on
	 * model 6, mode 2 targets 0xc0001, which yields version 2.
	 */
	public final void applyModeBits(final int mode){
		final int current = systemControl.getMode();
		int m = 0;
		if(model >= 6){
			switch(mode){
			case 0:
				m = (current & 0x0c0001) ^ 0x080000;
				break;
			case 1:
				m = (current & 0x0c0001) ^ 0x080001;
				break;
			case 2:
				m = (current & 0x0c0001) ^ 0x0c0001;
				break;
			case 3:
				m = (current & 0x0c0001) ^ 0x040001;
				break;
			}
		} else if(model == 5){
			switch(mode){
			case 0:
				m = (current & 0x080001) ^ 0x080000;
				break;
			case 1:
			case 2:
				m = (current & 0x080001) ^ 0x080001;
				break;
			case 3:
				m = (current & 0x080001) ^ 0x000001;
				break;
			}
		}
		// m is zero when the word already matches the target, and also for models below 5, which
		// have no case here.
		if(m == 0){ // NOTHING TO DO
			return;
		}
		m = systemControl.toggleMode(m);
		memory.setWaitStates(m);
		graphics.onHsync(m);
		statusA = 0xc0 | (m & 0x003f);
		statusB = (m >>> 12);
	}

	/**
	 * Applies a mode word to memory wait states and the renderer without storing it in
	 * systemControl or changing the status bytes.
	 */
	public final void setTiming(final int mask){
		memory.setWaitStates(mask);
		graphics.onHsync(mask);
	}

	/**
	 * Applies a full mode word to memory, renderer, mixer and status bytes, then passes the
	 * derived BASIC version and the clock to the window.
	 */
	public final void applySettings(final int mode, final int bus, final int clock){
		memory.setWaitStates(mode);
		graphics.onHsync(mode);
		channel.setMixMode(mode);
		statusA = 0xc0 | (mode & 0x003f);
		statusB = (mode >>> 12);
		memory.idle();
		boolean reset = false;
		if(diskCpu != null){
			// Bit 0 of bus clear means the disk is enabled. With bus 0 and the disk disabled, the
			// flag flips, the port mapper is updated and reset is marked.
			final boolean enabled = (bus & 0x01) == 0x00;
			if(enabled ^ diskEnabled){
				reset = true;
				diskEnabled = enabled;
				ports.setEnabled(diskEnabled);
			}
		}
		// window is set only by connectPeripherals, and disconnect() does not clear it.
		// connectPeripherals must have run before this call.
		window.restoreSettings(mode, getBasicVersion(model, mode), clock);
		// When the disk state changed and the superclass reports not ready, a ResumeTask is
		// started on a new thread.
		if(reset && !ready){
			final Runnable runnable = new ResumeTask(this);
			new Thread(runnable).start();
		}
	}

	public final void setDisplayMode(final int mode){
		graphics.onModeChange(mode);
		// While not running, the border colour is applied to the background at once.
		if(!running){
			primary.setBackgroundRgb(graphics.getBorderColor(running));
		}
	}

	public final boolean isDisplayReady(){
		return graphics.isDirectMode();
	}

	/**
	 * Flips one bit of the renderer's fetch mode. lookupColor returns the mode that results, and
	 * the method reports whether the bit is set in it. Bit 1 also updates the mixer.
	 */
	public final boolean toggleFlag(final int bit){
		int m = graphics.getFetchMode();
		final int mask = (0x01 << bit);
		m = graphics.lookupColor(m ^ mask);
		final boolean bitSet = ((m & mask) == mask);
		if(bit == 1){
			channel.setMixMode(m);
		}
		return bitSet;
	}

	public final boolean toggleLightPen(){
		return graphics.toggleLightPen();
	}

	public final int setTapeRate(final int i){
		return tape.setRate(i);
	}

	public final int setTapeDivisor(final int i){
		return tape.setDivisor(i);
	}

	/**
	 * Toggles the serial mouse connection and returns what setConnected reports. The default model
	 * branch has no mouse, so it returns false there.
	 */
	public final boolean toggleKeyboard(){
		if(mouse == null){
			return false;
		}
		return mouse.setConnected(!mouse.connected);
	}

	public final boolean isCpuBusy(){
		return channel.isSoundPresent();
	}

	/**
	 * Without a disk, the base file is returned unchanged.
	 */
	public final File exportDisk(final int d, final File base, final int type){
		if(diskCpu == null){
			return base;
		}
		waitReady();
		return diskController.exportDisk(d, base, type);
	}

	/**
	 * Without a disk, the status is -1 and the name and file lists below are null.
	 */
	public final int getDiskStatus(final int i){
		if(diskCpu == null){
			return -1;
		}
		return diskController.getDiskStatus(i);
	}

	public final String[] getDiskNames(final int disk){
		if(diskCpu == null){
			return null;
		}
		return diskController.getDiskNames(disk);
	}

	public final String[] getDiskFiles(final int disk){
		if(diskCpu == null){
			return null;
		}
		return diskController.getDiskFiles(disk);
	}

	public final boolean isDiskEnabled(){
		return diskEnabled;
	}

	/**
	 * Returns false without a disk, and returns the current state when it already matches.
	 * Otherwise it stores the flag, waits for the run loop and updates the port mapper.
	 */
	public final boolean setDiskEnabled(final boolean enable){
		if(diskCpu == null){
			return false;
		}
		if(diskEnabled == enable){
			return enable;
		}
		diskEnabled = enable;
		waitReady();
		ports.setEnabled(diskEnabled);
		return diskEnabled;
	}

	public final boolean toggleDiskLatency(){
		if(diskCpu == null){
			return false;
		}
		return diskController.toggleLatency();
	}

	/**
	 * Without a disk it reports false; otherwise the disk port map's handshake state decides.
	 */
	public final boolean isDiskReady(){
		if(diskCpu == null){
			return false;
		}
		return diskPorts.checkHandshake();
	}

	public final boolean needsPrinterSlot(){
		return true;
	}

	@Override
	public final boolean applyFlag(final int i, final boolean flag){
		boolean checked = flag;
		switch(i){
		case 2:
			Format.logState("Memory[TRACE]", flag);
			break;
		case 3:
			graphics.setTrace(flag);
			break;
		case 4:
			if(channelReady){
				channel.applyGate(flag);
			} else{
				checked = false;
			}
			break;
		case 5:
			if(diskCpu != null){
				diskController.setTrace(flag);
			}else{
				checked = false;
			}
			break;
		default:
			checked = super.applyFlag(i, flag);
			break;
		}
		return checked;
	}

	public final void dump(File file){
		waitReady();
		// A regular file stands for its parent directory, so the fixed file names below are
		// written next to it.
		if(file.isFile()){
			file = file.getParentFile();
		}
		memory.saveMainRam(new File(file, "main.mem"));
		memory.saveRamAndCpu(new File(file, "main.n80"), cpu.getStackPointer());
		memory.resolveSlotFile(0, new File(file, "video.gv0.ram"));
		memory.resolveSlotFile(1, new File(file, "video.gv1.ram"));
		memory.resolveSlotFile(2, new File(file, "video.gv2.ram"));
		memory.resolveFile(new File(file, "video.txt.ram"));
		memory.saveExtRam80(new File(file, "extram.e80"));
		memory.saveExtRam88(new File(file, "extram.e88"));
		soundSystem.resolveBackupFile(0, new File(file, "sound.sys.pcm"));
		soundSystem.resolveBackupFile(1, new File(file, "sound.bus.pcm"));
		soundSystem.resolveBackupFile(2, new File(file, "sound.opt.pcm"));
		soundSystem.resolveBackupFile(3, new File(file, "sound.prn.pcm"));
		// Disk RAM is written only when a disk exists.
		if(diskCpu != null){
			diskMemory.saveRam(new File(file, "disk.mem"));
		}
	}

	/**
	 * Prints the memory map as one row per bank, each with its read and write area. Each bankSizes
	 * entry is an exclusive upper bound, and l carries the previous bound starting from 0. For
	 * example, sizes {0x80, 0x100} give rows 0x00-0x7f and 0x80-0xff, with the type looked up at
	 * each row's start address.
	 */
	public final void prepare(){
		waitReady();
		if(memory.bankSizes == null){
			Format.warn("MemoryMap", "\u672a\u5b9f\u88c5");
			return;
		}
		Format.println("MemoryMap :");
		Format.log("  -- address --", Format.padRight("---- read ----", ' ', 16)+"---- write ----");
		int l = 0;
		for(int i=0;i<memory.bankSizes.length;i++){
			final int h = memory.bankSizes[i];
			Format.log(
				"  0x"+Format.toHex(l, 2)+"-0x"+Format.toHex(h - 1, 2),
				Format.padRight(memory.describeArea(memory.getMapType(0, l, false)), ' ', 16)+memory.describeArea(memory.getMapType(0, l, true))
			);
			l = h;
		}
	}

	public final void loadMovie(final File file){
		if(!file.isFile()){
			Format.warn("LoadMovie", "NOTHING!");
			return;
		}
		// Both paths come from the movie file name: run.mov gives run.e88 and run.pcm. loadExtRam88
		// reads the .e88 file into extended RAM, and all four sound slots read the same .pcm.
		final String s = Format.replaceExtension(file.getPath(), ".e88");
		final String s1 = Format.replaceExtension(s, ".pcm");
		// The helpers called here each wait for the run loop themselves.
		loadExtRam88(new File(s));
		loadSoundFile(0, new File(s1));
		loadSoundFile(1, new File(s1));
		loadSoundFile(2, new File(s1));
		loadSoundFile(3, new File(s1));
	}

	/**
	 * Copies area 3 into a 64K buffer and lets encodeState work on it. The result packs two 16-bit
	 * values for storeArea: mark 0x00204000 gives 0x4000 from the low half and 0x0020 from the
	 * high half. The debugger is refreshed afterwards.
	 */
	public final File saveTo(final File base){
		waitReady();
		final int[] mem = new int[0x10000];
		memory.copyArea(mem, 3);
		final int mark = CpuNames.encodeState(null, mem, 0, base);
		memory.storeArea(3, mem, (mark & 0xffff), (mark >>> 16));
		debugger.refresh();
		return base;
	}

	/**
	 * Mirrors saveTo, with decodeState filling the buffer before storeArea writes it back.
	 */
	public final File loadFrom(final File base){
		waitReady();
		final int[] mem = new int[0x10000];
		memory.copyArea(mem, 3);
		final int mark = CpuNames.decodeState(null, mem, 0, base);
		memory.storeArea(3, mem, (mark & 0xffff), (mark >>> 16));
		debugger.refresh();
		return base;
	}

	/**
	 * A negative result from loadRamAndCpu leaves the CPU untouched; otherwise the CPU restarts at
	 * the returned program counter. The debugger is refreshed in both cases.
	 */
	public final File loadMemoryDump(final File base){
		waitReady();
		final int pc = memory.loadRamAndCpu(base);
		if(pc >= 0){
			cpu.resetTo(0xff3d, pc);
		}
		debugger.refresh();
		return base;
	}

	/**
	 * The current stack pointer is saved with main RAM, the same pair that dump writes to
	 * main.n80.
	 */
	public final File saveMemoryDump(final File base){
		waitReady();
		final int sp = cpu.getStackPointer();
		return memory.saveRamAndCpu(base, sp);
	}

	/**
	 * Load methods refresh the debugger after the memory changes; the save methods leave it as it
	 * is.
	 */
	public final File loadExtRam80(final File base){
		waitReady();
		final File f = memory.loadExtRam80(base);
		debugger.refresh();
		return f;
	}

	public final File saveExtRam80(final File base){
		waitReady();
		return memory.saveExtRam80(base);
	}

	public final File loadExtRam88(final File base){
		waitReady();
		final File f = memory.loadExtRam88(base);
		debugger.refresh();
		return f;
	}

	public final File saveExtRam88(final File base){
		waitReady();
		return memory.saveExtRam88(base);
	}

	/**
	 * Slots 0 to 3 match the sound backup files that dump writes.
	 */
	private File loadSoundFile(final int mode, final File base){
		waitReady();
		return soundSystem.resolveFile(mode, base);
	}
}

/*
 * Models the disk unit's memory as one 64K int array. The constructor loads a 0x2000-word ROM at
 * 0x0000, fills the rest with 0xff, and hands the array to the main memory as diskRam. After that,
 * only 0x4000-0x7fff takes writes. fetch always counts one wait state and read counts one only
 * below 0x4000. takeCycles hands the total to the caller and clears it.
 */
package hal8999.j80.memory;

import hal8999.z80.core.CpuNames;
import hal8999.z80.core.Memory;
import font.truetype.Format;
import emu.j80.MachineConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DiskMemory
    extends Memory
{
    public int[] ram=new int[65536];
    public int   waitStates;

    public DiskMemory( MachineConfig config, MainMemory main )
    {
        // When loadRom returns true, ram becomes null and construction stops, so main.diskRam and
        // resetRam are skipped.
        if( CpuNames.loadRom("BIOS[DISK]",ram,0x0000,0x2000,
                       config.romFiles[4],config.romOptions[4]) )
        {
            ram=null;
            return;
        }
        for( int i=0x2000; i<0x4000; i++ ) ram[i]=0xff;

        main.diskRam=ram;
        resetRam( true );
    }

    public final void resetRam( boolean all )
    {
        if( all )
        {
            // Only a full reset refills 0x4000-0xffff with 0xff, while waitStates is cleared on
            // every call.
            for( int i=0x4000; i<0x8000; i++ ) ram[i]=0xff;
            for( int i=0x8000; i<0x10000; i++ ) ram[i]=0xff;
        }
        waitStates=0;
    }

    public final File saveRam( File dir )
    {
        File file;
        // A path that resolves to a directory is returned as is, and nothing is written.
        if((file=Format.resolveFile("DiskRAM",dir))
                    .isDirectory()) return file;

        Format.log("DiskRAM",file);

        FileOutputStream fos=null;
        BufferedOutputStream bos=null;
        try
        {
            fos=new FileOutputStream(file,false);
            bos=new BufferedOutputStream(fos);

            // the ROM area is written as zeros, followed by the RAM area
            for( int i=0; i<0x4000; i++ ) bos.write(0);
            for( int i=0x4000; i<0x8000; i++ ) bos.write(ram[i]);
        }
        catch( IOException ie )
        { Format.logError("DiskRAM",ie);    }
        finally
        {
            if( bos != null )
            {
                try
                { try { bos.flush(); } finally { bos.close(); } }
                catch( IOException ie )
                { Format.logError("DiskRAM",ie);    }
            }
        }

        return file;
    }

    protected final int peek( int address )
    { return ram[address]; }

    /**
     * Each instruction fetch counts one wait state, whatever the address.
     */
    protected final int fetch( int address )
    { waitStates++; return ram[address]; }
 
    protected final int read( int address )
    {
        if( address < 0x4000 ) waitStates++;

        return ram[address];
    }

    protected final void write( int address, int data )
    {
        // only 0x4000-0x7fff is writable
        if( address < 0x4000 ) return;
        if( address > 0x7fff ) return;

        ram[address]=data;
    }

    protected final void interruptAcknowledgeCycle()
    {
    }

    protected final void internalDelayShort()
    {
    }

    protected final void internalDelayLong()
    {
    }

    /**
     * Returns the total since the last call and starts over from zero; for example, three fetches
     * plus a read of 0x1000 return 4.
     */
    public final int takeCycles()
    {
        int result=waitStates;
        waitStates=0;
        return result;
    }
}

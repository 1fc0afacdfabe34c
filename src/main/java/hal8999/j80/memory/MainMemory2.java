/*
 * Maps the main CPU's 64K address space. Below 0x8000 reads come from one of two 32K banks (rom)
 * or, when mapped, from readMap and writeMap. The window 0x8000-0xbfff shows graphic VRAM while
 * graphicMapped is set, and main RAM shows everywhere else. Each fetch, read and write adds a cost
 * from the ScanlineRenderer2 to pendingCycles, and peek adds none. The remaining methods serve
 * dumps and editors through numeric area ids: resolveTarget parses names into ids, getMapType
 * reports which id backs an address, and dumpRegion, copyArea and storeArea move data for an id.
 * getSegments and getMapNames list those ids as two parallel ten-entry tables.
 */
package hal8999.j80.memory;

import hal8999.z80.core.CpuNames;
import font.truetype.Format;
import hal8999.j80.raster.ScanlineRenderer2;
import emu.j80.MachineConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainMemory2
    extends MainMemory
{
    private ScanlineRenderer2 waitModel;
    public int[][]   bankRam;
    int[]            graphicRam;
    public boolean   graphicMapped;

    public MainMemory2( MachineConfig config, int[] ram, int[] gvram,
                        ScanlineRenderer2 vdg )
    {
        // Creates both 0x8000-word banks. waitModel is set here, after delegation, and
        // setWaitStates and reset run only after it is set.
        this(config,new int[2][0x8000],ram,gvram,vdg);
        waitModel=vdg;
        setWaitStates(config.mode);
        reset(0,true);
        bankSizes=new int[]{
            0x6000,0x8000,0xC000,0x10000
        };
    }

    MainMemory2( MachineConfig config, int[][] banks, int[] ram, int[] gvram,
                 ScanlineRenderer2 vdg )
    {
        super(config,banks[0],ram,vdg);
        bankRam=banks;
        graphicRam=gvram;

        // the second bank shares the lower 24 KB and gets the R_II ROM above
        int[] secondLine =banks[1],
              firstLine=banks[0];
        // Copies the first 0x6000 words of bank 0, as they stand after the superclass constructor,
        // so both banks share the lower 24 KB. The copy has to come after super.
        for( int i=0; i<0x6000; i++ ) secondLine[i]=firstLine[i];

        CpuNames.loadRom("BIOS[R4II]",secondLine,
                   0x6000,0x2000,config.romFiles[5],config.romOptions[5]);
    }

    public void reset( int startMode, boolean initialize )
    {
        if( initialize )
        {
            // power-on pattern of main RAM, in 128-byte runs
            for( int i=0,j; i<0x8000; )
            {
                // Every pass writes two words and moves i on by 2, so the run ends exactly at j.
                // Main RAM reads 0,0xff,0,0xff... below 0x8000 and 0xff,0,0xff,0... above it.
                for( j=i+128;
                     i<j;
                     mainRam[i++]=0, mainRam[i++]=0xff );
                mainRam[i-128]=mainRam[i-128];
            }
            for( int i=0x8000; i<0x10000; )
            {
                for( int j=i+128;
                     i<j;
                     mainRam[i++]=0xff, mainRam[i++]=0 );
                mainRam[i-128]=mainRam[i-128];
            }

            // graphic VRAM alternates in 64-byte runs
            for( int i=0x4000,j=0,v=0xff;
                 j<i;
                 v^=0xff )
            {
                for( int k=0x40; k>0; k--,
                     graphicRam[j++]=v );

            }
            clearExtBanks80();
            clearExtBanks88();
        }

        // selectBank(0) maps bank 0 with bypass off. The current bank and the superclass bank
        // controls are then reset, and the VRAM window is closed.
        selectBank(0);

        currentBank=bankIndex[0];
        setBankControl(0);

        selectBank88(0);

        graphicMapped=false;

        pendingCycles=0;
    }

    @Override
    public void selectBank( int value )
    {
        // Bit 0 picks the bank. Bit 1 forces both mapped flags on, whatever readBanked and
        // writeBanked say; for example, value 3 selects bank 1 with the lower half mapped for
        // reads and writes.
        rom=bankRam[value&0x1];

        bypassBanks=( value & 0x2 ) == 0x2;
        readMapped =( bypassBanks || readBanked );
        writeMapped=( bypassBanks || writeBanked );
    }

    public void disableGraphic()
    {
        graphicMapped=false;
    }

    public void setWaitStates( int value )
    {
        // With bit 0x40 set, unmapped lower-half reads add nothing beyond the base cost. With it
        // clear they add 64, and fetches always add 64.
        baseWait=(( value & 0x40 ) == 0x40) ? 0 : 64;
        fetchWait=64;
        dataWait=baseWait;
    }

    // writes one byte plane of graphic VRAM to a file
    public final File resolveSlotFile( int slot, File dir )
    {
        // Each int word of graphic VRAM holds several byte planes, and slot*8 is the shift that
        // picks one; for example, slot 2 writes bits 16-23 of all 0x4000 words.
        int mask=slot<<3;

        File file;
        String path="GVRAM#"+slot;
        if((file=Format.resolveFile(path,dir))
                    .isDirectory()) return file;

        Format.log(path,file);

        FileOutputStream fos=null;
        BufferedOutputStream bos=null;
        try
        {
            fos=new FileOutputStream(file,false);
            bos=new BufferedOutputStream(fos);

            for( int i=0; i<0x4000; i++ )
            {
                bos.write((graphicRam[i]>>>mask)&0xff);
            }
        }
        catch( IOException ie )
        { Format.logError(path,ie);    }
        finally
        {
            if( bos != null )
            {
                try
                { try { bos.flush(); } finally { bos.close(); } }
                catch( IOException ie )
                { Format.logError(path,ie);    }
            }
        }

        return file;
    }

    protected int peek( int address )
    {
        if( address < 0x8000 )
        {
            return (readMapped)?
                    readMap[address]:
                    rom[address];
        }

        if( (address < 0xc000) && graphicMapped )
        {
            return graphicRam[address&0x3fff];
        }

        return mainRam[address];
    }

    protected int fetch( int address )
    {
        // The fetch cost is charged before decoding, so every region pays it.
        pendingCycles+=waitModel.consumeCyclesAdd(fetchWait);

        if( address < 0x8000 )
        {
            return (readMapped)?
                    readMap[address]:
                    rom[address];
        }

        if( (address < 0xc000) && graphicMapped )
        {
            return graphicRam[address&0x3fff];
        }

        return mainRam[address];
    }

    protected int read( int address )
    {
        if( address < 0x8000 )
        {
            if( readMapped )
            {
                pendingCycles+=waitModel.consumeCycles();
                return readMap[address];
            }

            // Only unmapped lower-half reads take the extra dataWait, through consumeCyclesAdd.
            // Mapped, VRAM and RAM reads use plain consumeCycles.
            pendingCycles+=waitModel.consumeCyclesAdd(dataWait);
            return rom[address];
        }

        if( (address < 0xc000) && graphicMapped )
        {
            pendingCycles+=waitModel.consumeCycles();
            return graphicRam[address&0x3fff];
        }

        pendingCycles+=waitModel.consumeCycles();
        return mainRam[address];
    }

    protected void write( int address, int data )
    {
        if( address < 0x8000 )
        {
            if( writeMapped )
            {
                // A lower-half write costs the fixed amount whether it is stored or, when
                // unmapped, dropped.
                pendingCycles+=waitModel.consumeCyclesFixed();
                writeMap[address]=data;
                return;
            }

            // ROM area: the write is ignored
            pendingCycles+=waitModel.consumeCyclesFixed();
            return;
        }

        if( (address < 0xc000) && graphicMapped )
        {
            // The low 14 bits give the VRAM index; for example, 0x9234 maps to 0x1234. The write
            // cost depends on that offset.
            int offset=address&0x3fff;

            pendingCycles+=waitModel.consumeCyclesLine(offset);

            graphicRam[offset]=data;
            return;
        }

        pendingCycles+=waitModel.consumeCyclesFixed();

        mainRam[address]=data;
    }

    public int resolveTarget( String area )
    {
        // A negative or out-of-range index yields -1. A valid index is ORed into its family base;
        // for example, EX80 index 2 yields 0x32 and EX88 index 5 yields 0x105.
        if( area.startsWith("EX80:") )
        {
            int n=Format.parseIndex(area);
            return (n<0 || n>3)? -1: n|0x30;
        }
        if( area.startsWith("EX88:" ) )
        {
            int n=Format.parseIndex(area);
            return (n<0 || n>255)? -1: n|0x100;
        }
        if( area.startsWith("MAIN=" ) ) return 3;
        if( area.startsWith("DISK=" ) ) return 2;
        if( area.startsWith("R_80=" ) ) return 4;
        if( area.startsWith("USR0=" ) ) return 5;
        if( area.startsWith("R_II=" ) ) return 6;
        // These fixed ids match the ids in getSegments and the values getMapType returns.
        if( area.startsWith("GRAM:0=") ) return 7;
        return -1;
    }

    public int getMapType( int origin, int address, boolean forWrite )
    {
        // Origin 1 is always reported as id 2, the disk map, whatever the address.
        if( origin == 1 ) return 2;

        if( address < 0x8000 )
        {
            // forWrite selects the write view and false selects the read view. An unmapped write
            // view falls through to the ROM ids.
            if( forWrite && writeMapped )
            {
                // A banked view reports 0x100 plus currentBank when currentBank is non-negative.
                // Otherwise it reports 0x30 plus the bank number of that view.
                if( writeBanked )
                {
                    if( currentBank >= 0 )
                    { return 0x100+currentBank; }
                    return 0x30+writeBank80;
                }
                return 3;
            }
            if( (!forWrite) && readMapped )
            {
                if( readBanked )
                {
                    if( currentBank >= 0 )
                    { return 0x100+currentBank; }

                    return 0x30+readBank80;
                }

                return 3;
            }
            // With the lower half unmapped, addresses below 0x6000 report the shared ROM (4).
            // Above that, bank 0 reports 5 and bank 1 reports 6.
            if( address < 0x6000 ) return 4;
            if( rom == bankRam[0] ) return 5;
            return 6;
        }
        if( (address < 0xc000) && graphicMapped )
        {
            return 7;
        }

        return 3;
    }

    public int getMapType( int origin, int address, int query )
    {
        int result;

        // Only the read view is consulted. For example, query 3 at 0x9000 with VRAM mapped gets 7,
        // which differs, so 3 is returned.
        if((result=getMapType(origin,address,false))==query )
        {
            return result;
        }

        // graphic VRAM falls back to main RAM
        switch( result )
        {
            default: return result;

            case 7:  return 3;
        }
    }

    public int[] dumpRegion( String basename, int area,
                             int origin, int size )
    {
        switch( area )
        {
            default: return super.dumpRegion(
                       basename,area,origin,size );

            case 4:
                {
                    int[] data;
                    // A null from allocateRange is passed straight back, and nothing is logged.
                    if((data=CpuNames.allocateRange(0x0000,0x5fff,
                                    origin,size)) == null) return null;
                    System.arraycopy(bankRam[0],origin,
                                           data,0,data.length);
                    CpuNames.logDump(basename,describeArea(area));
                    return data;
                }
            case 5:
                {
                    int[] data;
                    // For ids 5 and 6 the origin is a CPU address in 0x6000-0x7fff and indexes the
                    // bank array directly.
                    if((data=CpuNames.allocateRange(0x6000,0x7fff,
                                    origin,size)) == null) return null;
                    System.arraycopy(bankRam[0],origin,
                                           data,0,data.length);
                    CpuNames.logDump(basename,describeArea(area));
                    return data;
                }
            case 6:
                {
                    int[] data;
                    if((data=CpuNames.allocateRange(0x6000,0x7fff,
                                        origin,size))==null) return null;
                    System.arraycopy(bankRam[1],origin,
                                           data,0,data.length);
                    CpuNames.logDump(basename,describeArea(area));
                    return data;
                }
            case 7:
                {
                    int[] data;
                    if((data=CpuNames.allocateRange(0x8000,0xbfff,
                                        origin,size))==null) return null;
                    // VRAM starts at CPU address 0x8000, so the origin is rebased before indexing
                    // graphicRam.
                    System.arraycopy(graphicRam,
                                     origin-0x8000,
                                     data,
                                     0,
                                     data.length);
                    CpuNames.logDump(basename,describeArea(area));
                    return data;
                }
        }
    }

    public String describeArea( int area )
    {
        switch( area )
        {
            default: return super.describeArea(area);
            case 6: return "R_II:N80-BASIC";
            case 7: return "GVRAM";
        }
    }

    public int[][] getSegments()
    {
        // Each row is {id, size in words, count}. The disk row counts 1 only when diskRam is set,
        // and the 0x30 row reports extBankCount80 only when there is more than one bank, otherwise
        // 0. The rows line up one-to-one with getMapNames.
        return new int[][]{
            { 0x00, 0x10000, 1 },
            { 0x01, 0x10000, 1 },
            { 0x02, 0x08000, (((diskRam != null) )?1:0) },
            { 0x03, 0x10000, 1 },
            { 0x30, 0x08000,
                ((extBankCount80>1 )?extBankCount80:0) },
            { 0x100,
                      0x08000,
                ((extBanks88==null)?0:extBanks88.length) },
            { 0x07, 0x04000, 1 },
            { 0x04, 0x06000, 1 },
            { 0x05, 0x02000, 1 },
            { 0x06, 0x02000, 1 }
        };
    }

    public String[] getMapNames()
    {
        return new String[]{
            "Main : Current Map (Read)",
            "Main : Current Map (Write)",
            "Disk : Current Map",
            "MAIN : 64K RAM (PC-8012-02 bank:0)",
            "MAIN : Ext.RAM (PC-8012-02)",
            "MAIN : Ext.RAM (PC-8801-02N TYPE)",
            "MAIN : Graphic VRAM",
            "MAIN : [R_80] N-BASIC ROM",
            "MAIN : [USR0] User ROM",
            "MAIN : [R_II] N80-BASIC ROM"
        };
    }

    /**
     * Returns the CPU address of the copied data's first word. cache.length decides how many words
     * are copied.
     */
    public int copyArea( int[] cache, int area )
    {
        switch( area )
        {
            default: return super.copyArea(
                             cache,area);

            case 4:
                System.arraycopy(bankRam[0],0x0000,
                                            cache,0,cache.length);
                return 0;
            case 5:
                System.arraycopy(bankRam[0],0x6000,
                                            cache,0,cache.length);
                return 0x6000;
            case 6:
                System.arraycopy(bankRam[1],0x6000,
                                            cache,0,cache.length);
                return 0x6000;
            case 7:
                System.arraycopy(graphicRam,0x0000,
                                            cache,0,cache.length);
                return 0x8000;
        }
    }

    protected int copyLowerHalf( int[] cache, boolean forWrite )
    {
        // Fills cache 0x0000-0xffff with the current CPU view, taking the lower half from the
        // chosen map or rom and the rest as peek sees it.
        System.arraycopy( (forWrite)?
                             ((writeMapped)?writeMap:rom):
                             ((readMapped )?readMap :rom),0x0000,
                                    cache,0x0000,0x8000 );

        if( graphicMapped )
        {
            System.arraycopy(graphicRam,0x0000,
                                   cache,0x8000,0x4000);
            System.arraycopy(mainRam  ,0xc000,
                                   cache,0xc000,0x4000);
        }
        else
        {
            System.arraycopy(mainRam  ,0x8000,
                                   cache,0x8000,0x8000);
        }
        return 0x0000;
    }

    public boolean storeArea( int area, int[] cache, int offset, int size )
    {
        switch( area )
        {
            default: return super.storeArea(
                             area,cache,offset,size);

            case 4:
                // Area 4 is written into both banks so the shared lower 24 KB stays identical.
                System.arraycopy(cache,offset, bankRam[0],
                                       offset,size);
                System.arraycopy(cache,offset, bankRam[1],
                                       offset,size);
                return false;
            case 5:
                System.arraycopy(cache,offset, bankRam[0],
                                       offset+0x6000,size);
                return false;
            case 6:
                System.arraycopy(cache,offset, bankRam[1],
                                       offset+0x6000,size);
                return false;
            case 7:
                System.arraycopy(cache,offset,graphicRam,
                                       offset,size);
                // After VRAM is edited, the renderer is refreshed so it picks up the new contents.
                waitModel.refresh();
                return false;
        }
    }

    protected boolean storeRange( int[] cache, int offset, int size, boolean forWrite )
    {
        int     n;

        if( offset < 0x8000 )
        {
            if( forWrite && writeMapped )
            {
                // n is the count copyClamped reports for this region up to the limit. The
                // remainder moves on to the next region with offset advanced by n.
                n=copyClamped(cache,offset,0x8000,
                                    writeMap,offset,size);
            }
            else if( (!forWrite) && readMapped )
            {
                n=copyClamped(cache,offset,0x8000,
                                     readMap,offset,size);
            }
            else
            {
                // the shared lower 24 KB goes into both banks
                n=copyClamped(cache,offset,0x8000,
                                     bankRam[0],offset,size);
                // Bank 1 is written only up to 0x6000, so its R_II ROM part is left as it was.
                copyClamped(cache,offset,0x6000,
                                  bankRam[1],offset,size);
            }
            if((size-=n)==0) return false;

            offset+=n;
        }

        if( (offset < 0xc000) && graphicMapped )
        {
            n=copyClamped(cache,offset,0xc000,
                          graphicRam,offset-0x8000,size);

            if((size-=n)==0) return false;

            offset+=n;
        }

        // Whatever is left from offset onward goes into main RAM at the same address. Every path
        // returns false.
        System.arraycopy(cache,offset,
                        mainRam,offset,size);
        return false;
    }
}

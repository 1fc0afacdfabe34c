package hal8999.j80.raster;

/**
 * Renders eight-pixel-wide tile columns into pixelBuffer one pair of 640-entry rows at a time.
 * Bits 0x30000 of style choose which edge pairs leave the mask loop, and bits 0x3000 choose
 * whether the masks are used at all.
 */
public class TileRenderer extends Crtc2
{
    /**
     * Period of the scroll counter, used as a divisor; it must be nonzero before any fill runs.
     */
    private int activeRows;

    /**
     * Sets the pixels whose mask bit is set, in palette[attrIt & 7]. endIt arrives as a length
     * relative to pixelIt, and one step covers two rows, 1280 entries.
     */
    private void fillMaskedRows(int pixelIt, int endIt, 
            int style, boolean swapBg, int scrollIt)
    {
        int tepi;
        int attrIt;
        int bkgStyle = style & 0x3000;
        
        // 0x10000 skips the first row pair, 0x20000 drops the last one;
        // the skipped rows are filled with a single colour
        switch(style & 0x30000)
        {
            case 0:
                endIt += pixelIt; 
                attrIt = 0;
                break;
            case 0x10000: 
                endIt += pixelIt; 
                tepi = this.palette[0];
                pixelBuffer[pixelIt + 0] = tepi;
                pixelBuffer[pixelIt + 1] = tepi;
                pixelBuffer[pixelIt + 2] = tepi;
                pixelBuffer[pixelIt + 3] = tepi;
                pixelBuffer[pixelIt + 4] = tepi;
                pixelBuffer[pixelIt + 5] = tepi;
                pixelBuffer[pixelIt + 6] = tepi;
                pixelBuffer[pixelIt + 7] = tepi;
                pixelBuffer[pixelIt + 640] = tepi;
                pixelBuffer[pixelIt + 641] = tepi;
                pixelBuffer[pixelIt + 642] = tepi;
                pixelBuffer[pixelIt + 643] = tepi;
                pixelBuffer[pixelIt + 644] = tepi;
                pixelBuffer[pixelIt + 645] = tepi;
                pixelBuffer[pixelIt + 646] = tepi;
                pixelBuffer[pixelIt + 647] = tepi;
                pixelIt += 1280;
                // Starting at 1 keeps the remaining pairs at their own place in the eight-pair
                // tile, so attribute and colour indices still match their rows.
                attrIt = 1;
                // scrollIt counts single rows, so it moves by 2 per pair to stay in step with
                // pixelIt.
                scrollIt += 2;
                break;
            case 0x20000: 
                // The last pair is moved out of the loop range and painted here instead. With
                // pixelIt 0 and a span of 10240 (eight pairs), the loop covers 0 to 7680 and this
                // pair starts at 8960.
                endIt += pixelIt - 1280; 
                // The colour index comes from the scan line. With scanLine 10 it is 8 >>> 1 = 4
                // when doubleScan is set and 8 >>> 2 = 2 otherwise. Below scanLine 2 the unsigned
                // shift of a negative value still lands in 0..7 after the mask, e.g. scanLine 0
                // with doubleScan gives 7.
                tepi = this.palette[((scanLine - 2) >>> (doubleScan ? 1 : 2)) & 0x7];
                pixelBuffer[endIt + 0] = tepi;
                pixelBuffer[endIt + 1] = tepi;
                pixelBuffer[endIt + 2] = tepi;
                pixelBuffer[endIt + 3] = tepi;
                pixelBuffer[endIt + 4] = tepi;
                pixelBuffer[endIt + 5] = tepi;
                pixelBuffer[endIt + 6] = tepi;
                pixelBuffer[endIt + 7] = tepi;
                pixelBuffer[endIt + 640] = tepi;
                pixelBuffer[endIt + 641] = tepi;
                pixelBuffer[endIt + 642] = tepi;
                pixelBuffer[endIt + 643] = tepi;
                pixelBuffer[endIt + 644] = tepi;
                pixelBuffer[endIt + 645] = tepi;
                pixelBuffer[endIt + 646] = tepi;
                pixelBuffer[endIt + 647] = tepi;
                attrIt = 0;
                break;
            default: 
                // Both edge pairs are excluded: the first gets palette[0] and the last the
                // scan-line colour. With a span of 10240 the loop keeps six pairs, 1280 to 7680.
                endIt += pixelIt - 1280; 
                tepi = this.palette[0];
                pixelBuffer[pixelIt + 0] = tepi;
                pixelBuffer[pixelIt + 1] = tepi;
                pixelBuffer[pixelIt + 2] = tepi;
                pixelBuffer[pixelIt + 3] = tepi;
                pixelBuffer[pixelIt + 4] = tepi;
                pixelBuffer[pixelIt + 5] = tepi;
                pixelBuffer[pixelIt + 6] = tepi;
                pixelBuffer[pixelIt + 7] = tepi;
                pixelBuffer[pixelIt + 640] = tepi;
                pixelBuffer[pixelIt + 641] = tepi;
                pixelBuffer[pixelIt + 642] = tepi;
                pixelBuffer[pixelIt + 643] = tepi;
                pixelBuffer[pixelIt + 644] = tepi;
                pixelBuffer[pixelIt + 645] = tepi;
                pixelBuffer[pixelIt + 646] = tepi;
                pixelBuffer[pixelIt + 647] = tepi;
                tepi = this.palette[((scanLine - 2) >>> (doubleScan ? 1 : 2)) & 0x7];
                pixelBuffer[endIt + 0] = tepi;
                pixelBuffer[endIt + 1] = tepi;
                pixelBuffer[endIt + 2] = tepi;
                pixelBuffer[endIt + 3] = tepi;
                pixelBuffer[endIt + 4] = tepi;
                pixelBuffer[endIt + 5] = tepi;
                pixelBuffer[endIt + 6] = tepi;
                pixelBuffer[endIt + 7] = tepi;
                pixelBuffer[endIt + 640] = tepi;
                pixelBuffer[endIt + 641] = tepi;
                pixelBuffer[endIt + 642] = tepi;
                pixelBuffer[endIt + 643] = tepi;
                pixelBuffer[endIt + 644] = tepi;
                pixelBuffer[endIt + 645] = tepi;
                pixelBuffer[endIt + 646] = tepi;
                pixelBuffer[endIt + 647] = tepi;
                pixelIt += 1280; 
                attrIt = 1; 
                scrollIt += 2;
                break;  
        }
        
        // The edge pairs above are painted before this test, so they stay painted even when the
        // mask rows are skipped. Only bkgStyle 0, or 0x2000 with swapBg set, gets past here;
        // 0x1000 and 0x3000 always return.
        if(bkgStyle != 0 && 
                !(swapBg && bkgStyle == 0x2000)
          )
        {
            return;
        }
        
        // Fetched only when the mask rows are drawn. attrBuffers[0] supplies the upper row of each
        // pair and attrBuffers[1] the row 640 entries below; each needs at least eight entries, as
        // attrIt runs 0..7.
        fetcher.fetchRows(attrBuffers, style);
    
        // The span is expected as a multiple of 1280; otherwise the last pass writes a whole pair
        // past endIt. Each pass writes pixelIt to pixelIt+647, so the buffer needs 648 entries
        // from the last start.
        while(pixelIt < endIt)
        {
            // Only the first 16 scroll rows of each activeRows period are drawn; other pairs keep
            // whatever the buffer already holds. activeRows must be nonzero, and a negative
            // scrollIt gives a negative remainder, which counts as visible.
            if((scrollIt % this.activeRows) < 16)
            {
                // The colour follows the pair's place in the tile, so each of the eight pairs has
                // its own palette entry. Bit 0x80 maps to the leftmost pixel and 0x01 to the
                // eighth.
                tepi = this.palette[attrIt & 0x7];

                // set mask bits are drawn
                if((attrBuffers[0][attrIt] & 0x80) == 0x80) pixelBuffer[pixelIt + 0] = tepi;
                if((attrBuffers[0][attrIt] & 0x40) == 0x40) pixelBuffer[pixelIt + 1] = tepi;
                if((attrBuffers[0][attrIt] & 0x20) == 0x20) pixelBuffer[pixelIt + 2] = tepi;
                if((attrBuffers[0][attrIt] & 0x10) == 0x10) pixelBuffer[pixelIt + 3] = tepi;
                if((attrBuffers[0][attrIt] & 0x08) == 0x08) pixelBuffer[pixelIt + 4] = tepi;
                if((attrBuffers[0][attrIt] & 0x04) == 0x04) pixelBuffer[pixelIt + 5] = tepi;
                if((attrBuffers[0][attrIt] & 0x02) == 0x02) pixelBuffer[pixelIt + 6] = tepi;
                if((attrBuffers[0][attrIt] & 0x01) == 0x01) pixelBuffer[pixelIt + 7] = tepi;

                if((attrBuffers[1][attrIt] & 0x80) == 0x80) pixelBuffer[pixelIt + 640] = tepi;
                if((attrBuffers[1][attrIt] & 0x40) == 0x40) pixelBuffer[pixelIt + 641] = tepi;
                if((attrBuffers[1][attrIt] & 0x20) == 0x20) pixelBuffer[pixelIt + 642] = tepi;
                if((attrBuffers[1][attrIt] & 0x10) == 0x10) pixelBuffer[pixelIt + 643] = tepi;
                if((attrBuffers[1][attrIt] & 0x08) == 0x08) pixelBuffer[pixelIt + 644] = tepi;
                if((attrBuffers[1][attrIt] & 0x04) == 0x04) pixelBuffer[pixelIt + 645] = tepi;
                if((attrBuffers[1][attrIt] & 0x02) == 0x02) pixelBuffer[pixelIt + 646] = tepi;
                if((attrBuffers[1][attrIt] & 0x01) == 0x01) pixelBuffer[pixelIt + 647] = tepi;
            }
            
            attrIt = (attrIt + 1) & 0x07;
            pixelIt += 1280;
            scrollIt += 2;
        }
    }
    
    
    /**
     * Draws paletteEntry where mask bits are clear, and fills pairs outside the visible scroll
     * range solid.
     */
    private void fillConstantMasked(int pixelIt, int endIt, 
            int style, int paletteEntry, boolean swapBg, int scrollIt)
    {
        int attrIt;
        
        int[] thing;
        
        int attributes;
        
        int bkgStyle = style & 0x3000;      
        
        // Same edge handling as fillMaskedRows, but the excluded pairs are left untouched here.
        switch(style & 0x30000)
        {
            case 0:       
                endIt += pixelIt;
                attrIt = 0;
                break;
            case 0x10000: 
                endIt += pixelIt; 
                pixelIt += 1280;
                attrIt = 1;
                scrollIt += 2;
                break;
            case 0x20000: 
                endIt += pixelIt - 1280;
                attrIt = 0;
                break;
            default: 
                endIt += pixelIt - 1280; 
                pixelIt += 1280; 
                attrIt = 1;
                scrollIt += 2;
                break;
        }
        
        // Same gate as fillMaskedRows, but this case still paints every pair solid instead of
        // returning.
        if(bkgStyle != 0 && 
                !(bkgStyle == 0x2000 && swapBg))
        {
            // every row filled with the one colour
            while(pixelIt < endIt)
            {
                pixelBuffer[pixelIt + 0] = paletteEntry;
                pixelBuffer[pixelIt + 1] = paletteEntry;
                pixelBuffer[pixelIt + 2] = paletteEntry;
                pixelBuffer[pixelIt + 3] = paletteEntry;
                pixelBuffer[pixelIt + 4] = paletteEntry;
                pixelBuffer[pixelIt + 5] = paletteEntry;
                pixelBuffer[pixelIt + 6] = paletteEntry;
                pixelBuffer[pixelIt + 7] = paletteEntry;
                pixelBuffer[pixelIt + 640] = paletteEntry;
                pixelBuffer[pixelIt + 641] = paletteEntry;
                pixelBuffer[pixelIt + 642] = paletteEntry;
                pixelBuffer[pixelIt + 643] = paletteEntry;
                pixelBuffer[pixelIt + 644] = paletteEntry;
                pixelBuffer[pixelIt + 645] = paletteEntry;
                pixelBuffer[pixelIt + 646] = paletteEntry;
                pixelBuffer[pixelIt + 647] = paletteEntry;
                
                pixelIt += 1280;
            }
            return;
        }

        // One row of mask bits serves both rows of each pair.
        thing = fetcher.getRow(style);
        
        while(pixelIt < endIt)
        {
            if((scrollIt % this.activeRows) < 16)
            {
                attributes = thing[attrIt];
             
                // cleared mask bits are drawn
                if((attributes & 0x80) == 0)
                {
                    pixelBuffer[pixelIt + 0] = paletteEntry; 
                    pixelBuffer[pixelIt + 640] = paletteEntry;
                }
                if((attributes & 0x40) == 0)
                {
                    pixelBuffer[pixelIt + 1] = paletteEntry;
                    pixelBuffer[pixelIt + 641] = paletteEntry;
                }
                if((attributes & 0x20) == 0)
                {
                    pixelBuffer[pixelIt + 2] = paletteEntry;
                    pixelBuffer[pixelIt + 642] = paletteEntry;
                }
                if((attributes & 0x10) == 0)
                {
                    pixelBuffer[pixelIt + 3] = paletteEntry;
                    pixelBuffer[pixelIt + 643] = paletteEntry;
                }
                
                if((attributes & 0x08) == 0)
                {
                    pixelBuffer[pixelIt + 4] = paletteEntry;
                    pixelBuffer[pixelIt + 644] = paletteEntry;
                }
                if((attributes & 0x04) == 0)
                {
                    pixelBuffer[pixelIt + 5] = paletteEntry;
                    pixelBuffer[pixelIt + 645] = paletteEntry;
                }
                if((attributes & 0x02) == 0)
                {
                    pixelBuffer[pixelIt + 6] = paletteEntry;
                    pixelBuffer[pixelIt + 646] = paletteEntry;
                }
                if((attributes & 0x01) == 0)
                {
                    pixelBuffer[pixelIt + 7] = paletteEntry;
                    pixelBuffer[pixelIt + 647] = paletteEntry;
                }
            }
            else
            {
                pixelBuffer[pixelIt + 0] = paletteEntry;
                pixelBuffer[pixelIt + 1] = paletteEntry;
                pixelBuffer[pixelIt + 2] = paletteEntry;
                pixelBuffer[pixelIt + 3] = paletteEntry;
                pixelBuffer[pixelIt + 4] = paletteEntry;
                pixelBuffer[pixelIt + 5] = paletteEntry;
                pixelBuffer[pixelIt + 6] = paletteEntry;
                pixelBuffer[pixelIt + 7] = paletteEntry;

                pixelBuffer[pixelIt + 640] = paletteEntry;
                pixelBuffer[pixelIt + 641] = paletteEntry;
                pixelBuffer[pixelIt + 642] = paletteEntry;
                pixelBuffer[pixelIt + 643] = paletteEntry;
                pixelBuffer[pixelIt + 644] = paletteEntry;
                pixelBuffer[pixelIt + 645] = paletteEntry;
                pixelBuffer[pixelIt + 646] = paletteEntry;
                pixelBuffer[pixelIt + 647] = paletteEntry;
            }
            
            attrIt = (attrIt + 1) & 0x07;
            pixelIt += 1280;
            scrollIt += 2;
        }
    }
      
    
    /**
     * Draws the cleared mask bits in palette[attrIt]; pairs outside the visible scroll range are
     * filled solid with a palette colour.
     */
    private void fillInvertedMaskRows(int pixelIt, int endIt, 
            int style, boolean swapBg, int scrollIt)
    {
        int paletteEntry;
        int attrIt;
        int bkgStyle = style & 0x3000;
        
        switch(style & 0x30000)
        {
            case 0:
                endIt += pixelIt; 
                attrIt = 0;
                break;
            case 0x10000: 
                endIt += pixelIt; 
                pixelIt += 1280;
                attrIt = 1;
                scrollIt += 2;
                break;
            case 0x20000: 
                endIt += pixelIt - 1280; 
                attrIt = 0;
                break;
            default: 
                endIt += pixelIt - 1280; 
                pixelIt += 1280; 
                attrIt = 1; 
                scrollIt += 2;
                break;  
        }
        
        if(bkgStyle != 0 && 
                !(swapBg && bkgStyle == 0x2000)
          )
        {
            // each row filled with the next palette colour
            int colorIt = 0;
       
            while(pixelIt < endIt)
            {      
                paletteEntry = this.palette[colorIt++ & 0x7];
                
                pixelBuffer[pixelIt + 0] = paletteEntry;
                pixelBuffer[pixelIt + 1] = paletteEntry;
                pixelBuffer[pixelIt + 2] = paletteEntry;
                pixelBuffer[pixelIt + 3] = paletteEntry;
                pixelBuffer[pixelIt + 4] = paletteEntry;
                pixelBuffer[pixelIt + 5] = paletteEntry;
                pixelBuffer[pixelIt + 6] = paletteEntry;
                pixelBuffer[pixelIt + 7] = paletteEntry;

                pixelBuffer[pixelIt + 640] = paletteEntry;
                pixelBuffer[pixelIt + 641] = paletteEntry;
                pixelBuffer[pixelIt + 642] = paletteEntry;
                pixelBuffer[pixelIt + 643] = paletteEntry;
                pixelBuffer[pixelIt + 644] = paletteEntry;
                pixelBuffer[pixelIt + 645] = paletteEntry;
                pixelBuffer[pixelIt + 646] = paletteEntry;
                pixelBuffer[pixelIt + 647] = paletteEntry;
                
                pixelIt += 1280;
            }
            
            return;
        }
        
        fetcher.fetchRows(attrBuffers, style);
        
        while(pixelIt < endIt)
        {
            if((scrollIt % this.activeRows) < 16)
            {
                // attrIt is already within 0..7 here, because every pass ends by masking it.
                paletteEntry = this.palette[attrIt];
                
                // cleared mask bits are drawn
                if((attrBuffers[0][attrIt] & 0x80) == 0x00) pixelBuffer[pixelIt + 0] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x40) == 0x00) pixelBuffer[pixelIt + 1] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x20) == 0x00) pixelBuffer[pixelIt + 2] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x10) == 0x00) pixelBuffer[pixelIt + 3] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x08) == 0x00) pixelBuffer[pixelIt + 4] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x04) == 0x00) pixelBuffer[pixelIt + 5] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x02) == 0x00) pixelBuffer[pixelIt + 6] = paletteEntry;
                if((attrBuffers[0][attrIt] & 0x01) == 0x00) pixelBuffer[pixelIt + 7] = paletteEntry;

                if((attrBuffers[1][attrIt] & 0x80) == 0x00) pixelBuffer[pixelIt + 640] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x40) == 0x00) pixelBuffer[pixelIt + 641] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x20) == 0x00) pixelBuffer[pixelIt + 642] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x10) == 0x00) pixelBuffer[pixelIt + 643] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x08) == 0x00) pixelBuffer[pixelIt + 644] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x04) == 0x00) pixelBuffer[pixelIt + 645] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x02) == 0x00) pixelBuffer[pixelIt + 646] = paletteEntry;
                if((attrBuffers[1][attrIt] & 0x01) == 0x00) pixelBuffer[pixelIt + 647] = paletteEntry;
            }
            else
            {
                paletteEntry = this.palette[attrIt++ & 0x7];
                
                pixelBuffer[pixelIt + 0] = paletteEntry;
                pixelBuffer[pixelIt + 1] = paletteEntry;
                pixelBuffer[pixelIt + 2] = paletteEntry;
                pixelBuffer[pixelIt + 3] = paletteEntry;
                pixelBuffer[pixelIt + 4] = paletteEntry;
                pixelBuffer[pixelIt + 5] = paletteEntry;
                pixelBuffer[pixelIt + 6] = paletteEntry;
                pixelBuffer[pixelIt + 7] = paletteEntry;

                pixelBuffer[pixelIt + 640] = paletteEntry;
                pixelBuffer[pixelIt + 641] = paletteEntry;
                pixelBuffer[pixelIt + 642] = paletteEntry;
                pixelBuffer[pixelIt + 643] = paletteEntry;
                pixelBuffer[pixelIt + 644] = paletteEntry;
                pixelBuffer[pixelIt + 645] = paletteEntry;
                pixelBuffer[pixelIt + 646] = paletteEntry;
                pixelBuffer[pixelIt + 647] = paletteEntry;
            }
            
            attrIt = (attrIt + 1) & 0x07;
            pixelIt += 1280;
            scrollIt += 2;
        }
    }
    
    
}

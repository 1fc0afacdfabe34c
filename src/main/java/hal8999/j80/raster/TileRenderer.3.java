package hal8999.j80.raster;

/**
 * Draws an 80-column grid of 8-pixel-wide cells into a 640-pixel-wide, 400-line frame. drawRow
 * holds one word per cell, 80 per cell row, and the bits above 19 select the colour entry.
 */
public class TileRenderer extends Crtc2
{
    boolean blendEnabled;
    int[] bitData;
    int[] altPalette;

    /** Full-frame tile redraw. */
    void drawTilesPlain()
    {
        int tempCA=0x00000000;
        int tempSB=0x00000000;
        // The value of bit 0x4000 that makes a cell draw inverted. With invertVideo set, cells
        // with that bit clear are inverted instead.
        int inkBlack=invertVideo?0x0:0x4000;
        boolean tempHC=lineInvert[framePhase];
        boolean tempH8=attrPattern[framePhase];
        int blockRow=0;
        // One cell row spans cellPitch lines of 640 pixels. For example, a cellPitch of 16 gives
        // 10240.
        int blockStep=cellPitch*640;
        // The bottom bottomBorder lines of the 400-line frame are filled with blankColor, and the
        // blit below covers only the lines above them.
        if(bottomBorder>0){fillBlock(0,400-bottomBorder,640,bottomBorder,blankColor);}
        // For example, a bottomBorder of 16 blits 384*640 = 245760 pixels.
        blitPlanarRows((400-bottomBorder)*640);
        for(int row=0;row<rowsToDraw;row++)
        {
            // The first cell of a row picks the drawers used for the whole row
            if((drawRow[tempSB]&0x80000)==0)
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    // The top 12 bits of the cell word (0..4095) select the palette entry.
                    int colors=palette[tempCA>>>20];
                    // A cell is inverted when its 0x4000 bit matches inkBlack. In frame phases
                    // where attrPattern is set, a 0x8000 bit flips that result.
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){drawCellNoAttr(blockRow+offset,blockStep,tempCA,colors,tempHC);}else{drawCellMask(blockRow+offset,blockStep,tempCA,colors,tempHC);}
                    // tempSB runs straight through drawRow, so cell (row, col) is entry
                    // row*80+col.
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            else
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){drawPatternCellInverse(blockRow+offset,blockStep,tempCA,tempHC);}else{drawPatternCell(blockRow+offset,blockStep,tempCA,tempHC);}
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            blockRow+=blockStep;
        }
        output.flushAll(backgroundColor);
    }

    /** Full-frame tile redraw that also passes each cell row's starting line to the cell drawers. */
    void drawTilesWithRows()
    {
        int tempCA=0x00000000;
        int tempSB=0x00000000;
        int inkBlack=invertVideo?0x0:0x4000;
        boolean tempHC=lineInvert[framePhase];
        boolean tempH8=attrPattern[framePhase];
        int blockRow=0;
        int blockStep=cellPitch*640;
        // This is the first line of the current cell row (row*cellPitch), which the fill drawers
        // receive.
        int repeats=0;
        if(bottomBorder>0){fillBlock(0,400-bottomBorder,640,bottomBorder,blankColor);}
        blitDoubledRows((400-bottomBorder)*640);
        int row=0;
        while(row<rowsToDraw)
        {
            if((drawRow[tempSB]&0x80000)==0)
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    int colors=palette[tempCA>>>20];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){fillConstantMasked(blockRow+offset,blockStep,tempCA,colors,tempHC,repeats);}else{fillMasked(blockRow+offset,blockStep,tempCA,colors,tempHC,repeats);}
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            else
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){fillInvertedMaskRows(blockRow+offset,blockStep,tempCA,tempHC,repeats);}else{fillMaskedRows(blockRow+offset,blockStep,tempCA,tempHC,repeats);}
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            blockRow+=blockStep;
            row++;
            repeats+=cellPitch;
        }
        output.flushAll(backgroundColor);
    }

    /** Full-frame tile redraw with the alternate palette, also painting each cell's attribute area. */
    private void drawTilesShaded()
    {
        int tempCA=0x00000000;
        int tempSB=0x00000000;
        int inkBlack=invertVideo?0x0:0x4000;
        boolean tempHC=lineInvert[framePhase];
        boolean tempH8=attrPattern[framePhase];
        int blockRow=0;
        int blockStep=cellPitch*640;
        int attrRow=0;
        // bitData holds 80 entries per pair of lines, so one cell row of cellPitch lines spans
        // cellPitch/2*80 entries. For example, a cellPitch of 16 gives 640.
        int attrStride=cellPitch*40;
        if(bottomBorder>0){fillBlock(0,400-bottomBorder,640,bottomBorder,blankColor);}
        for(int row=0;row<rowsToDraw;row++)
        {
            if((drawRow[tempSB]&0x80000)==0)
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){
                        int glyphColor=altPalette[tempCA>>>20];
                        // Inverted cells swap the glyph's foreground and background and paint the
                        // attribute column in blankColor rather than the cell's colour.
                        drawGlyphRow(blockRow+offset,blockStep,tempCA,glyphColor,blankColor,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,blankColor);
                    }else{
                        int cellAttr=altPalette[tempCA>>>20];
                        drawGlyphRow(blockRow+offset,blockStep,tempCA,blankColor,cellAttr,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,cellAttr);
                    }
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            else
            {
                int col=0, offset=0;
                while(col<80)
                {
                    tempCA=drawRow[tempSB];
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){
                        drawGlyphRowInverse(blockRow+offset,blockStep,tempCA,blankColor,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,blankColor);
                    }else{
                        drawGlyphRowPlain(blockRow+offset,blockStep,tempCA,blankColor,tempHC);
                        drawPatternSpan(blockRow+offset,blockStep,attrRow+col);
                    }
                    tempSB++;
                    col++;
                    offset+=8;
                }
            }
            blockRow+=blockStep;
            attrRow+=attrStride;
        }
        output.flushAll(backgroundColor);
    }

    /** Redraws only the cells that changed since the previous frame and marks each one dirty. */
    private void drawDirtyTiles()
    {
        int inkBlack=invertVideo?0x0:0x4000;
        boolean tempHC=lineInvert[framePhase];
        boolean tempH8=attrPattern[framePhase];
        // Dirty regions are tracked in 8-pixel by cellPitch-line blocks, matching one cell.
        output.setViewport(8,cellPitch,fullRedraw);
        int blockRow=0;
        int blockStep=cellPitch*640;
        int attrRow=0;
        int attrStride=cellPitch*40;
        int repeats=0;
        int row=0;
        int repeatsRow=0;
        while(row<rowsToDraw)
        {
            // Here repeats is the cell index, row*80 at the start of each row.
            if((drawRow[repeats]&0x80000)==0)
            {
                for(int col=0;col<80;col++,repeats++)
                {
                    int tempCA=drawRow[repeats];
                    // Skip cells that neither changed nor need a forced refresh
                    boolean dirt=(tempCA!=previousRow[repeats])||(invertRow&&((tempCA&0x2000)==0x2000))||(altRow&&((tempCA&0x8000)==0x8000))||fetcher.isDirty(tempCA);
                    if(!dirt){continue;}
                    // This is the cell's pixel x: col*8.
                    int offset=col<<3;
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){
                        int glyphColor=altPalette[tempCA>>>20];
                        drawGlyphRow(blockRow+offset,blockStep,tempCA,glyphColor,blankColor,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,blankColor);
                    }else{
                        int cellAttr=altPalette[tempCA>>>20];
                        drawGlyphRow(blockRow+offset,blockStep,tempCA,blankColor,cellAttr,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,cellAttr);
                    }
                    // Only the 8-wide cell changed, not the whole cell row
                    output.markDirty(offset,repeatsRow);
                }
            }
            else
            {
                for(int col=0;col<80;col++,repeats++)
                {
                    int tempCA=drawRow[repeats];
                    boolean dirt=(tempCA!=previousRow[repeats])||(invertRow&&((tempCA&0x2000)==0x2000))||(altRow&&((tempCA&0x8000)==0x8000))||fetcher.isDirty(tempCA);
                    if(!dirt){continue;}
                    int offset=col<<3;
                    boolean invertThis=((tempCA&0x4000)==inkBlack)^(tempH8&&((tempCA&0x8000)==0x8000));
                    if(invertThis){
                        drawGlyphRowInverse(blockRow+offset,blockStep,tempCA,blankColor,tempHC);
                        drawMaskedColumn(blockRow+offset,blockStep,attrRow+col,blankColor);
                    }else{
                        drawGlyphRowPlain(blockRow+offset,blockStep,tempCA,blankColor,tempHC);
                        drawPatternSpan(blockRow+offset,blockStep,attrRow+col);
                    }
                    // Only the 8-wide cell changed, not the whole cell row
                    output.markDirty(offset,repeatsRow);
                }
            }
            blockRow+=blockStep;
            attrRow+=attrStride;
            row++;
            // repeatsRow is the cell row's top line, and it is passed to markDirty as y.
            repeatsRow+=cellPitch;
        }
        output.flushDirty(backgroundColor);
    }

    /** Full-frame redraw of the rows above the bottom border; clears the redraw flags of those entries. */
    void drawTopRowsPlain()
    {
        // In this case the whole frame is filled with palette[7], and the redraw flags in drawRow
        // stay set because the method returns before clearing them.
        if(graphicsMode!=2&&invertVideo){fillBorderLine(palette[7]);return;}
        int startView=400-bottomBorder;
        // This is the same test as bottomBorder>0.
        if(startView<400){fillBlock(0,startView,640,bottomBorder,blankColor);}
        blitPlanarRows(startView*640);
        // Keeping only the low 23 bits drops the 0x800000 redraw flag that drawDirtyTopRows tests,
        // along with all higher bits.
        for(int t=0;t<startView;t++){drawRow[t]&=0x7FFFFF;}
        output.flushAll(backgroundColor);
    }

    /** Same as drawTopRowsPlain, but blits with blitDoubledRows. */
    void drawTopRowsWithRows()
    {
        if(graphicsMode!=2&&invertVideo){fillBorderLine(palette[7]);return;}
        int startView=400-bottomBorder;
        if(startView<400){fillBlock(0,startView,640,bottomBorder,blankColor);}
        blitDoubledRows(startView*640);
        for(int t=0;t<startView;t++){drawRow[t]&=0x7FFFFF;}
        output.flushAll(backgroundColor);
    }

    /** Full-frame redraw of the rows above the bottom border from the mask data, each line doubled. */
    private void drawTopRowsShaded()
    {
        // The foreground is altPalette[0] only when wideTiming, blendEnabled and graphics mode 2
        // all hold; otherwise it is altPalette[7].
        int paper= (wideTiming && blendEnabled && graphicsMode==2) ? altPalette[0] : altPalette[7];
        int startView=400-bottomBorder;
        if(startView<400){fillBlock(0,startView,640,bottomBorder,blankColor);}
        // 632 is the start of the last 8-pixel group on a 640-pixel line.
        int selectBg=blankColor,selectFg=paper,bgColor=selectBg;int data,start=0,rowEnd=632,cell=0;
        do{
            // bitData is read in order, with 80 entries for each pair of output lines.
            data=bitData[cell++];
            // Expand each bit of the mask into a pixel on two adjacent lines
            pixelBuffer[start+640]=pixelBuffer[start]=((data&0x808080)==0)?bgColor:selectFg;
            pixelBuffer[start+641]=pixelBuffer[start+1]=((data&0x404040)==0)?bgColor:selectFg;
            pixelBuffer[start+642]=pixelBuffer[start+2]=((data&0x202020)==0)?bgColor:selectFg;
            pixelBuffer[start+643]=pixelBuffer[start+3]=((data&0x101010)==0)?bgColor:selectFg;
            pixelBuffer[start+644]=pixelBuffer[start+4]=((data&0x80808)==0)?bgColor:selectFg;
            pixelBuffer[start+645]=pixelBuffer[start+5]=((data&0x40404)==0)?bgColor:selectFg;
            pixelBuffer[start+646]=pixelBuffer[start+6]=((data&0x20202)==0)?bgColor:selectFg;
            pixelBuffer[start+647]=pixelBuffer[start+7]=((data&0x10101)==0)?bgColor:selectFg;
            // At the end of a line skip the doubled line below it
            if(start>=rowEnd){start+=648;if(start>=640*startView){break;}rowEnd+=1280;}else{start+=8;}
        }while(true);
        for(int t=0;t<startView;t++){drawRow[t]&=0x7FFFFF;}
        output.flushAll(backgroundColor);
    }

    /** Redraws the flagged cells above the bottom border from the mask data and marks them dirty. */
    private void drawDirtyTopRows()
    {
        int paper=(wideTiming&&blendEnabled&&graphicsMode==2)?altPalette[0]:altPalette[7];
        output.setViewport(8,cellPitch,fullRedraw);
        int blockRow=0;
        int blockStep=cellPitch*640;
        int attrRow=0;
        int attrStride=cellPitch*40;
        int cellIndex=0;
        int visibleRows=400-bottomBorder;
        // Each step covers one cell row. cellIndex advances by 80 per row, matching drawRow's
        // layout.
        for(int rowY=0;rowY<visibleRows;rowY+=cellPitch)
        {
            for(int blockRowX=0;blockRowX<640;blockRowX+=8)
            {
                int kBlock=drawRow[cellIndex];
                // Bit 0x800000 marks a cell still needing a redraw, and it is cleared once the
                // cell is drawn.
                if((kBlock&0x800000)==0x800000)
                {
                    // cell is this column's bitData entry in the first line pair of the cell row.
                    int selectBg=blankColor,selectFg=paper,bgColor=selectBg,cell=attrRow+(blockRowX>>>3),start=blockRow+blockRowX;
                    TileRenderer self=this;
                    // This stops after cellPitch lines, that is cellPitch/2 doubled pairs. For
                    // example, a cellPitch of 16 gives 8 pairs.
                    int rowEnd=blockStep+start;
                    do{
                        int data=self.bitData[cell];
                        self.pixelBuffer[start+640]=self.pixelBuffer[start]=((data&0x808080)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+641]=self.pixelBuffer[start+1]=((data&0x404040)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+642]=self.pixelBuffer[start+2]=((data&0x202020)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+643]=self.pixelBuffer[start+3]=((data&0x101010)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+644]=self.pixelBuffer[start+4]=((data&0x80808)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+645]=self.pixelBuffer[start+5]=((data&0x40404)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+646]=self.pixelBuffer[start+6]=((data&0x20202)==0)?bgColor:selectFg;
                        self.pixelBuffer[start+647]=self.pixelBuffer[start+7]=((data&0x10101)==0)?bgColor:selectFg;
                        // 1280 is two lines, and the next pair's entry for the same column is 80
                        // entries on.
                        start+=1280;
                        if(start>=rowEnd){break;}
                        cell+=80;
                    }while(true);
                    output.markDirty(blockRowX,rowY);
                    drawRow[cellIndex]&=0x7FFFFF;
                }
                cellIndex++;
            }
            blockRow+=blockStep;
            attrRow+=attrStride;
        }
        output.flushDirty(backgroundColor);
    }
}

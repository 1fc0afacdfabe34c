; Stand-in for the model-0 boot ROM (config key R_80, 0000h-5FFFh): our own short program, not the
; machine's firmware. It sets up the CRTC and the DMA controller as the model-0 renderer
; (hal8999.j80.raster.Crtc2, on the port map hal8999.j80.bus.MemoryMap) reads them, writes a title
; line, then echoes the keys typed (rows 0-9 of the key matrix, ports 00h-09h) and beeps on each.
; MakeStubs.java assembles it into boot.rom with the project's assembler (see README.md here).

VRAM	EQU	0F300H		; text VRAM: 25 rows of 120 bytes (80 characters, 20 attribute pairs)
ROW2	EQU	VRAM+240	; the first row the echo writes
ROW3	EQU	VRAM+360
ROW24	EQU	VRAM+2880	; the last row
KEYOLD	EQU	0C000H		; 10 bytes: the keys of each row down at the last scan (a bit set)
LINE	EQU	0C00AH		; the text VRAM address of the cursor's row
COL	EQU	0C00CH		; the cursor's column, 0-79
ROW	EQU	0C00DH		; the cursor's row, 2-24
TITLEN	EQU	TEND-TITLE
BEEPLEN	EQU	5000		; the beep's length, in rounds of a 26-cycle loop (about 1/20 s)

	ORG	0
	DI
	LD	SP,VRAM		; the stack grows down from the text VRAM (RAM is C000h-FFFFh)
	XOR	A
	OUT	(40H),A		; the beeper, on from power-on, off
; clear the screen: each row 80 spaces and 20 attribute pairs (column, attribute), all 0: the
; pair (0, 00h) makes the row plain white from column 0, and the renderer reads one pair a column
	LD	HL,VRAM
	LD	C,25
CLS:	LD	B,80
CLS1:	LD	(HL),20H
	INC	HL
	DJNZ	CLS1
	LD	B,40
CLS2:	LD	(HL),0
	INC	HL
	DJNZ	CLS2
	DEC	C
	JR	NZ,CLS
; the title on row 0, reversed (attribute 04h) from column 0 up to its end, where (TITLEN, 00h)
; turns it back to plain
	LD	HL,TITLE
	LD	DE,VRAM
	LD	BC,TITLEN
	LDIR
	LD	A,04H
	LD	(VRAM+81),A
	LD	A,TITLEN
	LD	(VRAM+82),A
; no key down yet; the echo starts at row 2, column 0
	LD	HL,KEYOLD
	LD	B,10
CLRKEY:	LD	(HL),0
	INC	HL
	DJNZ	CLRKEY
	LD	HL,ROW2
	LD	(LINE),HL
	XOR	A
	LD	(COL),A
	LD	A,2
	LD	(ROW),A
; the CRTC (port 50h parameters, 51h commands): reset, then its five parameters
	XOR	A
	OUT	(51H),A
	LD	A,4EH		; 80 characters a row (the count - 2)
	OUT	(50H),A
	LD	A,58H		; bits 0-5: 25 rows (the count - 1); bits 6-7: blink every 16 frames
	OUT	(50H),A
	LD	A,27H		; bits 0-4: 8 lines a character (the count - 1); bits 5-6: the cursor blinks
	OUT	(50H),A
	LD	A,0C0H		; bits 5-7: 7 rows of vertical retrace (the count - 1)
	OUT	(50H),A
	LD	A,13H		; bits 5-7: attribute mode 0 (characters in colour); bits 0-4: 20 pairs a row
	OUT	(50H),A
	CALL	CURSOR		; the cursor on, at row 2, column 0
; the DMA controller (ports 64h-68h): channel 2 feeds the text VRAM to the CRTC
	XOR	A
	OUT	(68H),A		; mode 0: channels off; both latches take the low byte next
	OUT	(64H),A		; channel 2 address F300h, low byte first
	LD	A,0F3H
	OUT	(64H),A
	LD	A,0B7H		; channel 2 count: 25 x 120 = 3000 bytes, less one, 0BB7h, low byte...
	OUT	(65H),A
	LD	A,8BH		; ...then the high 6 bits, with bit 7: memory read
	OUT	(65H),A
	LD	A,0A4H		; mode: bit 2 channel 2 on, bit 7 reload at each frame, bit 5 stop at the count
	OUT	(68H),A
	LD	A,20H		; CRTC: start the display (bit 0 clear: not reversed)
	OUT	(51H),A
MAIN:	CALL	KEYS
	JR	MAIN

; scans rows 0-9; each key gone down since the last scan is echoed, with a beep
KEYS:	LD	HL,KEYOLD
	LD	DE,KEYTAB
	LD	C,0		; the row, which is its port
KROW:	IN	A,(C)
	CPL			; a bit set: the key is down
	LD	B,A
	XOR	(HL)
	AND	B		; the keys down now and not at the last scan
	LD	(HL),B
	LD	B,8
KBIT:	RRCA			; the next key's bit, bit 0 first, into the carry
	JR	NC,KNEXT
	PUSH	AF
	PUSH	BC
	PUSH	DE
	PUSH	HL
	LD	A,(DE)
	OR	A		; 0: a key with no character
	CALL	NZ,TYPED
	POP	HL
	POP	DE
	POP	BC
	POP	AF
KNEXT:	INC	DE
	DJNZ	KBIT
	INC	HL
	INC	C
	LD	A,C
	CP	10
	JR	C,KROW
	RET

TYPED:	CALL	ECHO
; the beeper (port 40h bit 5) on for a moment; bits 0-2 (the printer and clock strobes) stay low
BEEP:	LD	A,20H
	OUT	(40H),A
	LD	BC,BEEPLEN
BEEP1:	DEC	BC
	LD	A,B
	OR	C
	JR	NZ,BEEP1
	XOR	A
	OUT	(40H),A
	RET

; writes the character in A at the cursor (0Dh, RETURN, starts a new line) and moves the cursor on;
; past the last row, rows 3-24 move up a row and row 24 is cleared
ECHO:	CP	0DH
	JR	Z,NEWLN
	LD	C,A
	LD	HL,(LINE)
	LD	A,(COL)
	LD	E,A
	LD	D,0
	ADD	HL,DE
	LD	(HL),C
	INC	A
	LD	(COL),A
	CP	80
	JR	C,CURSOR
NEWLN:	XOR	A
	LD	(COL),A
	LD	A,(ROW)
	CP	24
	JR	NC,SCROLL
	INC	A
	LD	(ROW),A
	LD	HL,(LINE)
	LD	DE,120
	ADD	HL,DE
	LD	(LINE),HL
	JR	CURSOR
SCROLL:	LD	HL,ROW3
	LD	DE,ROW2
	LD	BC,2640		; 22 rows of 120 bytes
	LDIR
	LD	HL,ROW24
	LD	B,80
SCROLL1:	LD	(HL),20H
	INC	HL
	DJNZ	SCROLL1
; CRTC command 81h: the cursor on, at the column and row that follow
CURSOR:	LD	A,81H
	OUT	(51H),A
	LD	A,(COL)
	OUT	(50H),A
	LD	A,(ROW)
	OUT	(50H),A
	RET

; the character of each key of rows 0-9, bit 0 first; 0 for a key with none
KEYTAB:	DB	'01234567'		; row 0: ten-key 0-7
	DB	'89*+=,.',0DH		; row 1: ten-key 8, 9, * + = , . and RETURN
	DB	'@ABCDEFG'
	DB	'HIJKLMNO'
	DB	'PQRSTUVW'
	DB	'XYZ[\]^-'
	DB	'01234567'
	DB	'89:;,./_'
	DB	0,0,0,0,0,0,0,0		; row 8: CLR, cursor keys, INS/DEL, GRPH, KANA, SHIFT, CTRL
	DB	0,0,0,0,0,0,20H,0	; row 9: STOP, F1-F5, SPACE, ESC
TITLE:	DB	' j80 stand-in boot ROM: type letters, digits, space and RETURN '
TEND:
	END

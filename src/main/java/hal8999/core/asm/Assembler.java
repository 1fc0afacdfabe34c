package hal8999.core.asm;

import font.truetype.ConfigException;
import font.truetype.Format;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Two-pass assembler engine. A subclass names the mnemonics and operands of one CPU
 * (mnemonicCode, registerCode) and encodes an instruction through encodeFromTable or
 * encodeSingleOpcode; this class reads the source lines, keeps the labels, runs the directives
 * and evaluates the expressions.
 *
 * A source line is "[label:] [mnemonic [operand, ...]] [; comment]" or "name EQU expression".
 * An expression adds and subtracts numbers, labels and $ (the address of the line). Numbers are
 * decimal (12) or hexadecimal with an H suffix (0C3H), as the disassembler prints them.
 * Directives: ORG address, name EQU value, DB/DEFB with values and '...' or "..." strings,
 * DW/DEFW, DS/DEFS count[,fill] and END, which ends the source.
 */
public abstract class Assembler {

    /** Operand kinds that the subclass's tables use besides its register codes. */
    private static final int IMMEDIATE = 0x10000;     /* unparsed value, narrowed below */
    private static final int INDIRECT = 0x20000;      /* (nn) */
    private static final int BYTE = 0x30000;          /* n */
    private static final int WORD = 0x40000;          /* nn */
    private static final int RELATIVE = 0x50000;      /* e, stored as target - next address */
    private static final int LITERAL = 0x60000;       /* + k: the value k itself */
    private static final int PORT = 0x100000;         /* (n) */
    private static final int INDEX_X = 0x110000;      /* (IX+d) */
    private static final int INDEX_Y = 0x120000;      /* (IY+d) */
    private static final int BIT_KINDS = 0x1E0000;    /* + b: RES b / SET b before an (IX+d) */
    private static final int INDEX_ROTATE = 0x200000; /* and up: a rotate on (IX+d) / (IY+d) */

    private static final String TAG = "Assembler";

    private final HashMap<String, Integer> symbols = new HashMap<String, Integer>();
    private int[] image;
    private int pass, lineNumber, location, lineAddress, stored;
    private StringBuffer lineBytes = new StringBuffer();

    /** The operands of the current instruction: their kinds, values and whether those are known. */
    private int operandCount, current;
    private int[] operandKinds, operandValues;
    private boolean[] operandKnown;

    /** The first undefined label an expression met in pass 1, and an error parseOperandValue met. */
    private String unknown;
    private ConfigException pendingError;

    /** The expression being read and the position in it. */
    private String expression;
    private int position;

    public Assembler() {
    }

    public String[] getVersionStrings() {
        return new String[] { "Assembler : Rev.1" };
    }

    /** Maps a mnemonic to the code encodeOperandKind takes, or -1. */
    protected abstract int mnemonicCode(String mnemonic);

    /** Maps an operand to a register code or an operand kind (IMMEDIATE when nothing matches). */
    protected abstract int registerCode(String operand);

    /** Encodes the current line's instruction for a mnemonic code; false when no form fits. */
    protected abstract boolean encodeOperandKind(int kind) throws ConfigException, IOException;

    /** Whether an operand with the given code also stands for the given table kind. */
    protected boolean isIndexedMemoryOperand(int operand, int kind) {
        return false;
    }

    /**
     * Assembles the source file into image (indexed by address), starting at address index.
     * When sideFile is not null, a listing goes there: address, bytes and source line.
     * Returns the number of bytes stored, or -1 after an error, which is logged with its line.
     */
    public int loadFile(String file, int[] image, int index, File sideFile) {
        try {
            List<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } finally {
                reader.close();
            }
            Writer listing = (sideFile == null ? null : new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sideFile), "ISO-8859-1")));
            try {
                return assemble(lines, image, index, listing);
            } finally {
                if (listing != null) {
                    listing.close();
                }
            }
        } catch (ConfigException e) {
            Format.logError(TAG, e);
        } catch (IOException e) {
            Format.logError(TAG, e);
        }
        return -1;
    }

    /**
     * Writes image as source that loadFile reads back: ORG origin (the address of image[0]),
     * DB lines of 16 bytes and END. Returns the number of bytes written, or -1 after an error.
     */
    public int saveFile(int[] image, String file, int origin) {
        try {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1"));
            try {
                out.write("\tORG\t" + number(origin, 2));
                out.newLine();
                for (int i = 0; i < image.length; i += 16) {
                    out.write("\tDB\t");
                    for (int j = i; j < image.length && j < i + 16; j++) {
                        out.write((j == i ? "" : ",") + number(image[j] & 0xff, 1));
                    }
                    out.newLine();
                }
                out.write("\tEND");
                out.newLine();
            } finally {
                out.close();
            }
            return image.length;
        } catch (IOException e) {
            Format.logError(TAG, e);
            return -1;
        }
    }

    /** A number as the disassembler prints it: 0C3H. */
    private static String number(int value, int bytes) {
        return "0" + Format.toHex(value, bytes) + "H";
    }

    /** Runs both passes over the lines; throws the first error with its line number. */
    int assemble(List<String> lines, int[] image, int index, Writer listing) throws ConfigException, IOException {
        this.image = image;
        symbols.clear();
        for (pass = 1; pass <= 2; pass++) {
            location = index;
            stored = 0;
            boolean end = false;
            for (lineNumber = 1; lineNumber <= lines.size() && !end; lineNumber++) {
                lineBytes.setLength(0);
                end = assembleLine(lines.get(lineNumber - 1));
                if (pass == 2 && listing != null) {
                    listing.write(Format.toHex(lineAddress, 2) + " : " + lineBytes + ": " + lines.get(lineNumber - 1));
                    listing.write(System.lineSeparator());
                }
            }
        }
        return stored;
    }

    /** Assembles one line; true after END. */
    private boolean assembleLine(String line) throws ConfigException, IOException {
        int comment = find(line, 0, ';');
        String text = (comment < 0 ? line : line.substring(0, comment)).trim();
        String label = null;
        int i = 0;
        while (i < text.length() && isNameChar(text.charAt(i))) {
            i++;
        }
        if (i > 0 && i < text.length() && text.charAt(i) == ':') {
            label = text.substring(0, i);
            text = text.substring(i + 1).trim();
        }
        i = wordEnd(text);
        String mnemonic = text.substring(0, i);
        String operands = text.substring(i).trim();
        if (label == null && wordEnd(operands) == 3 && operands.startsWith("EQU")) {
            label = mnemonic;
            mnemonic = "EQU";
            operands = operands.substring(3).trim();
        }
        if (label != null && !isName(label)) {
            fail("Illegal Label : " + label);
        }
        lineAddress = location;
        if (mnemonic.equals("EQU")) {
            if (label == null) {
                fail("Missing Label");
            }
            unknown = null;
            int value = evaluate(items(operands, 1, 1)[0]);
            // A value that needs a later label is set in pass 2.
            if (unknown == null) {
                define(label, value);
            }
            return false;
        }
        if (label != null) {
            define(label, location);
        }
        if (mnemonic.length() == 0) {
            return false;
        }
        if (mnemonic.equals("ORG")) {
            location = lineAddress = known(items(operands, 1, 1)[0]);
        } else if (mnemonic.equals("DB") || mnemonic.equals("DEFB")) {
            String[] items = items(operands, 1, Integer.MAX_VALUE);
            for (int n = 0; n < items.length; n++) {
                String item = items[n];
                char quote = item.charAt(0);
                if ((quote == '\'' || quote == '"') && item.length() >= 2 && item.indexOf(quote, 1) == item.length() - 1) {
                    for (int c = 1; c < item.length() - 1; c++) {
                        store(item.charAt(c));
                    }
                } else {
                    store(checked(evaluate(item), -128, 255));
                }
            }
        } else if (mnemonic.equals("DW") || mnemonic.equals("DEFW")) {
            String[] items = items(operands, 1, Integer.MAX_VALUE);
            for (int n = 0; n < items.length; n++) {
                storeWord(evaluate(items[n]));
            }
        } else if (mnemonic.equals("DS") || mnemonic.equals("DEFS")) {
            String[] items = items(operands, 1, 2);
            int count = known(items[0]);
            if (count < 0) {
                fail("Out of Range : " + items[0]);
            }
            if (items.length == 1) {
                location += count;
            } else {
                int fill = checked(evaluate(items[1]), -128, 255);
                for (int n = 0; n < count; n++) {
                    store(fill);
                }
            }
        } else if (mnemonic.equals("END")) {
            return true;
        } else {
            int code = mnemonicCode(mnemonic);
            if (code == -1) {
                fail("Unknown Mnemonic : " + mnemonic);
            }
            String[] items = items(operands, 0, Integer.MAX_VALUE);
            operandCount = items.length;
            operandKinds = new int[operandCount];
            operandValues = new int[operandCount];
            operandKnown = new boolean[operandCount];
            for (current = 0; current < operandCount; current++) {
                unknown = null;
                pendingError = null;
                int kind = registerCode(items[current]);
                if (pendingError != null) {
                    throw pendingError;
                }
                if (kind == -1) {
                    fail("Illegal Operand : " + items[current]);
                }
                if (kind == IMMEDIATE) {
                    operandValues[current] = evaluate(items[current]);
                }
                operandKinds[current] = kind;
                operandKnown[current] = (unknown == null);
            }
            if (!encodeOperandKind(code)) {
                fail("Illegal Operand : " + mnemonic + " " + operands);
            }
        }
        return false;
    }

    /**
     * Reads the value of an operand part for registerCode. Returns baseKind, or for the RES/SET
     * kinds baseKind plus the bit number; -1 when the text does not parse.
     */
    protected int parseOperandValue(String expr, int baseKind) {
        try {
            int value = evaluate(expr);
            operandValues[current] = value;
            if (baseKind >= BIT_KINDS && baseKind < INDEX_ROTATE) {
                return (value >= 0 && value <= 7 ? baseKind + value : -1);
            }
            return baseKind;
        } catch (ConfigException e) {
            pendingError = e;
            return -1;
        }
    }

    /** Stores an instruction without operands; packed holds its opcode bytes, first byte lowest. */
    protected boolean encodeSingleOpcode(int packed) throws ConfigException {
        if (operandCount != 0) {
            return false;
        }
        emit(new int[] { packed, 0 });
        return true;
    }

    /**
     * Stores the first row whose operand kinds fit the current operands. A row is {opcode bytes
     * packed first byte lowest, flags, kinds...}; flags 2 or 4 give the byte count where the last
     * opcode bytes are 0, and bit 3 marks an undocumented form.
     */
    protected boolean encodeFromTable(int[][] rows) throws ConfigException {
        for (int r = 0; r < rows.length; r++) {
            int[] row = rows[r];
            if (row.length - 2 != operandCount) {
                continue;
            }
            int i = 0;
            while (i < operandCount && fits(row[i + 2], i)) {
                i++;
            }
            if (i == operandCount) {
                emit(row);
                return true;
            }
        }
        return false;
    }

    /** Whether operand i fits a table kind; a plain value narrows to n, nn, e or a literal. */
    private boolean fits(int kind, int i) {
        int operand = operandKinds[i];
        if (operand == kind || isIndexedMemoryOperand(operand, kind)) {
            return true;
        }
        if (operand == INDIRECT) {
            return kind == PORT;
        }
        if (operand != IMMEDIATE) {
            return false;
        }
        if (kind == BYTE || kind == WORD || kind == RELATIVE) {
            return true;
        }
        return kind >= LITERAL && kind < LITERAL + 0x10000 && operandKnown[i] && operandValues[i] == kind - LITERAL;
    }

    /**
     * Stores the opcode bytes, then the displacement d and the value. In a 4-byte opcode with a
     * displacement, d takes byte 2 (as in DD CB d op).
     */
    private void emit(int[] row) throws ConfigException {
        int opcode = row[0];
        int length = row[1] & 6;
        if (length == 0) {
            length = 1;
            while (length < 4 && (opcode >>> (length * 8)) != 0) {
                length++;
            }
        }
        boolean indexed = false;
        int displacement = 0, valueKind = 0, value = 0;
        for (int i = 2; i < row.length; i++) {
            int kind = row[i];
            if (kind == INDEX_X || kind == INDEX_Y || kind >= INDEX_ROTATE) {
                indexed = true;
                displacement = checked(operandValues[i - 2], -128, 255);
            } else if (kind == BYTE || kind == WORD || kind == RELATIVE || kind == PORT || kind == INDIRECT) {
                valueKind = kind;
                value = operandValues[i - 2];
            }
        }
        for (int b = 0; b < length; b++) {
            store(indexed && length == 4 && b == 2 ? displacement : opcode >>> (b * 8));
        }
        if (indexed && length != 4) {
            store(displacement);
        }
        if (valueKind == BYTE) {
            store(checked(value, -128, 255));
        } else if (valueKind == PORT) {
            store(checked(value, 0, 255));
        } else if (valueKind == RELATIVE) {
            store(checked(value - (location + 1), -128, 127));
        } else if (valueKind != 0) {
            storeWord(value);
        }
    }

    private void storeWord(int value) throws ConfigException {
        checked(value, -32768, 65535);
        store(value);
        store(value >> 8);
    }

    private void store(int value) throws ConfigException {
        if (location < 0 || location >= image.length) {
            fail("Address Out of Range : " + location);
        }
        if (pass == 2) {
            image[location] = value & 0xff;
            stored++;
            lineBytes.append(Format.toHex(value & 0xff, 1)).append(' ');
        }
        location++;
    }

    /** Values are checked in pass 2, when every label is known. */
    private int checked(int value, int low, int high) throws ConfigException {
        if (pass == 2 && (value < low || value > high)) {
            fail("Out of Range : " + value);
        }
        return value;
    }

    private void define(String label, int value) throws ConfigException {
        if (pass == 1 && symbols.containsKey(label)) {
            fail("Duplicate Label : " + label);
        }
        symbols.put(label, value);
    }

    /** Evaluates a value that must be known in pass 1 already (ORG, DS). */
    private int known(String text) throws ConfigException {
        unknown = null;
        int value = evaluate(text);
        if (unknown != null) {
            fail("Undefined Label : " + unknown);
        }
        return value;
    }

    /** Evaluates [+|-] term {+|- term}; a term is a number, a label or $. */
    private int evaluate(String text) throws ConfigException {
        expression = text;
        position = 0;
        int value = term();
        while (true) {
            char c = next();
            if (c == 0) {
                return value;
            }
            position++;
            if (c == '+') {
                value += term();
            } else if (c == '-') {
                value -= term();
            } else {
                fail("Illegal Expression : " + text);
            }
        }
    }

    private int term() throws ConfigException {
        char c = next();
        if (c == '+' || c == '-') {
            position++;
            return (c == '-' ? -term() : term());
        }
        if (c == '$') {
            position++;
            return lineAddress;
        }
        int start = position;
        while (position < expression.length() && isNameChar(expression.charAt(position))) {
            position++;
        }
        String word = expression.substring(start, position);
        if (word.length() == 0) {
            fail("Illegal Expression : " + expression);
        }
        if (Character.isDigit(word.charAt(0))) {
            boolean hex = Character.toUpperCase(word.charAt(word.length() - 1)) == 'H';
            try {
                return Integer.parseInt(hex ? word.substring(0, word.length() - 1) : word, hex ? 16 : 10);
            } catch (NumberFormatException e) {
                fail("Illegal Number : " + word);
            }
        }
        Integer value = symbols.get(word);
        if (value != null) {
            return value.intValue();
        }
        if (pass == 2) {
            fail("Undefined Label : " + word);
        }
        if (unknown == null) {
            unknown = word;
        }
        return 0;
    }

    /** The next non-blank character of the expression, or 0 at its end. */
    private char next() {
        while (position < expression.length() && (expression.charAt(position) == ' ' || expression.charAt(position) == '\t')) {
            position++;
        }
        return (position < expression.length() ? expression.charAt(position) : 0);
    }

    /** Splits at the commas outside parentheses and strings; between min and max items. */
    private String[] items(String text, int min, int max) throws ConfigException {
        List<String> items = new ArrayList<String>();
        int start = 0;
        while (text.length() > 0) {
            int comma = find(text, start, ',');
            String item = (comma < 0 ? text.substring(start) : text.substring(start, comma)).trim();
            if (item.length() == 0) {
                fail("Illegal Operand : " + text);
            }
            items.add(item);
            if (comma < 0) {
                break;
            }
            start = comma + 1;
        }
        if (items.size() < min || items.size() > max) {
            fail("Illegal Operand : " + text);
        }
        return items.toArray(new String[items.size()]);
    }

    /**
     * Finds wanted from index from on, outside strings (and for a comma outside parentheses). A
     * quote opens a string only at the start or after a blank or comma, so AF' is no string.
     */
    private static int find(String text, int from, char wanted) {
        char quote = 0;
        int depth = 0;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if ((c == '\'' || c == '"') && (i == from || " \t,".indexOf(text.charAt(i - 1)) >= 0)) {
                quote = c;
            } else if (c == wanted && (depth == 0 || wanted != ',')) {
                return i;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
        }
        return -1;
    }

    private static int wordEnd(String text) {
        int i = 0;
        while (i < text.length() && text.charAt(i) != ' ' && text.charAt(i) != '\t') {
            i++;
        }
        return i;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    private static boolean isName(String text) {
        if (text.length() == 0 || Character.isDigit(text.charAt(0))) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isNameChar(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private void fail(String message) throws ConfigException {
        throw new ConfigException(TAG, message, "Line " + lineNumber);
    }
}

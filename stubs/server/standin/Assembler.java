// Stand-in for the Helium compiler (none exists): assembles script text into the client's ".hx" bytecode packages.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles readable script text (".hxs") into the ".hx" package layout that {@code unnamed.Script.read} accepts
 * and {@code unnamed.Microthread.interpret} runs.
 *
 * <p>One statement a line; {@code ;} starts a comment; {@code name:} defines a label (an instruction may follow).
 * Operands are separated by blanks or commas; numbers are decimal or {@code 0x} hex, optionally negative; strings
 * are {@code "..."} with Java escapes. Directives:
 * <pre>
 *   .version v               package version (default 3, the least Script.read takes; above 3 adds the flag byte)
 *   .globals i l o           counts of int, long and object globals (default 0 0 0)
 *   .member name argc entry  a member (Job): name, argument count, entry label; its index is its declaration order
 *   .name "text"             appends an entry to the names table read by ldmsg
 *   .line n                  records (current ip, n) in the line table: a script error from here on logs "at line n"
 *   .byte b ...              raw bytes
 * </pre>
 * Instructions are listed in {@link #OPS} as "opcode mnemonic operand-kinds". Operand kinds: {@code b} signed byte,
 * {@code w} signed short, {@code I L S} an int, long or string constant (put once in its pool; the u16 index is
 * emitted), {@code r} label of a short jump (s8, relative to the operand byte, i.e. to the opcode address + 1),
 * {@code p} the same for the short conditional branches, which are written as 3 bytes (opcode, s8, pad 0) because
 * the machine steps 2 bytes past the opcode when the branch is not taken, {@code a} label or number (absolute u16),
 * {@code o} inc/dec kind ({@code preinc postinc predec postdec} or 0..3), {@code c} compound-assignment operator
 * ({@code + - * / % | ^ & >> <<}), {@code m} member name or index (s16), {@code n} names-table entry ({@code "text"},
 * added once, or an index). Special forms: {@code native id} (id 0..767: 7B id, 7C id-256 or 98 id-512);
 * {@code mreturn t ...} (value types i l a); {@code tableswitch low default L0 L1 ...} (Lk is the target for the
 * value low+k; low and high go in the int pool).
 * <pre>
 *   .member startWidget 0 start
 *   start:  enter 0 1 4          ; no arguments, one local (int 0), 4 stack slots
 *           iconst_0
 *           istore 0             ; local stores keep the value on the stack
 *           pop
 *   loop:   iinc preinc 0        ; push ++i
 *           ldc 100000
 *           ilt
 *           ifne loop
 *           ret
 * </pre>
 */
public final class Assembler {
    /** The instruction set, as Microthread.interpret decodes it. */
    static final String OPS =
          "00 nop|01 pop|02 popn b|03 iswap b|04 lswap b|05 aswap b|06 idupat b|07 ldupat b|08 adupat b|"
        + "09 iconst_m1|0A iconst_0|0B iconst_1|0C iconst_2|0D ldc I|0E lconst_0|0F lconst_1|10 ldc2 L|"
        + "11 aconst_null|12 aconst_blank|13 lds S|14 bipush b|15 sipush w|16 nop2|"
        + "17 b2l|18 i2b|19 i2l|1A l2b|1B l2i|1C b2s|1D i2s|1E l2s|1F a2s|20 s2b|21 s2i|22 s2l|23 c2s|24 s2c|"
        + "25 iadd|26 ladd|27 isub|28 lsub|29 imul|2A lmul|2B idiv|2C ldiv|2D irem|2E lrem|2F ineg|30 lneg|"
        + "31 ior|32 lor|33 iand|34 land|35 ixor|36 lxor|37 ishl|38 lshl|39 ishr|3A lshr|3B inot|3C lnot|3D sconcat|"
        + "3E iinc ob|3F linc ob|40 iincstatic ob|41 lincstatic ob|42 iincfield ob|43 lincfield ob|"
        + "44 iassign cb|45 lassign cb|46 iassignstatic cb|47 lassignstatic cb|48 iassignfield cb|49 lassignfield cb|"
        + "4A iload b|4B lload b|4C aload b|4D istore b|4E lstore b|4F astore b|"
        + "50 igetstatic b|51 lgetstatic b|52 agetstatic b|53 iputstatic b|54 lputstatic b|55 aputstatic b|"
        + "56 igetfield b|57 lgetfield b|58 agetfield b|59 iputfield b|5A lputfield b|5B aputfield b|"
        + "5C ieq|5D leq|5E aeq|5F ine|60 lne|61 ane|62 ilt|63 llt|64 ile|65 lle|66 igt|67 lgt|68 ige|69 lge|"
        + "6A isnull|6B nonnull|6C not|6D bxor|6E goto r|6F ifne p|70 ifeq p|71 ifne_keep p|72 ifeq_keep p|"
        + "73 goto_w a|74 ifne_w a|75 ifeq_w a|76 ifne_keep_w a|77 ifeq_keep_w a|78 new bbb|79 instanceof b|"
        + "7A call ab|7D enter bbb|7E ret|7F ireturn|80 lreturn|81 areturn|83 frameaddr b|"
        + "84 istoreat b|85 lstoreat b|86 astoreat b|87 ldm m|88 ldmsg n|89 invoke b|"
        + "8A igetenv b|8B lgetenv b|8C agetenv b|8D iputenv b|8E lputenv b|8F aputenv b|"
        + "90 iincenv ob|91 lincenv ob|92 iassignenv cb|93 lassignenv cb|94 enterc bbbbbb|95 closure ab|96 term|"
        + "7B native N|82 mreturn M|97 tableswitch T";

    /** Compound-assignment operators: the machine takes the first character ('>' is >>=, '<' is <<=). */
    private static final String OPERATORS = "+ - * / % | ^ & >> <<";

    private static final Map<String, String[]> TABLE = new HashMap<String, String[]>();
    static {
        for (String entry : OPS.split("\\|")) {
            String[] f = entry.split(" ");
            TABLE.put(f[1], new String[] { f[0], f.length > 2 ? f[2] : "" });
        }
    }

    /** A syntax error, with its (1-based) source line. */
    public static final class SyntaxError extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        public final int line;

        SyntaxError(int line, String message) {
            super("line " + line + ": " + message);
            this.line = line;
        }
    }

    private final ByteArrayOutputStream code = new ByteArrayOutputStream();
    private final List<Integer> ints = new ArrayList<Integer>();
    private final List<Long> longs = new ArrayList<Long>();
    private final List<String> strings = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private final List<Object[]> members = new ArrayList<Object[]>();  // name, argc, entry, source line
    private final List<Integer> lines = new ArrayList<Integer>();      // ip, line, ip, line ...
    private final Map<String, Integer> labels = new HashMap<String, Integer>();
    private final List<Object[]> fixups = new ArrayList<Object[]>();   // kind, position, label, source line
    private final int[] globals = new int[3];
    private int version = 3;
    private int lineNo;

    public static byte[] assemble(String source) {
        Assembler a = new Assembler();
        String[] text = source.split("\r?\n|\r", -1);
        for (a.lineNo = 1; a.lineNo <= text.length; a.lineNo++)
            a.statement(a.tokens(text[a.lineNo - 1]));
        return a.finish();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: Assembler in.hxs out.hx");
            System.exit(2);
        }
        String source = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        try {
            Files.write(Paths.get(args[1]), assemble(source));
        } catch (SyntaxError e) {
            System.err.println(args[0] + ": " + e.getMessage());
            System.exit(1);
        }
    }

    /** Splits a line into words and string literals (kept with their quotes), up to a comment. */
    private List<String> tokens(String line) {
        List<String> out = new ArrayList<String>();
        for (int i = 0, n = line.length(); i < n && line.charAt(i) != ';';) {
            int start = i;
            if (Character.isWhitespace(line.charAt(i)) || line.charAt(i) == ',') {
                i++;
                continue;
            } else if (line.charAt(i) == '"') {
                for (i++; i < n && line.charAt(i) != '"'; i++)
                    if (line.charAt(i) == '\\')
                        i++;
                if (i++ >= n)
                    throw error("unterminated string");
            } else {
                while (i < n && !Character.isWhitespace(line.charAt(i)) && ",;\"".indexOf(line.charAt(i)) < 0)
                    i++;
            }
            out.add(line.substring(start, i));
        }
        return out;
    }

    private void statement(List<String> t) {
        if (!t.isEmpty() && t.get(0).endsWith(":") && !t.get(0).startsWith("\"")) {
            String label = t.remove(0);
            label = label.substring(0, label.length() - 1);
            if (label.isEmpty() || isNumber(label) || labels.put(label, code.size()) != null)
                throw error("bad or duplicate label '" + label + "'");
        }
        if (t.isEmpty())
            return;
        if (t.get(0).startsWith(".")) {
            directive(t.get(0), t);
            return;
        }
        String[] def = TABLE.get(t.get(0));
        if (def == null)
            throw error("unknown mnemonic '" + t.get(0) + "'");
        String kinds = def[1];
        if (kinds.equals("N")) {
            arity(t, 1);
            int id = (int) number(t.get(1), 0, 767);
            code.write(id < 256 ? 0x7B : id < 512 ? 0x7C : 0x98);
            code.write(id & 0xFF);
            return;
        }
        code.write(Integer.parseInt(def[0], 16));
        if (kinds.equals("M")) {
            code.write(t.size() - 1);
            for (String type : t.subList(1, t.size()))
                code.write(choice(type, "i l a", "value type"));
        } else if (kinds.equals("T")) {
            if (t.size() < 4)
                throw error("tableswitch takes low, default and at least one target");
            int low = (int) number(t.get(1), Integer.MIN_VALUE, Integer.MAX_VALUE);
            u16(pool(ints, Integer.valueOf(low)));
            u16(pool(ints, Integer.valueOf(low + t.size() - 4)));
            for (String target : t.subList(2, t.size()))
                address(target);
        } else {
            arity(t, kinds.length());
            for (int k = 0; k < kinds.length(); k++)
                operand(kinds.charAt(k), t.get(k + 1));
        }
    }

    private void operand(char kind, String s) {
        switch (kind) {
        case 'b': code.write((int) number(s, -128, 127)); break;
        case 'w': u16((int) number(s, -32768, 32767)); break;
        case 'I': u16(pool(ints, Integer.valueOf((int) number(s, Integer.MIN_VALUE, Integer.MAX_VALUE)))); break;
        case 'L': u16(pool(longs, Long.valueOf(number(s, Long.MIN_VALUE, Long.MAX_VALUE)))); break;
        case 'S': u16(pool(strings, string(s))); break;
        case 'r':
        case 'p':
            fixups.add(new Object[] { "r", code.size(), s, lineNo });
            code.write(0);
            if (kind == 'p')
                code.write(0);      // the pad byte the not-taken path steps over
            break;
        case 'a': address(s); break;
        case 'o':
            code.write(isNumber(s) ? (int) number(s, 0, 3) : choice(s, "preinc postinc predec postdec", "kind"));
            break;
        case 'c':
            if (!isNumber(s))
                choice(s, OPERATORS, "operator");
            code.write(isNumber(s) ? (int) number(s, -128, 127) : s.charAt(0));
            break;
        case 'm':
            if (!isNumber(s))
                fixups.add(new Object[] { "m", code.size(), s, lineNo });
            u16(isNumber(s) ? (int) number(s, 0, 32767) : 0);
            break;
        case 'n': u16(s.startsWith("\"") ? pool(names, string(s)) : (int) number(s, 0, 32767)); break;
        default: throw new IllegalStateException("operand kind " + kind);
        }
    }

    private void directive(String d, List<String> t) {
        if (d.equals(".version")) {
            arity(t, 1);
            version = (int) number(t.get(1), 0, 255);
        } else if (d.equals(".globals")) {
            arity(t, 3);
            for (int k = 0; k < 3; k++)
                globals[k] = (int) number(t.get(k + 1), 0, 255);
        } else if (d.equals(".member")) {
            arity(t, 3);
            String name = t.get(1).startsWith("\"") ? string(t.get(1)) : t.get(1);
            members.add(new Object[] { name, (int) number(t.get(2), 0, 255), t.get(3), lineNo });
        } else if (d.equals(".name")) {
            arity(t, 1);
            names.add(string(t.get(1)));
        } else if (d.equals(".line")) {
            arity(t, 1);
            int line = (int) number(t.get(1), 0, 32767), n = lines.size();
            if (code.size() > 32767)
                throw error(".line past ip 32767 (the line table holds shorts)");
            if (n > 0 && lines.get(n - 2) == code.size()) {
                lines.set(n - 1, line);
            } else {
                lines.add(code.size());
                lines.add(line);
            }
        } else if (d.equals(".byte")) {
            for (String b : t.subList(1, t.size()))
                code.write((int) number(b, -128, 255));
        } else {
            throw error("unknown directive '" + d + "'");
        }
    }

    /** Resolves the labels and writes the package, in the order Script.readPackage reads it. */
    private byte[] finish() {
        byte[] bytes = code.toByteArray();
        if (bytes.length > 65535)
            throw error("code longer than 65535 bytes");
        for (Object[] f : fixups) {
            lineNo = (Integer) f[3];
            int pos = (Integer) f[1];
            if (f[0].equals("r")) {
                int rel = target((String) f[2]) - pos;  // the machine adds the operand to the operand's own address
                if (rel < -128 || rel > 127)
                    throw error("short jump to '" + f[2] + "' out of range (" + rel + "): use the _w form");
                bytes[pos] = (byte) rel;
            } else {
                int at = f[0].equals("m") ? member((String) f[2]) : target((String) f[2]);
                bytes[pos] = (byte) (at >> 8);
                bytes[pos + 1] = (byte) at;
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeShort(0xE8EC);
            out.writeByte(version);
            for (int k = 0; k < 3; k++)
                out.writeByte(globals[k]);
            out.writeShort(ints.size());
            for (int v : ints)
                out.writeInt(v);
            out.writeShort(longs.size());
            for (long v : longs)
                out.writeLong(v);
            out.writeShort(strings.size());
            for (String s : strings)
                out.writeUTF(s);
            out.writeShort(members.size());
            for (Object[] m : members) {
                lineNo = (Integer) m[3];
                String entry = (String) m[2];
                out.writeUTF((String) m[0]);
                out.writeShort(isNumber(entry) ? (int) number(entry, 0, 65535) : target(entry));
                out.writeByte((Integer) m[1]);
            }
            out.writeShort(bytes.length);
            out.write(bytes);
            out.writeShort(names.size());
            for (String s : names)
                out.writeUTF(s);
            out.writeShort(lines.size());               // a count of shorts: two per (ip, line) pair
            for (int v : lines)
                out.writeShort(v);
            if (version > 3)
                out.writeBoolean(false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buffer.toByteArray();
    }

    private int target(String label) {
        Integer at = labels.get(label);
        if (at == null)
            throw error("undefined label '" + label + "'");
        return at;
    }

    private int member(String name) {
        for (int i = 0; i < members.size(); i++)
            if (members.get(i)[0].equals(name))
                return i;
        throw error("no member '" + name + "'");
    }

    private void address(String s) {
        if (!isNumber(s))
            fixups.add(new Object[] { "a", code.size(), s, lineNo });
        u16(isNumber(s) ? (int) number(s, 0, 65535) : 0);
    }

    private void u16(int v) {
        code.write(v >> 8);
        code.write(v);
    }

    private static <T> int pool(List<T> pool, T value) {
        int i = pool.indexOf(value);
        if (i < 0) {
            i = pool.size();
            pool.add(value);
        }
        return i;
    }

    private void arity(List<String> t, int n) {
        if (t.size() - 1 != n)
            throw error(t.get(0) + " takes " + n + " operand(s), got " + (t.size() - 1));
    }

    private int choice(String s, String words, String what) {
        int i = Arrays.asList(words.split(" ")).indexOf(s);
        if (i < 0)
            throw error("bad " + what + " '" + s + "' (one of: " + words + ")");
        return i;
    }

    private static boolean isNumber(String s) {
        return s.matches("-?(0[xX][0-9a-fA-F]+|[0-9]+)");
    }

    /** Parses a number in min..max; an int constant may also be given as its unsigned hex bits (0xFFFFFFFF). */
    private long number(String s, long min, long max) {
        if (!isNumber(s))
            throw error("not a number: '" + s + "'");
        boolean neg = s.startsWith("-"), hex = s.matches("-?0[xX].*");
        String digits = s.substring((neg ? 1 : 0) + (hex ? 2 : 0));
        long v;
        try {
            v = hex ? Long.parseUnsignedLong(digits, 16) : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            throw error("number out of range: " + s);
        }
        if (neg)
            v = -v;
        else if (hex && max == Integer.MAX_VALUE && v > max && v <= 0xFFFFFFFFL)
            v = (int) v;
        if (max != Long.MAX_VALUE && (v < min || v > max))
            throw error("number out of range " + min + ".." + max + ": " + s);
        return v;
    }

    /** Decodes a "..." literal with Java escapes: \b \t \n \f \r \" \' \\, octal, and u plus 4 hex digits. */
    private String string(String s) {
        if (s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\""))
            throw error("not a string: " + s);
        StringBuilder b = new StringBuilder();
        int end = s.length() - 1;
        for (int i = 1; i < end; i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            c = s.charAt(++i);
            int k = "btnfr\"'\\".indexOf(c), j = i + 1;
            if (k >= 0) {
                b.append("\b\t\n\f\r\"'\\".charAt(k));
            } else if (c == 'u' && i + 4 < end && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else if (c >= '0' && c <= '7') {
                while (j < end && j - i < (c <= '3' ? 3 : 2) && s.charAt(j) >= '0' && s.charAt(j) <= '7')
                    j++;
                b.append((char) Integer.parseInt(s.substring(i, j), 8));
                i = j - 1;
            } else {
                throw error("bad escape \\" + c);
            }
        }
        return b.toString();
    }

    private SyntaxError error(String message) {
        return new SyntaxError(lineNo, message);
    }
}

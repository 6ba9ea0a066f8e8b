// Part of the stand-in WidSets server: the readable text form of the client's Value2, used by the data folder.
package standin;

import java.util.ArrayList;
import java.util.List;

import unnamed.Value2;

/**
 * The text notation of a Value2: {@code [a=1, b="x", c=[1, 2, true], d=null, e=5000000000L]}. Lists in brackets,
 * items separated by commas; {@code key=value} is a pair (the key a bare word, a quoted string or any value);
 * strings are quoted with Java escapes; numbers are decimal, with an optional {@code L} (ints and longs are the same
 * LongValue to the client), or hex after {@code 0x}; {@code true false null}. {@code #} starts a comment up to the end
 * of the line. Bare words are letters, digits and {@code _ - . $ /}. Bytes have no notation (format writes
 * {@code <n bytes>}).
 */
final class Notation {
    private final String s;
    private int i;

    private Notation(String s) {
        this.s = s;
    }

    /** Parses the text; an IllegalArgumentException tells where it went wrong. */
    static Value2 parse(String text) {
        Notation p = new Notation(text);
        Value2 v = p.item();
        if (p.peek() != 0)
            throw p.error("end of text expected");
        return v;
    }

    private Value2 item() {
        Value2 v = value();
        if (peek() != '=')
            return v;
        i++;
        return Value2.pair(v, value());
    }

    private Value2 value() {
        char c = peek();
        if (c == '[') {
            i++;
            List<Value2> items = new ArrayList<Value2>();
            if (peek() != ']')
                do items.add(item()); while (peek() == ',' && ++i > 0);
            if (peek() != ']')
                throw error("',' or ']' expected");
            i++;
            return Value2.ofList(items.toArray(new Value2[items.size()]));
        }
        if (c == '"')
            return Value2.ofString(string());
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.$/".indexOf(s.charAt(i)) >= 0))
            i++;
        String w = s.substring(start, i);
        if (w.matches("-?[0-9]+L?"))
            return Value2.ofLong(Long.parseLong(w.endsWith("L") ? w.substring(0, w.length() - 1) : w));
        if (w.matches("0x[0-9A-Fa-f]+"))
            return Value2.ofLong(Long.parseLong(w.substring(2), 16));
        if (w.equals("true") || w.equals("false"))
            return Value2.ofBoolean(w.equals("true"));
        if (w.equals("null"))
            return Value2.NULL;
        if (w.length() > 0 && peek() == '=')
            return Value2.ofString(w);
        i = start;
        throw error(w.length() > 0 ? "unknown word '" + w + "'" : "value expected");
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
            char c = s.charAt(i);
            if (c == '\\' && ++i < s.length()) {
                c = s.charAt(i);
                int k = "nrtbf0".indexOf(c);
                if (k >= 0)
                    c = "\n\r\t\b\f\0".charAt(k);
                else if (c == 'u' && i + 4 < s.length()) {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            b.append(c);
        }
        if (i++ >= s.length())
            throw error("unclosed string");
        return b.toString();
    }

    /** Skips blanks and comments; returns the next character, 0 at the end. */
    private char peek() {
        for (; i < s.length(); i++) {
            if (s.charAt(i) == '#')
                while (i + 1 < s.length() && s.charAt(i + 1) != '\n')
                    i++;
            else if (!Character.isWhitespace(s.charAt(i)))
                return s.charAt(i);
        }
        return 0;
    }

    private IllegalArgumentException error(String message) {
        int line = 1;
        for (int k = 0; k < i && k < s.length(); k++)
            if (s.charAt(k) == '\n')
                line++;
        return new IllegalArgumentException("line " + line + ": " + message);
    }

    /** The value in this notation (bytes as {@code <n bytes>}). */
    static String format(Value2 v) {
        switch (v.getType()) {
        case 2:
            return v.toString();
        case 4:
            StringBuilder b = new StringBuilder("\"");
            for (char c : v.toString().toCharArray()) {
                int k = "\n\r\t\"\\".indexOf(c);
                if (k >= 0)
                    b.append('\\').append("nrt\"\\".charAt(k));
                else if (c < ' ' || c > '~')
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            }
            return b.append('"').toString();
        case 5:
            StringBuilder list = new StringBuilder("[");
            for (int k = 0; k < v.getCount(); k++)
                list.append(k > 0 ? ", " : "").append(format(v.getAt(k)));
            return list.append(']').toString();
        case 6:
            String key = v.getAt(0).toString();
            boolean bare = v.getAt(0).getType() == 4 && key.matches("[A-Za-z_$][A-Za-z0-9_.$/-]*")
                && !key.matches("true|false|null");
            return (bare ? key : format(v.getAt(0))) + "=" + format(v.getAt(1));
        case 7:
            return "<" + v.getCount() + " bytes>";
        default:
            return v.isNull() ? "null" : String.valueOf(v.isTrue());
        }
    }
}

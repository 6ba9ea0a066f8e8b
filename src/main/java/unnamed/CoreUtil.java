/*
 * Holds process-wide helpers: a feature bit set filled from the platform name and app properties,
 * an in-memory log capped by size, URL host remapping, fixed-point sine lookup, and string, number
 * and hex conversions. As an AppListener, init has to run first. It loads the sine table from the
 * "/sin" resource, derives the feature flags and records the platform. update later switches the
 * log limit by run level. The static methods share the feature bits, the host map and the log
 * state, so writeLog and trimLog are synchronized around the shared calendar, date and builder.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CoreUtil implements AppListener {
    private static final String PROPERTY_AURL = "aurl";
    private static final String PROPERTY_CHINA = "china-proxy";
    private static final String PROPERTY_CELL_ID = "CellID";
    private static final String PROPERTY_IMSI = "com.nokia.mid.imsi";
    private static final String PROPERTY_MICROEDITION_LOCALE = "microedition.locale";
    private static final String PROPERTY_VERSION = "MIDlet-Version";
    private static final String PROPERTY_ORIENTATION = "orientation";
    private static final String PROPERTY_PLATFORM = "microedition.platform";
    private static final String PROPERTY_RSA = "MIDlet-Jar-RSA-SHA1";

    private static final String PLATFORM_MIDP = "j2me";
    private static final String PLATFORM_JRE_EMULATOR = "j2me/emulator";
    private static final String PLATFORM_APPLET_EMULATOR = "j2me/applet";

    public static int counter = 0;
    public static String platform = "";
    public static String appVersion = "";
    public static String hostName;
    public static String extraInfo;

    public static String appUrl;
    /**
     * Running total of characters held in logBuffer; writeLog adds each new entry's length and
     * trimLog subtracts each removed one.
     */
    private static long logSize = 0;
    /**
     * Maximum characters kept in logBuffer; update sets it to 2 KB at run level 2 and 8 KB
     * otherwise.
     */
    private static long logLimit = 2 * 1024;
    public static RingBuffer logBuffer = new RingBuffer();
    /**
     * Trimmed, lowercased orientation app property; "portrait" sets feature 13 in init and "auto"
     * lets updateAutoFeature follow the screen shape.
     */
    private static String orientation = "";

    public static String serverUrl;
    // date and time formats, set by the core script
    public static String dateFormat, timeFormat, dateTimeFormat;
    private static int alphaLevels;
    public static int screenMode;
    public static int sinTableSize;
    /**
     * Index d holds the sine of d degrees scaled by sinTableSize: indices 1 to 89 come from the
     * resource, 90 holds the scale itself and 0 stays 0.
     */
    private static final int[] sinTable = new int[91];
    // Bit set of device features, 32 per int
    private static final int[] featureFlags = new int[8];

    /**
     * Shared by writeLog for timestamps, so it is only touched under that method's lock.
     */
    private static final Calendar calendar = Calendar.getInstance();
    private static final Date dateCache = new Date();
    private static final StringBuffer logBuilder = new StringBuffer(200);

    /**
     * Maps a host to its replacement address; registerHostMapping keeps the first address seen for
     * a host and mapUrlHost reads it.
     */
    private static final Hashtable hostMap = new Hashtable();

    /**
     * Must run before anything relies on the feature bits or platform, which stay clear and empty
     * until then.
     */
    public final void init(Suite app) {
        try {
            // A missing resource makes getResourceAsStream return null, which surfaces as the
            // NullPointerException caught below; a failed read leaves the unread entries at 0.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/sin"));
            // The first value is the scale, later stored at index 90 so sinDegrees(90) returns it.
            sinTableSize = dis.readUnsignedShort();
            for (int i = 1; i < 90; i++) {
                sinTable[i] = dis.readUnsignedShort();
            }
            sinTable[90] = sinTableSize;
            dis.close();
        } catch (IOException ie) {
            CoreUtil.logException("/sin", ie);
        } catch (NullPointerException ne) {
            CoreUtil.logException("/sin", ne);
        }
        Display d = app.getDisplay();
        MIDlet client = app.getClient();
        alphaLevels = d.numAlphaLevels();

        appVersion = client.getAppProperty(PROPERTY_VERSION);
        String platform_ = System.getProperty(PROPERTY_PLATFORM);
        if (platform_ == null) {
            platform_ = PLATFORM_MIDP;
        }

        // Logged before features 1 and 2 are set, so this line is kept in the buffer but not
        // printed to standard output.
        writeLog(platform_);

        // STATIC FEATURES
        setFeature(9, PLATFORM_MIDP.equals(platform_) && alphaLevels == 4
                                 || System.getProperty(PROPERTY_CELL_ID) != null);

        // The emulator platforms turn on feature 1, which makes writeLog print to standard output;
        // the applet emulator also gets feature 2.
        if (platform_.equals(PLATFORM_APPLET_EMULATOR)) {
            setFeature(1, true);
            setFeature(2, true);
        } else if (platform_.equals(PLATFORM_JRE_EMULATOR)) {
            setFeature(1, true);
        }
        // Feature 3 is set before hasFeature(3) is read just below, and feature 24 before the
        // later hasFeature(24) tests, so this order matters.
        setFeature(3, platform_.startsWith("Nokia"));

        if (hasFeature(3)) {
            setFeature(26, true);
        }

        // Device-specific features, keyed by platform name
        if (platform_.startsWith("NokiaE-90") || platform_.startsWith("NokiaE90")) {
            setFeature(24, true);
            // screenMode is overwritten by each later matching block, so the last prefix that
            // matches decides its value.
            screenMode = 2;
        }

        if (platform_.startsWith("NokiaN95")) {
            setFeature(28, true);
        }

        if (platform_.startsWith("NokiaE61") || platform_.startsWith("NokiaE62") || platform_.startsWith("NokiaE71")) {
            setFeature(13, true);
        }

        if (platform_.startsWith("NokiaE61i")) {
            setFeature(27, true);
            screenMode = 2;
        }

        // Relies on feature 24 set above, so platforms matched by that earlier block get features
        // 11 and 15 too.
        if (platform_.startsWith("Nokia9500") || platform_.startsWith("Nokia9300") || hasFeature(24)) {
            setFeature(11, true);
            setFeature(15, true);
        }

        if (platform_.startsWith("NokiaN80") || platform_.startsWith("NokiaN90") || platform_.startsWith("NokiaE60") || platform_.startsWith("NokiaE70") || platform_.startsWith("NokiaN73") ||
            hasFeature(24))
        {
            setFeature(22, true);
        }

        if (platform_.startsWith("NokiaN80") || platform_.startsWith("NokiaN93") || platform_.startsWith("NokiaN71") || platform_.startsWith("NokiaN73") || platform_.startsWith("NokiaE70") || platform_.startsWith("NokiaN92")) {
            screenMode = 4;
        }

        if (platform_.startsWith("Nokia3250") || platform_.startsWith("NokiaN70")) {
            screenMode = 2;
        }

        if (platform_.startsWith("SonyEricssonW550i")) {
            setFeature(16, true);
        }


        if (platform_.startsWith("SonyEricsson")) {
            setFeature(17, true);
            setFeature(10, true);
        }


        // jte
        if (platform_.startsWith("intent JTE")) {
            setFeature(18, true);
        }

        if (platform_.startsWith("Nokia7710")) {
            setFeature(19, true);
            setFeature(11, true);
            setFeature(15, true);
        }

        if (platform_.startsWith("CX65") || platform_.startsWith("SIE-EL") || platform_.startsWith("BENQ-EF")) {
            setFeature(20, true);
        }

        if (platform_.startsWith("RIM Wireless")) {
            setFeature(21, true);
        }

        // These three take the test result directly, so a platform that does not match clears the
        // bit rather than leaving it as it was.
        setFeature(12, platform_.startsWith("Nokia6600") || platform_.startsWith("Nokia7610") || platform_.startsWith("NokiaN95"));
        setFeature(25, platform_.startsWith("Nokia6600") || platform_.startsWith("Nokia7610"));
        setFeature(23, platform_.startsWith("VS") || platform_.startsWith("SA") || platform_.startsWith("MX"));

        // Reads feature 9 from the start of init, so any platform with feature 9 also gets feature
        // 10.
        if (hasFeature(9)) {
            setFeature(10, true);
        }

        // Only ever sets feature 13, so a value set earlier from the platform prefix stays on
        // whatever the orientation property says.
        String applicationOrientation = client.getAppProperty(PROPERTY_ORIENTATION);
        if (applicationOrientation != null) {
            orientation = applicationOrientation.trim().toLowerCase();
            if ("portrait".equals(orientation)) {
                setFeature(13, true);
            }
        }

        if (client.getAppProperty(PROPERTY_RSA) != null) {
            // Id 32 lands in bit 0 of the second int of featureFlags.
            setFeature(32, true);
        }

        String china = client.getAppProperty(PROPERTY_CHINA);
        // Set only when the property reads exactly "true" after trimming; a missing property
        // clears the bit.
        setFeature(29, china != null && china.trim().equals("true"));

        appUrl = client.getAppProperty(PROPERTY_AURL);

        writeLog("locale " + System.getProperty(PROPERTY_MICROEDITION_LOCALE));

        // Assigned last, so platform reads as the empty string for the whole of init.
        platform = platform_;
    }

    public final void start(Suite parent) {
    }

    public final void update(Suite parent) {
        // Run level 2 shrinks the limit and trims at once; other levels raise it and leave
        // trimming to the next write.
        if (parent.runLevel == 2) {
            logLimit = 2 * 1024;
            trimLog();
        } else {
            logLimit = 8 * 1024;
        }
    }

    public final void destroy(Suite parent) {
    }

    public final boolean supportsType(String type) {
        return false;
    }

    /**
     * Ids from 256 upward index past the eight ints and throw ArrayIndexOutOfBoundsException.
     */
    private static void setFeature(int id, boolean on) {
        if (on) featureFlags[id / 32] |= 1 << (id % 32);
        else featureFlags[id / 32] &= ~(1 << (id % 32));
    }

    public static boolean hasFeature(int id) {
        return ((featureFlags[id / 32] & (1 << (id % 32))) != 0);
    }

    public static void updateAutoFeature(int width, int height) {
        // Feature 15 then follows the screen shape: 320 by 240 sets it, while 240 by 320 or a
        // square clears it, overriding whatever init chose.
        if ((hasFeature(3) || "auto".equals(orientation)) && !hasFeature(13)) {
            setFeature(15, width > height);
        }
    }

    public static void logInfo(String msg) {
        writeLog(msg);
    }

    public static void logWarning(String msg) {
        writeLog(msg);
    }

    public static void logError(String msg) {
        writeLog(msg);
    }

    /**
     * Logs the message with the throwable's text, then also prints the stack trace to standard
     * error.
     */
    public static void logException(String msg, Throwable t) {
        writeLog(msg + ":" + t);
        t.printStackTrace();
    }

    /**
     * Left-pads with zeros up to length but never truncates: 7 with length 2 gives "07", 123 with
     * length 2 gives "123".
     */
    private static void appendPadded(StringBuffer buffer, int value, int length) {
        String s = Integer.toString(value);
        for (int i = length - s.length(); i > 0; i--) {
            buffer.append("0");
        }

        buffer.append(s);
    }

    /**
     * Drops the oldest entries until the total fits the limit or the buffer is empty.
     */
    private static synchronized void trimLog() {
        while (logBuffer.size > 0 && logSize > logLimit) {
            logSize -= ((String) logBuffer.removeAt(0)).length();
        }
    }

    /**
     * Builds "HH:MM:SS.mmm: msg", such as "09:05:07.042: ready", in the shared builder, which is
     * why the method is synchronized.
     */
    private static synchronized void writeLog(String msg) {
        logBuilder.setLength(0);

        // Prefix with timestamp
        StringBuffer buf = logBuilder;
        Calendar cal = calendar;
        dateCache.setTime(System.currentTimeMillis());
        cal.setTime(dateCache);
        appendPadded(buf, cal.get(Calendar.HOUR_OF_DAY), 2);
        buf.append(":");
        appendPadded(buf, cal.get(Calendar.MINUTE), 2);
        buf.append(":");
        appendPadded(buf, cal.get(Calendar.SECOND), 2);
        buf.append(".");
        appendPadded(buf, cal.get(Calendar.MILLISECOND), 3);

        logBuilder.append(':').append(' ');

        // Message
        logBuilder.append(msg);

        String s = logBuilder.toString();
        logBuilder.setLength(0);

        if (hasFeature(1)) {
            System.out.println(s);
        }

        // The new entry is counted before trimming, so old entries make room for it: with limit
        // 2048, 2000 held and a 100-character entry, the oldest go until the total is at most
        // 2048, then it is added.
        logSize += s.length();
        trimLog();
        logBuffer.add(s);
    }

    public static String mapUrlHost(String url) {
        if (!hasFeature(26)) {
            return url;
        }

        String host;
        if ((host = extractHost(url)) != null) {
            String newHost;
            if ((newHost = (String)hostMap.get(host)) != null) {
                // replace the host part, keeping scheme, port and path
                int protocolOffset = url.indexOf("//");
                if (protocolOffset > 0) {
                    int hostEnd = url.indexOf("/", protocolOffset + 2);
                    if (hostEnd == -1) {
                        hostEnd = url.length();
                    }
                    int portOffset = url.indexOf(":", protocolOffset + 2);
                    // A colon marks the port only before the first slash after the host, so a
                    // colon in the path does not cut the host short.
                    if (portOffset > 0 && portOffset < hostEnd) {
                        hostEnd = portOffset;
                    }
                    return url.substring(0, protocolOffset + 2) + newHost + url.substring(hostEnd);
                }
                return null;
            }
        }

        return url;
    }

    /**
     * Keeps ASCII letters, digits, '.', '_' and '-', and percent-encodes every other UTF-8 byte,
     * so a space becomes "%20"; null gives the empty string.
     */
    public static String urlEncode(String s) {
        if (s == null) return "";

        try {
            byte[] utf8 = s.getBytes("UTF-8");
            int length = utf8.length;
            StringBuffer urlEncoded = new StringBuffer(length * 4/3);

            for (int i = 0; i < length; i++) {
                // Bytes are signed, so non-ASCII bytes are negative, fail every range test and get
                // encoded; appendHexByte masks them, so 0xC3 (-61) becomes "%C3".
                int b = utf8[i];
                if (('a' <= b && b <= 'z') ||
                    ('A' <= b && b <= 'Z') ||
                    ('0' <= b && b <= '9') ||
                    (b == '.') ||
                    (b == '_') ||
                    (b == '-')) {

                    urlEncoded.append((char)b);
                } else {
                    // % followed by upper case base-16 number
                    urlEncoded.append('%');
                    appendHexByte(urlEncoded, b);
                }
            }
            return urlEncoded.toString();
        } catch (UnsupportedEncodingException ex) { }

        // Reached only if UTF-8 is unsupported.
        return "";
    }

    /**
     * Maps the host of the given URL to the address it was reached at.
     *
     * @param url
     * @param address
     */
    public static void registerHostMapping(String url, String address) {

        if (!hasFeature(26)) {
            return;
        }

        if (address == null || address.length() == 0) {
            return;
        }

        String domain;
        // Keeps the first address for a host and ignores later ones, as well as URLs from which
        // extractHost finds no host.
        if ((domain = extractHost(url)) != null && !hostMap.containsKey(domain)) {
            hostMap.put(domain, address);
        }
    }

    private static String extractHost(String url) {
        String host = null;

        int protocolOffset = url.indexOf("//");
        if (protocolOffset > 0) { // scheme://host:port/path
            int pathOffset = url.indexOf("/", protocolOffset + 2);
            int portOffset = url.indexOf(":", protocolOffset + 2);
            if (pathOffset == -1) {
                pathOffset = url.length();
            }

            if (portOffset > 0 && portOffset < pathOffset) {
                host = url.substring(protocolOffset + 2, portOffset);
            } else {
                host = url.substring(protocolOffset + 2, pathOffset);
            }
        }

        return host;
    }

    /**
     * Folds any angle into 0 to 90 and tracks the sign. For example -200 becomes 200 with sign -1,
     * then 20 with sign 1, giving sinTable[20]. An angle of 360 folds to 180 and then to 0.
     */
    public static int sinDegrees(int degrees) {
        int sign = 1;

        if (degrees < 0) {
            degrees = -degrees;
            sign = -1;
        }

        if (degrees > 360) {
            degrees = degrees % 360;
        }

        if (degrees > 180) {
            degrees -= 180;
            sign = -sign;
        }

        if (degrees > 90) {
            degrees = 180 - degrees;
        }

        return sinTable[degrees] * sign;
    }

    /**
     * Shifts the angle by 90 degrees, so cosDegrees(0) returns the table value at 90.
     */
    public static int cosDegrees(int degrees) {
        return sinDegrees(90 + degrees);
    }

    /**
     * Any parse failure, including a null string, yields 0, so an input of "0" cannot be told
     * apart from an invalid one.
     */
    public static int safeParseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Parse a decimal number, with optional exponent, into a fixed point integer.
     *
     * @param v         number to parse
     * @param precision number of fractional digits to use
     * @return fixed point integer, fractional component having the specified precision
     */
    public static long parseFixedPoint(String v, final int precision) {
        // Accumulates all integer and fractional digits into one number, then scales it by
        // precision minus fractional digits plus the signed exponent. For "-1.5e2" at precision 2,
        // rv is 15 with one fractional digit and exponent 2, so it is multiplied by 10 three times
        // and negated to -15000.
        long rv = 0;
        boolean negative = false;
        final int length = v.length();
        int offset = 0;
        int fractionalDigits = 0;
        // State 0 reads integer digits, 1 fractional digits and 2 exponent digits; characters
        // other than digits, '-', '.', 'e' and 'E' are skipped.
        int state = 0; // integer

        int exponent_sign = 1;
        int exponent = 0;

        while (offset < length) {
            char c = v.charAt(offset);
            switch (c) {
                case '-':
                    if (state == 0) {
                        // Each '-' in the integer part flips the sign, so "--1" parses as
                        // positive; a '-' in the fraction is ignored.
                        negative = !negative;
                    } else if (state == 2) {
                        exponent_sign = -exponent_sign;
                    }
                    break;

                case '.':
                    if (state == 0) {
                        state = 1; // fractional
                    }
                    break;

                case 'e':
                case 'E':
                    state = 2;
                    break;

                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    switch (state) {
                        case 2:
                            exponent = exponent * 10;
                            exponent += c - '0';
                            break;
                        // Falls through into case 0 so that a fractional digit is both counted and
                        // added to rv.
                        case 1:
                            fractionalDigits++;
                        case 0:
                            rv *= 10;
                            rv += c - '0';
                            break;
                    }
                    break;
            }

            offset++;
        }

        // Negative adjustments divide and truncate toward zero: "1.239" at precision 2 gives 1239
        // divided by 10 once, which is 123.
        int adjustment = precision - fractionalDigits + (exponent * exponent_sign);
        if (adjustment > 0) {
            while (adjustment-- != 0) rv *= 10;
        } else if (adjustment < 0) {
            while (adjustment++ != 0) rv /= 10;
        }

        if (negative) {
            rv = -rv;
        }
        return rv;
    }

    /**
     * Split a string based on an arbitrary-length delimiter.
     *
     * @param input source string
     * @param delim delimiter to split on
     * @return split segments
     */
    public static RingBuffer splitString(String input, String delim) {
        // Empty segments between adjacent delimiters are kept, but a trailing delimiter adds none:
        // "a,,b" gives a, an empty string and b, while "a," gives only a; empty input gives an
        // empty buffer.
        RingBuffer result = new RingBuffer();

        int length = input.length();
        int position = 0;
        while (position < length) {
            int last = position;
            position = input.indexOf(delim, position);
            if (position == -1) {
                result.add(input.substring(last));
                break;
            } else {
                result.add(input.substring(last, position));
                position = position + delim.length();
            }
        }

        return result;
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return compareIgnoreCase(s1, s2) == 0;
    }

    /**
     * Case-insensitive comparison, character by character.
     */
    public static int compareIgnoreCase(String s1, String s2) {
        // The same reference, or two nulls, compare equal; a single null sorts first.
        if (s1 == s2) return 0;
        if (s1 == null) return -1;
        if (s2 == null) return 1;

        final int l1 = s1.length();
        final int l2 = s2.length();

        // Compares lowercased characters over the shared prefix, and if they all match the shorter
        // string sorts first: "abc" against "ABD" gives 'c' - 'd', which is -1.
        int lim = Math.min(l1, l2);
        int k = 0;
        char c1;
        char c2;
        while (k < lim) {
            c1 = s1.charAt(k);
            c2 = s2.charAt(k);
            c1 = Character.toLowerCase(c1);
            c2 = Character.toLowerCase(c2);
            if (c1 != c2) {
                return (c1 - c2);
            }
            k++;
        }

        return l1 - l2;
    }

    /**
     * Removes the characters from start up to but not including end, by copying the tail left and
     * truncating: "abcdef" with 1 and 3 becomes "adef".
     */
    public static void deleteRange(StringBuffer sb, int start, int end) {

        final int length = sb.length();

        if (start < 0 || end > length || start > end) {
            throw new StringIndexOutOfBoundsException();
        }

        int shift = length - end;
        for (int i = 0; i < shift; i++) {
            sb.setCharAt(start + i, sb.charAt(end + i));
        }
        sb.setLength(length - end + start);
    }

    public static String bytesToString(byte[] bytes, String encoding) {
        try {
            return new String(bytes, encoding);
        } catch (IOException ex) {
            // unsupported encoding
            return null;
        }
    }

    public static byte[] stringToBytes(String data, String encoding) {
        try {
            return data.getBytes(encoding);
        } catch (IOException ex) {
            // unsupported encoding
            return null;
        }
    }

    /**
     * Reads two hex digits per byte in either case. A pair containing a non-hex digit leaves that
     * byte at 0, and an odd trailing character is dropped, so "0aFf" gives 0x0A and 0xFF.
     */
    public static byte[] hexToBytes(String text) {
        byte[] rv = new byte[text.length() / 2];
        for (int i = 0; i < rv.length; ++i) {
            int high = Character.digit(text.charAt(i + i), 16);
            int low = Character.digit(text.charAt(i + i + 1), 16);
            if (high >= 0 && low >= 0) {
                rv[i] = (byte) ((high << 4) | low);
            }
        }
        return rv;
    }

    /**
     * Masks both nibbles, so negative byte values print as their unsigned two-digit form in upper
     * case.
     */
    private static void appendHexByte(StringBuffer result, int b) {
        result.append("0123456789ABCDEF".charAt((b >>> 4) & 0xF));
        result.append("0123456789ABCDEF".charAt(b & 0xF));
    }

    /**
     * Writes two upper-case hex digits per byte, so the result is twice the array's length.
     */
    public static String bytesToHex(byte[] data) {
        final int length = data.length;
        StringBuffer result = new StringBuffer(2 * length);

        for (int i = 0; i < length; ++i) {
            appendHexByte(result, data[i]);
        }

        return result.toString();
    }

    /**
     * Requests a garbage collection first, so the total-minus-free figure is taken after that
     * collection.
     */
    public static long usedMemory(boolean freeMemory) {
        Runtime r = Runtime.getRuntime();

        r.gc();

        return r.totalMemory() - r.freeMemory();
    }

    /**
     * Returns true only when the platform starts with the prefix checked here, the suite reports
     * "ActiveStandby" and the PROPERTY_IMSI system property is unset; it reads platform, so it
     * stays false until init has finished.
     */
    public static boolean isNokia5220Standby() {
        if (platform.startsWith("Nokia5220") && Suite.instance.hasFeature("ActiveStandby")) {
            if (System.getProperty(PROPERTY_IMSI) == null) {
                return true;
            }
        }
        return false;
    }

}

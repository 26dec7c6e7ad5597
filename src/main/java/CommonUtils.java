/*
 * Static helpers: 16.16 fixed-point math with degree-based sine and cosine from a lookup table,
 * integer clamping, easing and random numbers, string splitting and digit parsing, and
 * length-prefixed array serialization over DataInput and DataOutput streams. Lookups by key go
 * through the shared properties table, which loadProperties can fill from a resource of UTF
 * records. The get*Property helpers fall back to a default whenever that table is null or lacks
 * the key. Each write* method pairs with a read* method: a 16-bit count followed by the elements,
 * so a null or empty array is written as count 0 and read back as null. The resize* helpers back
 * growing buffers such as the one in readLines, which enlarges its capacity as records arrive and
 * trims to the final count.
 */
import com.herocraft.sdk.android.ks;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

final class CommonUtils
{

    /**
     * Shared key-to-String table used by getIntProperty, getStringProperty,
     * getStringFromProperties, splitLines and splitCommas; while it is null each of those returns
     * its fallback, or the key itself. Values must be Strings, since the lookups cast them.
     */
    static Hashtable properties;
    /**
     * Single generator shared by randomInRange, shuffleRange, shuffleAll and nextPositive.
     */
    static Random random = new Random();
    // Quarter-wave lookup table indexed by degrees
    private static final int sineTable[] = {
        0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
        11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
        22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
        32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
        42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
        50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
        56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
        61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
        64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
        65536
    };

    /**
     * Integer bit mixer: alternating shift-adds and shift-xors spread each input bit across the
     * result, so nearby inputs give unrelated outputs; arithmetic wraps on overflow and the same
     * input always yields the same output.
     */
    static int mixHash(int i)
    {
        i += ~(i << 15);
        i ^= i >> 10;
        i += i << 3;
        i ^= i >> 6;
        i += ~(i << 11);
        i ^= i >> 16;
        return i;
    }

    /**
     * Treats a non-negative 31-bit random value as a fraction of 2^31 and scales it by the span,
     * so the result lies in [min, max) for max > min and equals min when max == min. Example: span
     * 10 and a draw of 0x40000000 gives (2^30 * 10) >> 31 = 5, plus min. The long product keeps
     * the multiply from overflowing.
     */
    static int randomInRange(int min, int max)
    {
        return (int) ((long) (random.nextInt() & 0x7fffffff) * (max - min) >> 31) + min;
    }

    /**
     * If min > max, values below min return min and all others return max.
     */
    static int clamp(int value, int min, int max)
    {
        if (value < min)
        {
            return min;
        }
        if (value > max)
        {
            return max;
        } else
        {
            return value;
        }
    }

    // Moves from towards to by a scaled step limited to maxStep; always moves at least one unit
    static int moveTowards(int from, int to, int rate, int maxStep)
    {
        int diff = to - from;
        // Equal endpoints return to unchanged at once.
        if (diff != 0)
        {
            // divideBy128 rounds away from zero, so step is zero only when diff * rate is zero,
            // for example with rate 0. Example: from 0, to 100, rate 32 gives 3200 / 128 = 25, so
            // the result is 25 unless maxStep is smaller.
            int step = divideBy128(diff * rate);
            if (step < -maxStep)
            {
                step = -maxStep;
            }
            if (step > maxStep)
            {
                step = maxStep;
            }
            // A zero step would leave the value stuck, so this branch moves a single unit towards
            // the target instead.
            if (step != 0)
            {
                to = step + from;
            } else
            if (to > from)
            {
                to = from + 1;
            } else
            {
                to = from - 1;
            }
        }
        return to;
    }

    /**
     * Counts across the whole string; s must not be null.
     */
    static int countChar(String s, char c)
    {
        return countCharInRange(s, c, 0, s.length());
    }

    /**
     * end is exclusive; indices outside the string throw StringIndexOutOfBoundsException.
     */
    static int countCharInRange(String s, char c, int start, int end)
    {
        int count = 0;
        for (int index = start; index < end; index++)
        {
            if (s.charAt(index) == c)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Reads from the shared properties table; getIntOr decides when fallback is used.
     */
    static int getIntProperty(String s, int fallback)
    {
        return getIntOr(properties, s, fallback);
    }

    // Parses an optionally signed run of digits; stops at the first non-digit
    static int parseIntAt(String s, int i, int j)
    {
        // An empty range returns Integer.MIN_VALUE rather than 0.
        if (i < j)
        {
            int value = 0;
            boolean negative = false;
            char c = s.charAt(i);
            // One leading sign character is consumed; a lone sign with no digits gives 0.
            switch (c)
            {
            default:
                break;

            case '-':
                negative = true;
                i++;
                break;

            case '+':
                i++;
                break;
            }
            // Digits accumulate until j or the first non-digit, so "-42px" yields -42 and "px"
            // yields 0; values past the int range wrap.
            while (i < j)
            {
                char digit = s.charAt(i);
                if (digit < '0' || digit > '9')
                {
                    break;
                }
                value = value * 10 + (digit - '0');
                i++;
            }
            return !negative ? value : -value;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * A null table, a missing key and any text Integer.parseInt rejects, including surrounding
     * spaces, all give fallback.
     */
    static int getIntOr(Hashtable table, String s, int fallback)
    {
        if (table == null)
        {
            return fallback;
        }
        s = (String) table.get(s);
        if (s == null)
        {
            return fallback;
        }
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException numberformatexception)
        {
            return fallback;
        }
    }

    /**
     * The sum wraps on int overflow; an empty array gives 0.
     */
    static int sum(int values[])
    {
        int total = 0;
        for (int j = 0; j < values.length; j++)
        {
            total += values[j];
        }

        return total;
    }

    // Records an event in the first expired slot, then sums the weights of slots younger than windowMillis
    static int countRecentEvents(long times[], int weights[], int windowMillis, int weight)
    {
        int count = 0;
        // One timestamp serves both passes, so the slot written below counts as recent in the
        // second pass.
        long now = System.currentTimeMillis();
        // Only the first slot whose time is at least windowMillis old is reused; if every slot is
        // still recent the event is not recorded, so at most times.length events count at once.
        // Slots holding 0 count as expired whenever the clock exceeds windowMillis.
        for (int slot = 0; slot < times.length; slot++)
        {
            if (now - times[slot] < windowMillis)
            {
                continue;
            }
            times[slot] = now;
            if (weights != null)
            {
                weights[slot] = weight;
            }
            break;
        }

        // Example: three slots, window 1000, ages 200, 5000 and 100 ms: slot 1 is overwritten with
        // now, all three are then recent, and the result is 3, or the sum of their weights when
        // weights is given.
        for (int slot = 0; slot < times.length; slot++)
        {
            if (now - times[slot] < windowMillis)
            {
                // With a null weights array each recent slot counts 1.
                count += weights == null ? 1 : weights[slot];
            }
        }

        return count;
    }

    static int countTrue(boolean flags[])
    {
        return countTrueInRange(flags, 0, flags.length);
    }

    /**
     * end is exclusive; flags must cover the whole range.
     */
    static int countTrueInRange(boolean flags[], int start, int end)
    {
        int count = 0;
        for (int index = start; index < end; index++)
        {
            if (flags[index])
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Inverse of packBits: bit 0 of bits goes to flags[i], bit 1 to flags[i + 1] and so on,
     * writing at most length flags and stopping at the array end, which the last byte in
     * readBooleans relies on. Returns bits unchanged.
     */
    private static int unpackBits(boolean flags[], int i, int length, int bits)
    {
        int count = i + length > flags.length ? flags.length - i : length;
        int bit = 0;
        while (count > 0)
        {
            flags[i] = (1 << bit & bits) != 0;
            bit++;
            i++;
            count--;
        }
        return bits;
    }

    /**
     * Only the first occurrence of c is replaced; if c is absent, s comes back as is.
     */
    static String replaceFirstChar(String s, char c, String replacement)
    {
        int index = s.indexOf(c);
        if (index < 0)
        {
            return s;
        } else
        {
            return s.substring(0, index) + replacement + s.substring(index + 1, s.length());
        }
    }

    // Returns the i-th field separated by c, or null if it is empty or missing
    static String nthField(String s, int i, char c)
    {
        if (s == null)
        {
            return null;
        }
        int length = s.length();
        int end;
        // i is zero-based and counts down once per field. Example "a,,c" split on ',': i 0 gives
        // "a", 1 gives null because that field is empty, 2 gives "c", and 3 runs past the end and
        // gives null.
        for (int start = 0; start < length; start = end + 1)
        {
            end = s.indexOf(c, start);
            if (end < 0)
            {
                end = length;
            }
            if (--i < 0)
            {
                if (start == end)
                {
                    return null;
                } else
                {
                    return s.substring(start, end);
                }
            }
        }
        return null;
    }

    static String getStringProperty(String s, String fallback)
    {
        return getStringOr(properties, s, fallback);
    }

    /**
     * A null table or missing key gives fallback; a key mapped to an empty string still returns
     * that empty string.
     */
    static String getStringOr(Hashtable table, String s, String fallback)
    {
        if (table == null)
        {
            return fallback;
        }
        s = (String) table.get(s);
        if (s == null)
        {
            return fallback;
        } else
        {
            return s;
        }
    }

    // Reads "key<c>value" UTF records until end of stream
    static Hashtable loadProperties(Hashtable target, String s, char c)
    {
        DataInputStream in = new DataInputStream(Main.openResource(s));
        // Reuses target when given, so several resources can be layered into one table, later keys
        // overwriting earlier ones.
        Hashtable table = target == null ? new Hashtable() : target;
        try
        {
            while (true)
            {
                // Each record is a modified UTF-8 string from DataInputStream; reaching the end of
                // the stream throws EOFException, which is the normal way out of this loop.
                String line = in.readUTF();
                if (line == null)
                {
                    break;
                }
                int separator = line.indexOf(c);
                // Records with no separator are skipped.
                if (separator >= 0)
                {
                    int valueStart = separator + 1;
                    // One space after the separator is dropped, so "title= Hello" and
                    // "title=Hello" store the same value; any further spaces stay.
                    if (valueStart < line.length() && line.charAt(valueStart) == ' ')
                    {
                        valueStart++;
                    }
                    // The key is everything before the first separator; the value passes through
                    // replaceEnDash.
                    table.put(line.substring(0, separator), replaceEnDash(line.substring(valueStart)));
                }
            }
        }
        catch (EOFException eofexception) { }
        catch (IOException ioexception)
        {
            // Other read failures are printed, and the entries loaded so far are still returned.
            ioexception.printStackTrace();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception exception) { }
        }
        return table;
    }

    static void collectGarbage()
    {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.freeMemory();
        long total = runtime.totalMemory();
        // Logs used and total heap in KiB (shifted right by 10) before collecting.
        GameController.traceSaveStep((new StringBuffer()).append((total - free) >> 10).append(total >> 10).toString());
        // System.gc is only a request; the 200 ms pause follows it before returning.
        System.gc();
        sleep(200L);
    }

    static void sleep(long millis)
    {
        // Non-positive durations yield the processor once instead of sleeping.
        if (millis <= 0L)
        {
            Thread.yield();
            return;
        }
        try
        {
            Thread.sleep(millis);
            return;
        }
        catch (InterruptedException interruptedexception)
        {
            // Interruption ends the sleep early and is swallowed; Thread.sleep clears the
            // interrupted flag when it throws, so callers cannot see it.
            return;
        }
    }

    static void writeBytes(DataOutputStream out, byte bytes[])
            throws IOException
    {
        // Null writes the same count 0 as an empty array, and readBytes returns null for both.
        if (bytes == null)
        {
            out.writeShort(0);
            return;
        }
        // The count is a 16-bit short, followed by one byte per element.
        out.writeShort(bytes.length);
        for (int i = 0; i < bytes.length; i++)
        {
            out.writeByte(bytes[i]);
        }

    }

    static void writeInts(DataOutputStream out, int values[])
            throws IOException
    {
        if (values == null)
        {
            out.writeShort(0);
            return;
        }
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++)
        {
            // Each int takes four big-endian bytes.
            out.writeInt(values[i]);
        }

    }

    static void writeStrings(DataOutputStream out, String strings[])
            throws IOException
    {
        if (strings == null)
        {
            out.writeShort(0);
            return;
        }
        out.writeShort(strings.length);
        for (int i = 0; i < strings.length; i++)
        {
            // Each string carries its own 2-byte length prefix from writeUTF, followed by modified
            // UTF-8.
            out.writeUTF(strings[i]);
        }

    }

    static void writeShorts(DataOutputStream out, short values[])
            throws IOException
    {
        if (values == null)
        {
            out.writeShort(0);
            return;
        }
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++)
        {
            out.writeShort(values[i]);
        }

    }

    static void writeBooleans(DataOutputStream out, boolean flags[])
            throws IOException
    {
        if (flags == null)
        {
            out.writeShort(0);
            return;
        }
        // The count is the number of flags, not bytes; the flags follow packed eight per byte,
        // least significant bit first, in ceil(n / 8) bytes. Example: 10 flags write count 10 then
        // 2 bytes, the second holding flags 8 and 9 in bits 0 and 1.
        out.writeShort(flags.length);
        for (int i = 0; i < flags.length; i += 8)
        {
            // packBits clips the last group at the array end, so its unused high bits are zero.
            out.writeByte(packBits(flags, i, 8));
        }

    }

    /**
     * Fisher-Yates shuffle of [start, end) in place: k walks down from the last offset, and each
     * element swaps with a random one at an offset in 0..k. Ranges of fewer than two elements are
     * left unchanged.
     */
    static void shuffleRange(int values[], int start, int end)
    {
        for (int k = end - start - 1; k > 0; k--)
        {
            // Clearing the sign bit keeps the remainder non-negative.
            int pick = (random.nextInt() & 0x7fffffff) % (k + 1);
            int swap = values[start + k];
            values[start + k] = values[start + pick];
            values[pick + start] = swap;
        }

    }

    // Ray-casting test: does a horizontal ray from (px, py) cross the edge (x1, y1)-(x2, y2)
    private static boolean crossesEdge(int px, int py, int x1, int y1, int x2, int y2)
    {
        // The half-open test y1 <= py < y2, or the reverse, rejects horizontal edges, so the &&
        // short-circuit means y2 - y1 is never zero when the division runs, and a vertex shared by
        // two edges counts once. The crossing x is truncated by integer division, and the point
        // must lie strictly to its right.
        return (y1 <= py && py < y2 || y2 <= py && py < y1) && px > ((x2 - x1) * (py - y1)) / (y2 - y1) + x1;
    }

    // Even-odd test against a polygon stored as x, y pairs
    static boolean pointInPolygon(short points[], int px, int py)
    {
        // Null or fewer than three vertices (six shorts) is never inside.
        if (points == null)
        {
            return false;
        }
        if (points.length < 6)
        {
            return false;
        }
        short x = points[0];
        short y = points[1];
        boolean inside = false;
        int index = 2;
        // Walks each edge between consecutive vertices, flipping inside on every crossing.
        while (index < points.length)
        {
            short nextX = points[index++];
            short nextY = points[index++];
            if (crossesEdge(px, py, x, y, nextX, nextY))
            {
                inside = !inside;
            }
            y = nextY;
            x = nextX;
        }
        // The closing edge, from the last vertex back to the first, is tested separately.
        return crossesEdge(px, py, x, y, points[0], points[1]) ? !inside : inside;
    }

    /**
     * The same length returns the same array; otherwise a new one keeps the leading min(old, new)
     * elements and zero-fills the rest, so callers must use the return value.
     */
    static byte[] resizeBytes(byte array[], int length)
    {
        if (array.length == length)
        {
            return array;
        }
        byte resized[] = new byte[length];
        System.arraycopy(array, 0, resized, 0, Math.min(array.length, resized.length));
        return resized;
    }

    static int[] resizeInts(int array[], int length)
    {
        if (array.length == length)
        {
            return array;
        }
        int resized[] = new int[length];
        System.arraycopy(array, 0, resized, 0, Math.min(array.length, resized.length));
        return resized;
    }

    static String[] readStrings(DataInputStream in)
            throws IOException
    {
        // Count 0 returns null, matching what writeStrings writes for null and empty arrays.
        int i = in.readShort();
        if (i == 0)
        {
            return null;
        }
        String strings[] = new String[i];
        for (i = 0; i < strings.length; i++)
        {
            strings[i] = in.readUTF();
        }

        return strings;
    }

    // Reads UTF records until end of stream
    static String[] readLines(String s)
    {
        DataInputStream in = new DataInputStream(Main.openResource(s));
        // Capacity grows to 2n + 8, giving 0, 8, 24, 56 and so on; the final resize trims to
        // count, so a failure before the first record gives a zero-length array.
        String lines[] = new String[0];
        int count = 0;
        try
        {
            while (true)
            {
                String line = in.readUTF();
                if (line == null)
                {
                    break;
                }
                if (count >= lines.length)
                {
                    lines = resizeStrings(lines, (lines.length << 1) + 8);
                }
                lines[count] = line;
                count++;
            }
        }
        catch (EOFException eofexception) { }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception exception) { }
        }
        return resizeStrings(lines, count);
    }

    static String[] resizeStrings(String array[], int length)
    {
        if (array.length == length)
        {
            return array;
        }
        String resized[] = new String[length];
        System.arraycopy(array, 0, resized, 0, Math.min(array.length, resized.length));
        return resized;
    }

    static short[] resizeShorts(short array[], int length)
    {
        if (array.length == length)
        {
            return array;
        }
        short resized[] = new short[length];
        System.arraycopy(array, 0, resized, 0, Math.min(array.length, resized.length));
        return resized;
    }

    // Integer square root by Newton iteration
    static final int sqrt(int i)
    {
        // Zero returns at once, which also keeps i / next from dividing by zero, since the
        // starting guess for 0 would be 0.
        if (i != 0)
        {
            int next = i + 1 >> 1;
            int root = i;
            do
            {
                // Newton step next = (next + i / next) / 2; estimates fall until one no longer
                // drops, and the last value before that is the floor of the square root. Example
                // 10: guess 5, then 3, then 3 again, so it returns 3.
                next = next + i / next >> 1;
                if (root <= next)
                {
                    return root;
                }
                root = next;
            } while (true);
        } else
        {
            return 0;
        }
    }

    /**
     * Triangle wave rising from 0 to period and back to 0 over 2 * period. Example period 10:
     * value 13 gives 20 - 13 = 7, and 25 gives 25 mod 20 = 5. A zero period returns 0, avoiding
     * division by zero in the remainder.
     */
    static int pingPong(int value, int period)
    {
        if (period == 0)
        {
            return 0;
        }
        value %= period << 1;
        if (value >= period)
        {
            return (period << 1) - value;
        } else
        {
            return value;
        }
    }

    // Moves from towards to with no practical step limit
    static int easeTowards(int from, int to, int rate)
    {
        // The single-unit minimum step of moveTowards still applies.
        return moveTowards(from, to, rate, 0xffffff);
    }

    /**
     * Length of the longest run of consecutive true flags; 0 for an empty or all-false array.
     */
    static int maxRun(boolean flags[])
    {
        int run = 0;
        int longest = 0;
        for (int j = 0; j < flags.length; j++)
        {
            if (flags[j])
            {
                run++;
                if (run > longest)
                {
                    longest = run;
                }
            } else
            {
                run = 0;
            }
        }

        return longest;
    }

    /**
     * Packs up to length flags from index i into an int, flags[i] into bit 0; count is clipped
     * when the group would run past the array.
     */
    private static int packBits(boolean flags[], int i, int length)
    {
        int count = i + length > flags.length ? flags.length - i : length;
        int bits = 0;
        int bit = 0;
        while (count > 0)
        {
            if (flags[i])
            {
                bits |= 1 << bit;
            }
            bit++;
            i++;
            count--;
        }
        return bits;
    }

    /**
     * The key itself is the fallback, so an absent entry shows the raw key.
     */
    static String getStringFromProperties(String s)
    {
        return getStringOr(properties, s, s);
    }

    /**
     * Parses s, adds offset and left-pads with zeros to at least width characters; longer numbers
     * are not cut. Example "07" with offset 1 and width 3 gives "008". Text that parseInt rejects
     * throws NumberFormatException out of this method.
     */
    static String offsetPaddedNumber(String s, int offset, int width)
    {
        String number;
        for (number = Integer.toString(Integer.parseInt(s) + offset); number.length() < width; number = (new StringBuffer()).append("0").append(number).toString()) { }
        return number;
    }

    /**
     * Throws and catches an exception only to print the current call stack; execution then
     * continues normally.
     */
    static void printTrace()
    {
        try
        {
            throw new Exception("here");
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    static void shuffleAll(int values[])
    {
        shuffleRange(values, 0, values.length);
    }

    // Splits on c; empty fields become null
    static String[] splitChar(String s, char c)
    {
        if (s == null)
        {
            return null;
        }
        // The array holds one more field than there are separators, so a trailing separator leaves
        // a final null: "a,,b" gives {"a", null, "b"} and "a," gives {"a", null}.
        String fields[] = new String[countChar(s, c) + 1];
        int start = 0;
        int length = s.length();
        int count = 0;
        // The do-while runs at least once, so an empty string yields {null}.
        do
        {
            int end = s.indexOf(c, start);
            if (end < 0)
            {
                end = length;
            }
            fields[count] = start == end ? null : s.substring(start, end);
            count++;
            start = end + 1;
        } while (start < length);
        return fields;
    }

    static boolean[] readBooleans(DataInputStream in)
            throws IOException
    {
        // Count 0 gives null; otherwise ceil(n / 8) bytes are read and unpacked.
        int i = in.readShort();
        if (i == 0)
        {
            return null;
        }
        boolean flags[] = new boolean[i];
        for (i = 0; i < flags.length; i += 8)
        {
            unpackBits(flags, i, 8, in.readUnsignedByte());
        }

        return flags;
    }

    static int nextPositive()
    {
        // Clearing the sign bit gives a value in 0..Integer.MAX_VALUE.
        return random.nextInt() & 0x7fffffff;
    }

    /**
     * Takes whole degrees and returns in the table's scale, where entry 90 is 65536, that is 1.0
     * in the format used by fixedMul. Each quadrant maps onto table indices 0..90: 90..179 mirrors
     * as 180 - i, 180..269 negates i - 180, and 270..359 negates 360 - i.
     */
    static int sine(int i)
    {
        if (i >= 180)
        {
            if (i >= 270)
            {
                if (i >= 360)
                {
                    // Uses sin(i) = -sin(i - 180); example 450 becomes -sine(270), which is
                    // sineTable[90].
                    return -sine((i - 180) % 360);
                } else
                {
                    return -sineTable[360 - i];
                }
            } else
            {
                return -sineTable[i - 180];
            }
        }
        if (i < 0)
        {
            // Odd symmetry sin(-x) = -sin(x); the remainder brings the magnitude into 0..359.
            return -sine(-i % 360);
        }
        if (i < 90)
        {
            return sineTable[i];
        } else
        {
            return sineTable[180 - i];
        }
    }

    static int ceilDiv(int i, int j)
    {
        // Rounds up for positive i and j; example ceilDiv(10, 3) = 12 / 3 = 4. j = 0 throws
        // ArithmeticException.
        return (i + j - 1) / j;
    }

    // Index of the first digit in [start, end), or -1
    public static int indexOfDigit(String s, int start, int end)
    {
        // Scans forward; end is exclusive.
        for (int index = start; index < end; index++)
        {
            char c = s.charAt(index);
            if (c >= '0' && c <= '9')
            {
                return index;
            }
        }

        return -1;
    }

    static byte[] readBytes(DataInputStream in)
            throws IOException
    {
        int i = in.readShort();
        if (i == 0)
        {
            return null;
        }
        byte bytes[] = new byte[i];
        for (i = 0; i < bytes.length; i++)
        {
            bytes[i] = in.readByte();
        }

        return bytes;
    }

    static String[] splitLines(String s)
    {
        // Looks up s in properties, falling back to s itself, and splits on newlines, so empty
        // lines become null entries.
        return splitChar(getStringFromProperties(s), '\n');
    }

    static int cosine(int i)
    {
        // Quadrants: 0..89 reads 90 - i, 90..179 negates i - 90, 180..269 negates 270 - i,
        // 270..359 reads i - 270. Example cosine(120) returns -sineTable[30].
        if (i >= 180)
        {
            if (i >= 270)
            {
                if (i >= 360)
                {
                    return cosine(i % 360);
                } else
                {
                    return sineTable[i - 270];
                }
            } else
            {
                return -sineTable[270 - i];
            }
        }
        if (i < 0)
        {
            // Cosine is even, so negative angles fold onto positive ones without a sign change.
            return cosine(-i % 360);
        }
        if (i < 90)
        {
            return sineTable[90 - i];
        } else
        {
            return -sineTable[i - 90];
        }
    }

    // 16.16 fixed-point multiplication
    static int fixedMul(int i, int j)
    {
        // Widening to long keeps the full 32-by-32-bit product, and the shift drops the extra 16
        // fraction bits. Example 0.5 (32768) times 3.0 (196608) gives 98304, which is 1.5. Results
        // outside the int range wrap.
        return (int) (((long) i * j) >> 16);
    }

    /**
     * Counts digits from start up to end or the first non-digit; 0 if the character at start is
     * not a digit. Example "12ab" over 0..4 gives 2.
     */
    public static int digitRunLength(String s, int start, int end)
    {
        int index;
        for (index = start; index < end; index++)
        {
            char c = s.charAt(index);
            if (c < '0' || c > '9')
            {
                break;
            }
        }

        return index - start;
    }

    static String[] splitCommas(String s)
    {
        // Looks up s like splitLines does; empty fields between commas become null.
        return splitChar(getStringFromProperties(s), ',');
    }

    static short[] readShorts(DataInputStream in)
            throws IOException
    {
        int i = in.readShort();
        if (i == 0)
        {
            return null;
        }
        short values[] = new short[i];
        for (i = 0; i < values.length; i++)
        {
            values[i] = in.readShort();
        }

        return values;
    }

    static final int fixedToInt(int i)
    {
        // The arithmetic shift floors, so -0.5 (-32768) becomes -1, not 0.
        return i >> 16;
    }

    // 16.16 fixed-point division
    static int fixedDiv(int i, int j)
    {
        // Shifting i left 32 in a long before dividing keeps 16 extra bits of quotient, and the
        // shift right by 16 rescales. Example 1.0 / 2.0: (65536 << 32) / 131072 = 2^31, shifted
        // right 16 gives 32768, which is 0.5. j = 0 throws ArithmeticException.
        return (int) ((((long) i << 32) / j) >> 16);
    }

    static int parseIntOrZero(String s)
    {
        // Null gives 0, but an empty string reaches parseIntAt with an empty range and returns
        // Integer.MIN_VALUE.
        if (s == null)
        {
            return 0;
        } else
        {
            return parseIntAt(s, 0, s.length());
        }
    }

    static int[] readInts(DataInputStream in)
            throws IOException
    {
        int i = in.readShort();
        if (i == 0)
        {
            return null;
        }
        int values[] = new int[i];
        for (i = 0; i < values.length; i++)
        {
            values[i] = in.readInt();
        }

        return values;
    }

    static final int intToFixed(int i)
    {
        // Only values in -32768..32767 fit; larger magnitudes lose high bits.
        return i << 16;
    }

    static void deleteRecord(String s)
    {
        try
        {
            // Any exception is printed and swallowed, so callers get no sign of failure.
            ks.a(s);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    static byte[] readAll(DataInputStream in)
            throws IOException
    {
        // available() only sizes the initial buffer; reading continues in 1 KB chunks until read
        // returns -1, so the whole remaining stream is returned.
        byte buffer[] = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.available());
        do
        {
            int count = in.read(buffer);
            if (count == -1)
            {
                break;
            }
            out.write(buffer, 0, count);
        } while (true);
        return out.toByteArray();
    }

    /**
     * Divides by 128 rounding away from zero: 1 gives 1, 200 gives 2, -1 gives -1, -200 gives -2.
     * The arithmetic shift floors, so positive values are negated, floored and negated back to
     * round up.
     */
    private static int divideBy128(int i)
    {
        if (i <= 0)
        {
            return i >> 7;
        } else
        {
            return -(-i >> 7);
        }
    }

    // Returns the whole resource, or null if it is missing or unreadable
    static byte[] readResource(String s)
    {
        DataInputStream in = null;
        InputStream stream = null;
        try
        {
            stream = Main.openResource(s);
            // A null stream returns null at once; the finally block still runs with nothing to
            // close.
            if (stream == null)
            {
                return null;
            }
            in = new DataInputStream(stream);
            return readAll(in);
        }
        catch (IOException ioexception)
        {
            // An IOException while reading also gives null, so partial data is never returned.
            return null;
        }
        finally
        {
            try
            {
                // Closes the DataInputStream and then the underlying stream; close failures are
                // printed, not thrown.
                if (in != null)
                {
                    in.close();
                }
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Replaces every en dash (U+2013) with an ASCII hyphen; strings without one return unchanged.
     */
    private static String replaceEnDash(String s)
    {
        if (s.indexOf('\u2013') >= 0)
        {
            return s.replace('\u2013', '-');
        }
        return s;
    }
}

/*
 * Loads a packed image archive from a stream and rebuilds a standalone PNG for any named image on
 * demand. The constructor checks the signature and format byte, then reads the names, a
 * palette-grouping table, the palette chunks and each image's size and palette index. It finishes
 * with each image's compressed pixel data, keyed by name in two tables. Palette chunks can be
 * recolored through a ColorFilter, which recomputes their CRCs. takeImage assembles the PNG
 * signature, IHDR, optional palette, IDAT and IEND in memory, then decodes the bytes with
 * ImageDecoder, falling back to fa.a.
 */
import com.herocraft.sdk.android.fa;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

class ImagePack {

    // key -> [palette index or -1, width, height]
    private Hashtable indexTable = new Hashtable();

    // key -> compressed image data
    private Hashtable dataTable = new Hashtable();

    private byte[][] palettes;

    // variable-length int, 7 bits per byte, low bits first
    static int readVarInt(DataInputStream is) throws IOException {
        int r = is.readByte();
        return (r & 0x80) != 0 ? ((readVarInt(is) << 7) | (r & 0x7f)) : r;
    }

    private static int readIntBigEndian(byte[] bs, int offset) {
        return ((bs[offset + 0] & 0xff) << 24)
                | ((bs[offset + 1] & 0xff) << 16)
                | ((bs[offset + 2] & 0xff) << 8)
                | ((bs[offset + 3] & 0xff) << 0);
    }

    private static void writeIntBigEndian(byte[] bs, int offset, int val) {
        bs[offset + 0] = (byte) (val >>> 24);
        bs[offset + 1] = (byte) (val >>> 16);
        bs[offset + 2] = (byte) (val >>> 8);
        bs[offset + 3] = (byte) val;
    }

    public static int[] crcTable;

    /**
     * Standard reflected CRC-32 as used by PNG chunks. The table is built on the first call, and
     * the register starts at all ones and is inverted at the end.
     */
    public static final int crc32(byte[] data, int pos, int len) {
        if (crcTable == null) initCrcTable();
        int res = -1;
        for (int end = pos + len; pos < end; ++pos) {
            res = crcTable[(res ^ data[pos]) & 0xff] ^ (res >>> 8);
        }
        return ~res;
    }

    private static final void initCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * bs is a palette chunk laid out as length, type, data, CRC, so its data starts at 8 and its
     * CRC sits at len + 8. An alpha chunk is recognised at paletteEnd by its four type bytes.
     * Example: 16 colors give len 48, paletteEnd 60 and alpha data from 68.
     */
    private static byte[] decodePalette(byte[] bs, ColorFilter cf) {
        int len = readIntBigEndian(bs, 0);
        int colorCount = len / 3;
        int paletteEnd = len + 12;
        int alphaLen = bs.length > paletteEnd + 12
                && bs[paletteEnd + 4] == 116
                && bs[paletteEnd + 5] == 82
                && bs[paletteEnd + 6] == 78
                && bs[paletteEnd + 7] == 83
                ? readIntBigEndian(bs, paletteEnd) : 0;
        if (cf == null) {
            return bs;
        }
        System.out.println("Pallet " + cf);
        // Recolors the palette data in place, starting at offset 8. A non-null result holds one
        // alpha byte per color.
        byte[] newAlpha = cf.filter(bs, 8, colorCount, paletteEnd + 8, alphaLen);
        byte[] np;
        if (newAlpha != null) {
            // Sized for the palette chunk plus a fresh alpha chunk holding newAlpha.length bytes.
            // The length, type and data of that chunk are written over whatever followed the
            // palette.
            np = new byte[newAlpha.length + len + 12 + 12];
            System.arraycopy(bs, 0, np, 0, bs.length);
            alphaLen = newAlpha.length;
            writeIntBigEndian(np, paletteEnd, alphaLen);
            np[paletteEnd + 4] = 116;
            np[paletteEnd + 5] = 82;
            np[paletteEnd + 6] = 78;
            np[paletteEnd + 7] = 83;
            System.arraycopy(newAlpha, 0, np, paletteEnd + 8, alphaLen);
        } else {
            np = bs;
        }
        // Both CRCs cover the chunk type and data but not the length, hence the start offsets of 4
        // and paletteEnd + 4. They must be rewritten after recoloring, or the PNG checksums would
        // no longer match.
        writeIntBigEndian(np, len + 8, crc32(np, 4, len + 4));
        // modify alpha checksum
        if (alphaLen > 0) {
            writeIntBigEndian(np, alphaLen + paletteEnd + 8,
                    crc32(np, paletteEnd + 4, alphaLen + 4));
        }
        return np;
    }

    ImagePack(InputStream is, ColorFilter pc) {
        DataInputStream dis = new DataInputStream(is);
        try {
            // signature check
            if (dis.readInt() != 0x4847494d) {
                System.out.println("ImagePack: incorrect file, signature error");
            } else {
                // version check
                byte[] version = new byte[]{0, 0, 0, 0};
                dis.read(version);
                // Only the fourth version byte decides acceptance; the first three are only
                // printed.
                if (version[3] != 0x6) {
                    System.out.println("ImagePack: incorrect file format, packer version "
                            + version[0] + "." + version[1] + "." + version[2]);
                } else {
                    // read image names
                    int stringCount = dis.readShort();
                    String[] strings = new String[stringCount];
                    for (int n = 0; n < strings.length; ++n) {
                        strings[n] = dis.readUTF();
                    }
                    // read palettes
                    int palCount = dis.readShort();
                    // Each of the first palCount entries counts how many consecutive names use
                    // that palette. Names after those groups get palette index −1, which means
                    // truecolor with alpha. Example: counts {3, 2, …} with two palettes give names
                    // 0–2 palette 0, names 3–4 palette 1, and the rest −1.
                    int[] palPacking = new int[palCount + 1];
                    for (int n = 0; n < palPacking.length; ++n) {
                        palPacking[n] = readVarInt(dis);
                    }
                    palettes = new byte[palCount][];
                    for (int n = 0; n < palettes.length; ++n) {
                        int len = dis.readShort();
                        byte[] pal = new byte[len];
                        dis.readFully(pal);
                        palettes[n] = decodePalette(pal, pc);
                    }
                    // read index table
                    int pal = 0;
                    int palPos = 0;
                    for (int n = 0; n < strings.length; ++n) {
                        int[] e = {
                            (pal < palPacking.length - 1) ? pal : -1,
                            readVarInt(dis),
                            readVarInt(dis)
                        };
                        indexTable.put(strings[n], e);
                        // next palete if necessary
                        if (++palPos >= palPacking[pal]) {
                            pal += 1;
                            palPos = 0;
                        }
                    }
                    // read binary png data
                    for (int n = 0; n < strings.length; ++n) {
                        int chunkLen = readVarInt(dis);
                        byte[] img = new byte[chunkLen];
                        dis.readFully(img);
                        dataTable.put(strings[n], img);
                    }
                    dis.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    fa getImage(String key) {
        return takeImage(key, false);
    }

    /**
     * Returns null for an unknown key. With free set, the entries are dropped after decoding, so a
     * later call for the same key returns null.
     */
    fa takeImage(String key, boolean free) {
        GameController.tickLoading();
        fa img = null;
        if (!dataTable.containsKey(key)) {
            return null;
        }
        // decode image and palette
        int[] idx = (int[]) indexTable.get(key);
        try {
            // IHDR chunk type and data
            ByteArrayOutputStream sbos = new ByteArrayOutputStream();
            DataOutputStream sdos = new DataOutputStream(sbos);
            // Chunk type followed by 13 data bytes; the CRC below is computed over these same 17
            // bytes.
            sdos.writeInt(0x49484452);
            sdos.writeInt(idx[1]);
            sdos.writeInt(idx[2]);
            // Bit depth 8 with color type 3 (indexed) when the image has a palette, otherwise
            // color type 6 (RGBA). Then come zero compression, filter and interlace bytes.
            if (idx[0] >= 0) {
                sdos.writeInt(0x08030000);
            } else {
                sdos.writeInt(0x08060000);
            }
            sdos.writeByte(0x0);
            sdos.close();
            byte[] sb = sbos.toByteArray();
            sbos.close();
            // convert to png (IDAT chunk)
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(0x49444154); // TYPE field
            dos.write((byte[]) dataTable.get(key));      // DATA field
            dos.close();
            byte[] b = bos.toByteArray();
            bos.close();
            // convert to png
            ByteArrayOutputStream dbos = new ByteArrayOutputStream();
            DataOutputStream ddos = new DataOutputStream(dbos);
            // PNG signature
            ddos.writeInt(0x89504e47);
            ddos.writeInt(0x0d0a1a0a);
            // IHDR chunk
            ddos.writeInt(13); // LENGTH field
            ddos.write(sb);    // TYPE and DATA fields
            ddos.writeInt(crc32(sb, 0, sb.length)); // CRC field
            // pallet
            if (idx[0] >= 0) {
                // The stored palette bytes are already a complete chunk with length and CRC, so
                // they are written unchanged.
                ddos.write(palettes[idx[0]]); // PLTE chunk
            }
            // IDAT chunk
            ddos.writeInt(((byte[]) dataTable.get(key)).length); // LENGTH field
            ddos.write(b);                       // TYPE and DATA fields
            ddos.writeInt(crc32(b, 0, b.length)); // CRC field
            // IEND chunk
            ddos.writeInt(0);          // LENGTH field
            ddos.writeInt(0x49454e44); // TYPE field
            ddos.writeInt(0xae426082); // fixed CRC field
            ddos.close();
            byte[] data = dbos.toByteArray();
            dbos.close();
            fa im = ImageDecoder.decodeImage(data);
            if (im == null) {
                im = fa.a(data, 0, data.length);
            }
            img = im;
            if (free) {
                indexTable.remove(key);
                dataTable.remove(key);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return img;
    }
}

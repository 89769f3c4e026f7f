import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Constants, Runnable {
    private static int[] valueTable;
    private static int[] offsetTable;
    private static byte[] byteData;
    private static Sprite[] sprites;
    private static Sprite activeSprite;
    private static int[][] grid;
    private static String textLine;
    private static boolean paused;
    private static boolean redrawNeeded;
    private static boolean running;
    private static Actor actor;
    public static boolean soundEnabled;
    public static Sprite[] spriteList;
    private static String message;
    private static String[] messages;
    static short[][] shortTables;
    static boolean loaded;
    public static Sprite player;
    public static byte[] saveData;
    public static String title;
    public static short[] shortValues;
    static short shortValue;
    public static Graphics graphics = null;
    private static Display display;
    private static InputStream gameRes;
    private static int readCount;
    private static boolean fromBuffer;
    private static byte[] auxBuffer;
    private static byte[][] imgs;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long range;
    private static long code;
    private static int inputPos;
    private static short[] probs;
    private static int valueCount = 0;
    private static int stringCount;
    private static String charsetName = "UTF-8";
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static RecordStore recordStore;
    private static int colorValue;
    private static int[] colorBuffer;

    /**
     * Skips by reading through a 256-byte scratch buffer, so readCount advances along with the
     * stream.
     */
    private static void skip(int toSkip) {
        if (toSkip != 0) {
            if (auxBuffer == null) {
                auxBuffer = new byte[256];
            }

            while (toSkip > 256) {
                readFully(auxBuffer, 0, 256);
                toSkip -= 256;
            }

            if (toSkip > 0) {
                readFully(auxBuffer, 0, toSkip);
            }
        }
    }

    /**
     * readCount advances even at end of stream or after an exception. After an exception the
     * result is 0.
     */
    private static int readUnsignedByte() {
        int unsignedByte = 0;
        try {
            unsignedByte = gameRes.read();
        } catch (Exception _ex) {
        }
        ++readCount;
        return unsignedByte;
    }

    /**
     * Little-endian: low byte first.
     */
    private static int readUnsignedShort() {
        return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
    }

    // Reads into the array from its start; the offset argument is not applied.
    private static int readFully(byte[] data, int offset, int count) {
        int index = 0;
        int toRead = count;
        try {
            while (toRead > 0) {
                int read = gameRes.read(data, index, toRead);
                toRead -= read;
                index += read;
            }
        } catch (Exception _ex) {
        }
        readCount += count;
        return count;
    }

    /**
     * valueCount is reset so that, when reading straight from the stream, the bytes the value used
     * can be added to readCount and keep the position tracker in step.
     */
    private static Object readObject(int index) {
        Object obj;
        seekToPosition(index);
        valueCount = 0;
        if (fromBuffer) {
            byte[] buffer = readChunk(index);
            obj = readValue(new ByteArrayInputStream(buffer));
        } else {
            obj = readValue(gameRes);
            readCount += valueCount;
        }
        return obj;
    }

    /**
     * Runs only once. The current stream is set aside while the section file is read and restored
     * afterwards. Chunk count and chunk sizes are single bytes, so at most 255 chunks of up to 255
     * bytes each.
     */
    private static void loadSections(String filePath) {
        if (imgs == null) {
            InputStream inputStream = gameRes;
            gameRes = openResource(filePath);
            int chunks;
            imgs = new byte[chunks = readUnsignedByte()][];
            for (int i = 0; i < chunks; ++i) {
                int chunkSize = readUnsignedByte();
                imgs[i] = new byte[chunkSize];
                readFully(imgs[i], 0, chunkSize);
            }
            try {
                gameRes.close();
            } catch (Exception ignored) {
            }
            gameRes = inputStream;
        }
    }

    /**
     * Past the end of the input, 255 is fed to the decoder instead of failing.
     */
    private static int nextRangeByte() {
        if (inputPos == inputLength) {
            return 255;
        }
        return inputBuffer[inputPos++] & 255;
    }

    // Range decoder: decodes one bit with the adaptive probability at probIndex.
    private static int decodeBit(int probIndex) {
        // Range-decoder step with 11-bit probabilities (2048 means certain). A 0 bit moves the
        // probability 1/32 of the way toward 2048, and a 1 bit moves it 1/32 toward 0.
        long rangeMul = (range >> 11) * probs[probIndex];
        if (code < rangeMul) {
            range = rangeMul;
            probs[probIndex] = (short) (probs[probIndex] + ((2048 - probs[probIndex]) >> 5));
            // Renormalize once the range drops below 2^24, shifting in one input byte so the
            // precision stays above 24 bits.
            if (range < 16777216L) {
                code = code << 8 | nextRangeByte();
                range <<= 8;
            }
            return 0;
        }
        range -= rangeMul;
        code -= rangeMul;
        probs[probIndex] = (short) (probs[probIndex] - (probs[probIndex] >> 5));
        if (range < 16777216L) {
            code = code << 8 | nextRangeByte();
            range <<= 8;
        }
        return 1;
    }

    /**
     * Bit tree: the node index starts at 1 and doubles plus the bit each step, and the leading 1
     * is removed at the end. With 3 bits 1,0,1 the node goes 1, 3, 6, 13, and the result is 13 - 8
     * = 5.
     */
    private static int decodeBitTree(int startIndex, int symbolBits) {
        int symbol = 1;
        for (int i = symbolBits; i > 0; --i) {
            symbol = (symbol << 1) + decodeBit(startIndex + symbol);
        }
        return symbol - (1 << symbolBits);
    }

    /**
     * Two-stage length decode. A choice bit of 0 gives 0..7 from the 8-slot low tree for posState,
     * and 1 then 0 gives 8..15 from the mid tree at +130. Two 1 bits give 16..271 from the 8-bit
     * high tree at +258.
     */
    private static int decodeLength(int probIndex, int posState) {
        if (decodeBit(probIndex) == 0) {
            return decodeBitTree(probIndex + 2 + (posState << 3), 3);
        }
        if (decodeBit(probIndex + 1) == 0) {
            return 8 + decodeBitTree(probIndex + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(probIndex + 258, 8);
    }

    /**
     * Same tree walk as decodeBitTree, but the bits are assembled least significant first. Bits
     * 1,0,1 give 1 + 4 = 5.
     */
    private static int decodeReverseBits(int startIndex, int symbolBits) {
        int m = 1;
        int symbol = 0;
        for (int i = 0; i < symbolBits; ++i) {
            int bit = decodeBit(startIndex + m);
            m = (m << 1) + bit;
            symbol |= bit << i;
        }
        return symbol;
    }

    static final void setPaintColor(int color) {
        graphics.setColor(color);
    }

    static final void setRgbColor(int r, int g, int b) {
        graphics.setColor(r << 16 | g << 8 | b);
    }

    private static void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        Image image = Image.createRGBImage(rgb, width, height, processAlpha);
        return image;
    }

    static final void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Little-endian signed 16-bit value read from two bytes.
     */
    static short readShort(byte[] buffer, int index) {
        return (short) ((buffer[index++] & 255) | ((buffer[index] & 255) << 8));
    }

    /**
     * The tag byte holds the storage type in its high nibble. Bit 3 selects a 16-bit count over an
     * 8-bit one, and the low 3 bits give the element type. Any read error leaves the result null.
     */
    private static Object readValue(InputStream in) {
        Object result = null;
        try {
            int tag = readCountedByte(in);
            int storageType = tag >> 4;
            int typeCode = tag & 7;
            int count = (tag & 8) != 0 ? readShortLe(in) : readCountedByte(in);
            switch (typeCode) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; ++i) {
                        bytes[i] = (byte) readCountedByte(in);
                    }
                    result = bytes;
                }
                break;
                case 1: {
                    short[] shorts = new short[count];
                    if (storageType == 0) {
                        for (int i = 0; i < count; ++i) {
                            // Storage type 0 keeps one signed byte per element, sign-extended into
                            // the wider array.
                            shorts[i] = (byte) readCountedByte(in);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (short) readShortLe(in);
                        }
                    }
                    result = shorts;
                }
                break;
                case 2: {
                    int[] ints = new int[count];
                    if (storageType == 0) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (byte) readCountedByte(in);
                        }
                    } else if (storageType == 1) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (short) readShortLe(in);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = readIntLe(in);
                        }
                    }
                    result = ints;
                }
                break;
                // Type codes 3..7 are nested arrays whose element type is typeCode & 3. Storage
                // type 2 gives a 2-D array, and any other value gives a 3-D one. Each element is
                // itself a tagged value, read recursively.
                default: {
                    switch (typeCode & 3) {
                        case 0: {
                            Object[] objects = storageType == 2 ? (Object[])(new byte[count][]) :  (new byte[count][][]);
                            for (int i = 0; i < count; ++i) {
                                objects[i] = readValue(in);
                            }
                            result = objects;
                            break;
                        }
                        case 1: {
                            Object[] objects = storageType == 2 ? (Object[])(new short[count][]) :  (new short[count][][]);
                            for (int i = 0; i < count; ++i) {
                                objects[i] = readValue(in);
                            }
                            result = objects;
                            break;
                        }
                        default: {
                            Object[] objects = storageType == 2 ? (Object[])(new int[count][]) :  (new int[count][][]);
                            for (int i = 0; i < count; ++i) {
                                objects[i] = readValue(in);
                            }
                            result = objects;
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Only bytes actually read are counted, so end of stream (-1) leaves valueCount unchanged.
     */
    private static int readCountedByte(InputStream in) throws IOException {
        int value;
        if ((value = in.read()) >= 0) {
            ++valueCount;
        }
        return value;
    }

    private static int readShortLe(InputStream in) throws IOException {
        int b0 = readCountedByte(in);
        int b1 = readCountedByte(in);
        return (b0 & 255) | ((b1 & 255) << 8);
    }

    private static int readIntLe(InputStream in) throws IOException {
        int b0 = readCountedByte(in);
        int b1 = readCountedByte(in);
        int b2 = readCountedByte(in);
        int b3 = readCountedByte(in);
        return (b0 & 255) | ((b1 & 255) << 8) | ((b2 & 255) << 16) | ((b3 & 255) << 24);
    }

    // Reads into the array from its start; the offset argument is not applied.
    private static int readFullyFrom(InputStream in, byte[] data, int offset, int count) {
        int index = 0;
        int toRead = count;
        try {
            while (toRead > 0) {
                int read = in.read(data, index, toRead);
                toRead -= read;
                index += read;
            }
        } catch (Exception ignored) {
        }
        valueCount += count;
        return count;
    }

    /**
     * Layout: count, then count end offsets, then the packed bytes. Slot 0 stays 0, so string i
     * spans offsets[i]..offsets[i+1]. Returns the bytes consumed. For example, 3 strings in 10
     * bytes give 10 + 4*4 = 26.
     */
    private static int readStringTable(InputStream in) {
        try {
            stringCount = readIntLe(in);
            stringOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; ++i) {
                stringOffsets[i] = readIntLe(in);
            }
            stringBytes = new byte[stringOffsets[stringCount]];
            readFullyFrom(in, stringBytes, 0, stringBytes.length);
        } catch (Exception ignored) {
        }
        return stringBytes.length + ((stringCount + 1) << 2);
    }

    // The first table is always read from entry 1; firstTable is not used.
    private static void mergeStringTables(String filePath, int firstTable, int secondTable) {
        int count0;
        int[] offsets0;
        byte[] bytes0;
        clearStringTable();
        deCompress(filePath);
        seekToPosition(1);
        if (fromBuffer) {
            readStringTable(new ByteArrayInputStream(readChunk(1)));
        } else {
            readCount += readStringTable(gameRes);
        }
        count0 = stringCount;
        offsets0 = stringOffsets;
        bytes0 = stringBytes;
        // readStringTable fills the shared statics, so the first table is kept in locals and
        // cleared before the second is read.
        clearStringTable();
        seekToPosition(secondTable);
        if (fromBuffer) {
            readStringTable(new ByteArrayInputStream(readChunk(secondTable)));
        } else {
            readCount += readStringTable(gameRes);
        }
        int count1 = stringCount;
        int[] offsets1 = stringOffsets;
        byte[] bytes1 = stringBytes;
        // Second-table offsets are shifted past the first table's bytes. With the first table
        // ending at 10, offsets [0,4,9] become [0,14,19], and their slot 0 is dropped when
        // copying.
        for (int i = 1; i < count1 + 1; ++i) {
            offsets1[i] = offsets1[i] + offsets0[count0];
        }
        clearStringTable();
        closeStream();
        stringCount = count0 + count1;
        stringOffsets = new int[stringCount + 1];
        System.arraycopy(offsets0, 0, stringOffsets, 0, offsets0.length);
        System.arraycopy(offsets1, 1, stringOffsets, offsets0.length, offsets1.length - 1);
        stringBytes = new byte[stringOffsets[stringCount]];
        System.arraycopy(bytes0, 0, stringBytes, 0, bytes0.length);
        System.arraycopy(bytes1, 0, stringBytes, bytes0.length, bytes1.length);
        finishStringTable();
    }

    /**
     * Handles 1- to 3-byte sequences. The output never has more chars than input bytes. Any
     * malformed sequence turns the whole string into "".
     */
    private static String decodeUtf8(byte[] bytes, int start, int length) {
        char[] chars = new char[length];
        int out = 0;
        int pos = start;
        int limit = start + length;
        while (pos < limit) {
            if ((bytes[pos] & 128) == 0) {
                chars[out++] = (char) bytes[pos++];
            } else if ((bytes[pos] & 224) == 224 && pos + 2 < limit && (bytes[pos + 1] & 192) == 128 && (bytes[pos + 2] & 192) == 128) {
                chars[out++] = (char) (((bytes[pos] & 15) << 12) | ((bytes[pos + 1] & 63) << 6) | (bytes[pos + 2] & 63));
                pos += 3;
            } else if ((bytes[pos] & 192) == 192 && pos + 1 < limit && (bytes[pos + 1] & 192) == 128) {
                chars[out++] = (char) (((bytes[pos] & 31) << 6) | (bytes[pos + 1] & 63));
                pos += 2;
            } else {
                return "";
            }
        }
        return new String(chars, 0, out);
    }

    private static String getString(int index) {
        if (stringCache != null) {
            return stringCache[index];
        }
        try {
            int byteCount = stringOffsets[index + 1] - stringOffsets[index];
            // An empty entry is returned as null, not "".
            if (byteCount == 0) {
                return null;
            }
            if (!charsetName.equals("UTF-8")) {
                return new String(stringBytes, stringOffsets[index], byteCount, charsetName);
            }
            return decodeUtf8(stringBytes, stringOffsets[index], byteCount);
        } catch (Exception var) {
            return null;
        }
    }

    /**
     * stringCache is assigned only after the loop, because getString reads from the cache whenever
     * it is non-null. The raw bytes and offsets are then released.
     */
    private static void finishStringTable() {
        String[] strings = new String[stringCount];
        for (int i = 0; i < stringCount; ++i) {
            strings[i] = getString(i);
        }
        stringCache = strings;
        stringOffsets = null;
        stringBytes = null;
        System.gc();
    }

    /**
     * Entries are nulled one by one so the strings can be collected even while the array is still
     * referenced.
     */
    private static void clearStringTable() {
        if (stringCache != null) {
            for (int i = 0; i < stringCount; ++i) {
                stringCache[i] = null;
            }
            stringCache = null;
        }
        stringOffsets = null;
        stringBytes = null;
        stringCount = 0;
    }

    private static void releaseRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException _ex) {
        }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Always uses record 1 of the store, which is created if absent. Returns null when the store
     * is empty or cannot be read, and the store is closed in either case.
     */
    private static byte[] loadRecord(String recordName) {
        byte[] result = null;
        try {
            openRecordStore(recordName);
            if (recordStore.getNumRecords() > 0) {
                result = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
            result = null;
        }
        releaseRecordStore();
        return result;
    }

    /**
     * Overwrites record 1 if it exists, otherwise adds it. Store errors are ignored and the store
     * is always closed.
     */
    private static void saveRecord(String recordName, byte[] data) {
        int length = data.length;
        int offset = 0;
        byte[] d = data;
        String name = recordName;
        try {
            openRecordStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, d, 0, length);
            } else {
                recordStore.addRecord(d, 0, length);
            }
        } catch (RecordStoreException e) {
        }
        releaseRecordStore();
    }

    /**
     * Fills a 256-entry buffer (one 16x16 tile) with a single ARGB color. The fill is skipped when
     * the color has not changed.
     */
    public static void fillColorBuffer(int color) {
        if (color != colorValue || colorBuffer == null) {
            colorValue = color;
            if (colorBuffer == null) {
                colorBuffer = new int[256];
            }
            int i = 256;
            while (i > 0) {
                colorBuffer[--i] = color;
            }
        }
    }

    /**
     * Requires fillColorBuffer to have been called first. The rectangle is intersected with the
     * current clip, and nothing is drawn if the intersection is empty.
     */
    public static void drawTiled(Graphics g, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int startX = x > clipX ? x : clipX;
        int startY = y > clipY ? y : clipY;
        int endX = x + width < clipX + clipWidth ? x + width : clipX + clipWidth;
        int endY = y + height < clipY + clipHeight ? y + height : clipY + clipHeight;
        int tileW = endX - startX;
        int tileH = endY - startY;
        if (tileW <= 0 || tileH <= 0) {
            return;
        }
        setClipRect(startX, startY, tileW, tileH);
        // Fewer than 256 pixels fit in the buffer, so one drawRGB with scan length tileW covers
        // the area. This works because every entry has the same color.
        if (tileW * tileH < 256) {
            drawRgb(g, colorBuffer, 0, tileW, startX, startY, tileW, tileH, true);
        } else {
            // Larger areas are covered with 16x16 tiles. The clip set above trims the tiles at the
            // right and bottom edges.
            int drawEndX = startX + tileW;
            int drawEndY = startY + tileH;
            int tileX = startX;
            while (tileX < drawEndX) {
                int tileY = startY;
                while (tileY < drawEndY) {
                    drawRgb(g, colorBuffer, 0, 16, tileX, tileY, 16, 16, true);
                    tileY += 16;
                }
                tileX += 16;
            }
        }
        // The caller's clip is restored.
        setClipRect(clipX, clipY, clipWidth, clipHeight);
    }

}

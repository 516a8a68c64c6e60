/*
 * Reads packed resources and rewrites PNG byte streams in place, and adds small numeric helpers.
 * loadSection reads 148 flagged records from one resource, hands the selected ones to
 * Display.storeSection and reports progress to Loader. loadPaletteTable fills paletteData and
 * paletteOffsets, which decodeChunks needs whenever its recolor bit is set. decodeChunks copies an
 * image chunk by chunk into the shared outputBuffer, recolors colour triples or mirrors packed
 * pixels, and then recomputes checksums with crc32 and adler32. The rest are big- and
 * little-endian byte packers, a bounded random helper and bit-counting utilities.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

public final class PngDecoder
{

    /**
     * One generator shared by every randomInt call.
     */
    static final Random random = new Random();
    /**
     * Filled by loadPaletteTable: a table-count byte, then tables each made of an entry-count byte
     * and 6-byte entries.
     */
    static byte paletteData[];
    /**
     * Start offset in paletteData of each table, indexed by the table number taken from bits 8 and
     * up of the decodeChunks flags.
     */
    static short paletteOffsets[];
    /**
     * Built on the first crc32 call and kept afterwards.
     */
    private static int crcTable[];
    /**
     * Allocated once and reused by every decodeChunks call, so each call overwrites the array the
     * previous call returned.
     */
    static byte outputBuffer[];

    public static int readFully(InputStream pInputStream, byte pTarget[], int pOffset, int pLength)
    {
        // The loop is needed because one read may return fewer bytes than asked. The result is the
        // count read, which can be below pLength at end of stream, or -1 when nothing was read, an
        // argument check failed or an exception came before any byte; exceptions are swallowed.
        int readLength = 0;
        int ret = 0;

        try
        {
            if(pInputStream != null && pTarget != null && pOffset + pLength <= pTarget.length)
            {
                for(; readLength < pLength; readLength += ret)
                {
                    ret = pInputStream.read(pTarget, pOffset + readLength, pLength - readLength);
                    if(ret <= 0)
                        break;
                }

            }
        }
        catch(Exception _ex) { }
        if(readLength > 0)
            return readLength;
        else
            return -1;
    }

    // get next random number below bound
    private static int nextIndex(int bound, Random random)
    {
        int randomInt = random.nextInt();
        // Clearing the sign bit makes the value non-negative, so the remainder falls in 0 to bound
        // - 1; a bound of zero throws ArithmeticException.
        randomInt &= Integer.MAX_VALUE;
        return randomInt % bound;
    }

    // get random number below bound
    static int randomInt(int bound)
    {
        return nextIndex(bound, random);
    }

    /**
     * loads sections based on flags
     * @param macroFlags load macro flags
     * @param init load all sections when true
     */
    public static void loadSection(int macroFlags, boolean init)
    {
        // The resource is found through the class of Display.resourcePath, and the same value
        // serves as the resource name.
        InputStream in = Display.resourcePath.getClass().getResourceAsStream(Display.resourcePath);
        DataInputStream dataIn = new DataInputStream(in);

        try
        {
            // One scratch buffer serves all sections, so each chunkSize must fit its 40232 bytes,
            // or readFully's bounds check makes it read nothing.
            byte data[] = new byte[40232];
            int length = 0;

            for(int sectionIndex = 0; sectionIndex < 148; sectionIndex++)
            {
                // Each record starts with a flags word; the section is wanted when init is set or
                // these flags share a bit with macroFlags.
                int flags = dataIn.readInt();
                boolean readData = init || (flags & macroFlags) != 0;
                int chunkSize;

                // A zero size means the record has no data and no second flags word.
                if ((chunkSize = dataIn.readUnsignedShort()) != 0)
                {
                    flags = dataIn.readInt();
                    // The second flags word can select the data by itself, but storing below still
                    // depends only on readData.
                    if (readData || (flags & macroFlags) != 0)
                    {
                        // length keeps the last read size when a section is skipped or empty
                        length = chunkSize;
                        readFully(dataIn, data, 0, chunkSize);
                    }
                    else
                    {
                        // Skipping keeps the stream aligned on the next record.
                        dataIn.skipBytes(chunkSize);
                    }
                }
                
                // Sections whose label is already set are not stored again.
                if (readData && Display.labels[sectionIndex] == null)
                {
                    Display.storeSection(sectionIndex, data, 0, length);
                    // Progress is a percentage of the 148 records; record 74 gives 7400 / 148 =
                    // 50.
                    Loader.setProgress((sectionIndex * 100) / 148);
                }
            }

            dataIn.close();
        }
        catch(Exception _ex)
        {
            // After any failure the remaining records are not read and the stream is closed.
            try { dataIn.close(); } catch(Exception _closeEx) { }
        }

        // -1 is reported once loading ends, whether it finished or failed.
        Loader.setProgress(-1);
    }

    /**
     * matches label to section
     * @param index top
     * @param label label
     * @param mask label mask
     * @return section index
     */
    public static int findMatch(int index, int label, int mask)
    {
        // Walks back from index to the nearest zero char in the lookup string, which starts the
        // group holding index.
        while (""
                    .charAt(index) != 0)
            index--;
        // while not hit end
        do
        {
            // if label is present
            if (Display.labels[index] != null)
            {
                // if label matches
                int xor = label ^ ""
                        .charAt(index);
                // Bits set in mask are ignored; label 0x12 against char 0x13 with mask 1 gives xor
                // 1, cleared to 0, so it matches.
                xor &= ~mask;
                if (xor == 0)
                    return index;
            }
        }
        // The scan stops at the string end or the next zero char, so only this group is searched;
        // the first present, matching index is returned, else -1.
        while (++index < ""
                .length() && ""
                .charAt(index) != 0);
        return -1;
    }

    // loads palette substitution table
    public static void loadPaletteTable()
    {
        InputStream in = Display.resourcePath.getClass().getResourceAsStream("");
        paletteData = new byte[1382];
        // Exactly 1382 bytes are asked for, and the count readFully returns is not checked.
        readFully(in, paletteData, 0, 1382);
        int tableCount = 0;
        short tableOffset = 1;
        // The first byte, read unsigned, is the number of tables.
        paletteOffsets = new short[tableCount = paletteData[tableCount] & 0xff];
        for (int i = 0; i < tableCount; i++)
        {
            int entryCount = paletteData[tableOffset] & 0xff;
            paletteOffsets[i] = tableOffset;
            // A table takes one count byte plus 6 bytes per entry; a table at offset 1 with 3
            // entries puts the next one at 1 + 1 + 18 = 20.
            tableOffset += 1 + entryCount * 6;
        }
    }

    // PNG decoding stuff
    public static final byte[] decodeChunks(byte pData[], int pOffset, int pLength, int pFlags)
    {
        if (pFlags == 0)
        {
            // With no transform bits the input array itself comes back, not outputBuffer.
            return pData;
        }

        int pIndex = pOffset;
        int decodeIndex = 0;
        if (outputBuffer == null)
        {
            outputBuffer = new byte[40232];
            // The 8 leading bytes are copied only when the buffer is created; later calls rely on
            // them staying in place.
            System.arraycopy(pData, pIndex, outputBuffer, 0, 8);
        }

        boolean mirrorX = (pFlags & 1) != 0;
        boolean mirrorY = (pFlags & 2) != 0;
        boolean recolor = (pFlags & 4) != 0;
        // Flags 0x205, for example, mean mirrorX plus recolor with palette table 2.
        int paletteTable = pFlags >> 8;
        pIndex += 8;
        decodeIndex += 8;

        int imageWidth = 0;
        int imageHeight = 0;
        int bitDepth = 0;
        int bitMask = 0;
        int scanlineBytes = 0;
        int pixelsPerByte = 0;
        // Each pass handles one chunk laid out as a 4-byte length, a 4-byte type, the data and a
        // 4-byte CRC, hence the step of chunkLength + 12.
        while (pIndex < pOffset + pLength - 8)
        {
            // Once every requested transform is done, the rest of the input is copied in one
            // block.
            if (recolor == false && mirrorX == false && mirrorY == false)
            {
                System.arraycopy(pData, pIndex, outputBuffer, decodeIndex, pOffset + pLength - pIndex);
                break;
            }

            int chunkLength = readBigEndianInt(pData, pIndex, 4);
            int chunkType = readBigEndianInt(pData, pIndex + 4, 4);
            // The whole chunk is copied first and all edits happen in outputBuffer, so pData is
            // left unchanged.
            System.arraycopy(pData, pIndex, outputBuffer, decodeIndex, chunkLength + 12);
            // This chunk type's data is read as 3-byte colours, each looked up in the chosen
            // palette table.
            if (recolor && chunkType == 1347179589)
            {
                int paletteBase = paletteOffsets[paletteTable];
                int paletteCount = paletteData[paletteBase++] & 0xff;
                for (int entry = 0; entry < chunkLength / 3; entry++)
                {
                    byte r = outputBuffer[decodeIndex + 8 + entry * 3];
                    byte g = outputBuffer[decodeIndex + 8 + entry * 3 + 1];
                    byte b = outputBuffer[decodeIndex + 8 + entry * 3 + 2];
                    int paletteIndex = -1;
                    // The first entry whose first 3 bytes equal the colour wins, and its last 3
                    // bytes replace the colour; unmatched colours stay as they are.
                    for (int candidate = 0; candidate < paletteCount; candidate++)
                    {
                        if (r != paletteData[paletteBase + candidate * 6] || g != paletteData[paletteBase + candidate * 6 + 1] || b != paletteData[paletteBase + candidate * 6 + 2])
                            continue;
                        paletteIndex = candidate;
                        break;
                    }

                    int paletteEntryOffset = paletteBase + 6 * paletteIndex;
                    if (paletteIndex != -1)
                        System.arraycopy(paletteData, paletteEntryOffset + 3, outputBuffer, decodeIndex + 8 + entry * 3, 3);
                }

                // The CRC covers type and data, so it starts 4 bytes into the chunk, spans
                // chunkLength + 4 bytes and is written right after the data.
                int checksum = crc32(outputBuffer, decodeIndex + 4, chunkLength + 4);
                writeInt(outputBuffer, checksum, decodeIndex + chunkLength + 8, 4);
                // Only the first such chunk is recolored.
                recolor = false;
            }
            else if (mirrorX || mirrorY)
            {
                // This chunk supplies width and height as 4-byte values and the bit depth as a
                // byte; it must come before the pixel chunk, or the sizes are still 0 there.
                if (chunkType == 1229472850)
                {
                    imageWidth = readBigEndianInt(pData, pIndex + 8, 4);
                    imageHeight = readBigEndianInt(pData, pIndex + 12, 4);
                    bitDepth = pData[pIndex + 16];
                    // The depth must divide 8, as 1, 2, 4 or 8 do.
                    pixelsPerByte = 8 / bitDepth;
                    bitMask = (1 << bitDepth) - 1;
                    // Each row has one leading byte plus its pixel bits rounded up to bytes; width
                    // 5 at depth 2 is 10 bits, so 10 / 8 + 1 = 2, then 3 for the leftover bits.
                    scanlineBytes = imageWidth * bitDepth / 8 + 1;
                    if (imageWidth * bitDepth % 8 != 0)
                        scanlineBytes++;
                }
                else if (chunkType == 1229209940)
                {
                    // Pixel rows are taken to start 7 bytes into the chunk data (8 + 7 = 15), and
                    // they are edited in place, so they must be stored uncompressed there.
                    int pixelDataStart = 15 + decodeIndex;
                    int loopLimitWidth;
                    int loopLimitHeight;
                    // Only half the image is visited so each pair swaps once: the left columns,
                    // rounded up, when mirroring across, otherwise the top rows, rounded up.
                    if (mirrorX)
                    {
                        loopLimitWidth = imageWidth / 2 + imageWidth % 2;
                        loopLimitHeight = imageHeight;
                    }
                    else
                    {
                        loopLimitWidth = imageWidth;
                        loopLimitHeight = imageHeight / 2 + imageHeight % 2;
                    }
                    // With both mirrors each pixel swaps with its opposite across the centre; in
                    // an odd width the centre column pairs with itself, so only its top part is
                    // visited.
                    boolean oddCenterColumn = mirrorX && mirrorY && imageWidth % 2 != 0;
                    for (int x = 0; x < loopLimitWidth; x++)
                    {
                        if (oddCenterColumn && x == loopLimitWidth - 1)
                            loopLimitHeight /= 2;
                        for (int y = 0; y < loopLimitHeight; y++)
                        {
                            if (oddCenterColumn && x == loopLimitWidth - 1 && y > imageHeight / 2)
                                break;
                            // The + 1 skips the row's leading byte; at depth 2, x = 5 lies in byte
                            // 1 at position 1.
                            int byteOffset1 = y * scanlineBytes + 1 + x / pixelsPerByte;
                            int pixelInByte1 = x % pixelsPerByte;
                            int byteOffset2;
                            int pixelInByte2;
                            if (mirrorX & mirrorY)
                            {
                                byteOffset2 = (imageHeight - y - 1) * scanlineBytes + 1 + (imageWidth - x - 1) / pixelsPerByte;
                                pixelInByte2 = (imageWidth - x - 1) % pixelsPerByte;
                            }
                            else if (mirrorX)
                            {
                                byteOffset2 = y * scanlineBytes + 1 + (imageWidth - x - 1) / pixelsPerByte;
                                pixelInByte2 = (imageWidth - x - 1) % pixelsPerByte;
                            }
                            else
                            {
                                byteOffset2 = (imageHeight - y - 1) * scanlineBytes + 1 + x / pixelsPerByte;
                                pixelInByte2 = x % pixelsPerByte;
                            }
                            // Pixels pack from the high bits, so that pixel's shift is (4 - 1 - 1)
                            // * 2 = 4.
                            int shift1 = (pixelsPerByte - pixelInByte1 - 1) * bitDepth;
                            int shift2 = (pixelsPerByte - pixelInByte2 - 1) * bitDepth;
                            int bufferIndex1 = byteOffset1 + pixelDataStart;
                            int bufferIndex2 = byteOffset2 + pixelDataStart;
                            int pixel1 = outputBuffer[bufferIndex1] >> shift1 & bitMask;
                            int pixel2 = outputBuffer[bufferIndex2] >> shift2 & bitMask;
                            // Both old values are read before either slot is cleared and
                            // rewritten, so a pixel swapped with itself stays unchanged.
                            outputBuffer[bufferIndex1] &= ~(bitMask << shift1);
                            outputBuffer[bufferIndex2] &= ~(bitMask << shift2);
                            outputBuffer[bufferIndex1] |= pixel2 << shift1;
                            outputBuffer[bufferIndex2] |= pixel1 << shift2;
                        }

                    }

                    // The Adler-32 covers the chunk data minus its first 7 and last 4 bytes, and
                    // is written into those last 4; the CRC is recomputed afterwards so it
                    // includes the new Adler-32.
                    int adlerChecksum = adler32(outputBuffer, pixelDataStart, chunkLength - 11);
                    writeInt(outputBuffer, adlerChecksum, decodeIndex + chunkLength + 4, 4);
                    int crcChecksum = crc32(outputBuffer, decodeIndex + 4, chunkLength + 4);
                    writeInt(outputBuffer, crcChecksum, decodeIndex + chunkLength + 8, 4);
                    // Only one pixel chunk is mirrored; once recolor is also done, the copy at the
                    // loop top takes the rest.
                    mirrorX = false;
                    mirrorY = false;
                }
            }
            pIndex += chunkLength + 12;
            decodeIndex += chunkLength + 12;
        }

        return outputBuffer;
    }

    // read big-endian bytes into int
    public static final int readBigEndianInt(byte pData[], int pOffset, int pLength)
    {
        // Joins pLength bytes, first byte highest, for 1 to 4 bytes; bytes 0x01 0x02 with pLength
        // 2 give 258.
        int pInteger = 0;
        int topShift = (pLength - 1) * 8;
        for (int i = 0; i < pLength; i++)
        {
            pInteger |= (pData[pOffset + i] & 0xff) << topShift - 8 * i;
        }
        return pInteger;
    }

    public static void writeInt(byte pTarget[], int pInteger, int pOffset, int pLength)
    {
        // Writes the low pLength bytes highest first, the inverse of readBigEndianInt; 258 with
        // pLength 2 becomes 0x01 0x02.
        int topShift = (pLength - 1) * 8;
        for (int i = 0; i < pLength; i++)
        {
            pTarget[pOffset + i] = (byte) (pInteger >> topShift - 8 * i & 0xff);
        }
    }

    // read big-endian bytes into long
    public static final long readBigEndianLong(byte pData[], int pOffset, int pLength)
    {
        long l = 0L;
        int topShift = (pLength - 1) * 8;
        for (int i = 0; i < pLength; i++)
        {
            // Casting to long before shifting keeps shifts past 31 from wrapping, so up to 8 bytes
            // work.
            l |= (long) (pData[pOffset + i] & 0xff) << topShift - 8 * i;
        }
        return l;
    }

    public static void writeBigEndianLong(byte pData[], long pLong, int pOffset, int pLength)
    {
        int topShift = (pLength - 1) * 8;
        for (int i = 0; i < pLength; i++)
        {
            pData[pOffset + i] = (byte) (pLong >> topShift - 8 * i & 255L);
        }
    }

    public static char readShortLE(byte pData[], int pOffset)
    {
        // Low byte comes first: 0x34 0x12 gives 0x1234; the high byte is sign-extended, but the
        // char cast keeps only the low 16 bits, which still hold both bytes.
        return (char) ((pData[pOffset] & 0xff) + (pData[pOffset + 1] << 8));
    }

    public static void writeShortLE(byte pData[], char pChar, int pOffset)
    {
        // Writes the low byte first, the inverse of readShortLE.
        pData[pOffset] = (byte) (pChar & 0xff);
        pData[pOffset + 1] = (byte) (pChar >> 8 & 0xff);
    }

    private static int crc32(byte pData[], int pOffset, int pLength)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            // Entries use the reflected CRC-32 polynomial 0xedb88320, the one PNG and zip use;
            // each entry is its index run through 8 shift steps.
            for (int tableIndex = 0; tableIndex <= 255; tableIndex++)
            {
                int crcValue = tableIndex;
                for (int bit = 8; bit > 0; bit--)
                    if ((crcValue & 1) == 1)
                        crcValue = crcValue >>> 1 ^ 0xedb88320;
                    else
                        crcValue >>>= 1;

                crcTable[tableIndex] = crcValue;
            }

        }
        // Starting from all ones and inverting at the end follow standard CRC-32; a zero length
        // gives 0.
        int crc = -1;
        int position = pOffset;
        while (pLength-- != 0)
            crc = crc >>> 8 ^ crcTable[(crc ^ pData[position++]) & 0xff];
        return ~crc;
    }

    private static int adler32(byte pData[], int pOffset, int pLength)
    {
        // a adds each byte to a start of 1, and b adds each new a, both mod 65521; b goes in the
        // high 16 bits, so empty input gives 1.
        int a = 1;
        int b = 0;
        pLength += pOffset;
        while (pOffset < pLength)
        {
            a += pData[pOffset++] & 0xff;
            a %= 65521;
            b += a;
            b %= 65521;
        }
        return (b << 16) + a;
    }

    static int bitCount(int pBits)
    {
        int pCount = 0;
        // The sign bit is counted and cleared first, so the loop works on a non-negative value.
        if (pBits < 0)
        {
            pCount++;
            pBits &= Integer.MAX_VALUE;
        }
        while (pBits != 0)
        {
            // Each step clears the lowest set bit, so 0b1011 takes 3 steps.
            pBits &= pBits - 1;
            pCount++;
        }
        return pCount;
    }

    static int nextSetBit(long pBits, int pStart)
    {
        // Bits below pStart are dropped; 0b10100 from 3 shifts to 0b10 and returns 3 + 1 = 4. A
        // negative value shifts in ones, so a set bit is still found; with no bits left the result
        // is -1.
        pBits >>= pStart;
        int pIndex = 0;
        // while not end
        do
        {
            if (pBits == 0L)
                break;
            // if next bit set
            if ((pBits & 1L) == 1L)
            {
                return pStart + pIndex;
            }
            pBits >>= 1;
            pIndex++;
        }
        while (true);

        // return invalid
        return -1;
    }

    static int highestSetBit(long pBits)
    {
        // if no bits are set
        if (pBits == 0L)
        {
            return -1;
        }
        // spread the highest set bit into every lower bit
        pBits |= pBits >> 1;
        pBits |= pBits >> 2;
        pBits |= pBits >> 4;
        pBits |= pBits >> 8;
        pBits |= pBits >> 16;
        pBits |= pBits >> 32;
        // count bits
        return popCount(pBits >>> 1);
    }

    static int popCount(long l)
    {
        // Counts bits in parallel: first each 2-bit pair holds its own count, then each 4-bit
        // group, then each byte.
        l -= l >>> 1 & 0x5555555555555555L;
        l = (l & 0x3333333333333333L) + (l >>> 2 & 0x3333333333333333L);
        l = l + (l >>> 4) & 0xf0f0f0f0f0f0f0fL;
        // Multiplying by the value whose every byte is 1 sums all byte counts into the top byte,
        // which the shift by 56 extracts.
        l = (l * 72340172838076673L) >>> 56;
        return (int) l;
    }
}

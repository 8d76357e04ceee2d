/*
 * Parses a GIF byte array into a list of frame records and renders each frame on demand into an
 * ARGB bitmap. setData resets state, reads the header, logical screen and global color table, and
 * then walks the blocks. Each graphic control extension starts a GifFrame that the following image
 * descriptor fills in. Each frame's LZW data is decoded once only to find where it ends, and its
 * start offset is kept. After setData, nextFrame must be called before getNextFrame, because the
 * frame index starts at -1. getNextFrame picks the color table, then renderFrame re-decodes the
 * saved data and draws it over the previous picture according to the previous frame's disposal
 * method, all through buffers kept in fields.
 */
package com.ixreto.android.uem2.application.ui;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * GifDecoder Class that implements actual details of GIF decoding based
 * on gif specification.
 */
public class GifDecoder {
    private static final String TAG = "b";

    /**
     * 0 means no error; the shown code sets 1 for format errors and 2 for a null buffer, and any
     * nonzero value stops readContents.
     */
    protected int iStatus;
    /**
     * Index into iFrames of the frame getNextFrame renders; resetDecoder sets it to -1, so
     * getNextFrame returns null until nextFrame moves it.
     */
    protected int iCurrentFrame;
    protected int iFrameCount;
    protected int iWidth;
    protected int iHeight;
    protected int iGlobalColorTableSize;
    protected boolean bHasGlobalColorTable;
    protected int[] iGlobalColorTable;
    protected int[] iActiveColorTable;
    protected int iBgColorIndex;
    protected int iBgColor;
    protected int iPixelAspect;
    protected boolean bHasLocalColorTable;
    protected int iLocalColorTableSize;
    protected ByteBuffer iByteBuffer;
    /**
     * Holds one data sub-block; a sub-block length is a single byte, so 256 bytes always fit it.
     */
    protected byte[] iBlock = new byte[256];
    /**
     * Length of the last sub-block read by readBlock; skipBlocks and readLoopExtension stop when
     * it is 0, the block terminator. decodePixels uses a local variable of the same name for its
     * own countdown.
     */
    protected int iBlockSize = 0;
    /**
     * LZW dictionary: entry n keeps the code of its prefix string in iPrefix and its last byte in
     * iSuffix; 4096 entries cover the 12-bit code limit of the GIF format.
     */
    protected short[] iPrefix;
    protected byte[] iSuffix;
    /**
     * The bytes of one decoded code are pushed here in reverse and popped one per pixel.
     */
    protected byte[] iPixelStack;
    /**
     * Palette indices of the frame last decoded, iWidth*iHeight long.
     */
    protected byte[] iIndexedPixels;
    /**
     * iMainPixels is the ARGB picture renderFrame builds; iSavedPixels is a scratch copy used to
     * move the previous picture into iBackUpBitmap.
     */
    protected int[] iMainPixels;
    protected int[] iSavedPixels;
    protected ArrayList<GifFrame> iFrames;
    /**
     * Frame being assembled between a graphic control extension and its image descriptor;
     * readFrame sets it to null after adding it to iFrames.
     */
    protected GifFrame iCurrentHeader;
    /**
     * iFrameBitmap holds the latest composited frame; iBackUpBitmap holds the picture as it was
     * before that frame was drawn, which disposal method 3 restores.
     */
    protected Bitmap iFrameBitmap;
    protected Bitmap iBackUpBitmap;
    /**
     * Set from the loop sub-block of an application extension whose identifier reads NETSCAPE2.0;
     * otherwise it stays 1.
     */
    protected int iLoopCount = 1;

    /**
     * Per-frame data from the graphic control extension and the image descriptor; iBufferPosition
     * is the offset of the frame's LZW data so it can be decoded again at render time, and a null
     * iLocalColorTable means the global table applies.
     */
    private static class GifFrame {
        public int iFrameX;
        public int iFrameY;
        public int iFrameWidth;
        public int iFrameHeight;
        public boolean bInterlaced;
        public int[] iLocalColorTable;
        public boolean bHasTransparency;
        public int iDisposalMethod;
        public int iTransparentColorIndex;
        public int iDelayTime;
        public int iBufferPosition;
    }

    /**
     * Render and return the bitmap of the current frame.
     *
     * @return Bitmap
     */
    public Bitmap getNextFrame() {
        // Returns null until setData has decoded at least one frame and nextFrame has moved the
        // index off -1.
        if (iFrameCount <= 0 || iCurrentFrame < 0 || iFrameBitmap == null)
            return null;

        GifFrame frame = iFrames.get(iCurrentFrame);
        int iTransparentColor = 0;

        if (frame.iLocalColorTable == null) {
            iActiveColorTable = iGlobalColorTable;
        } else {
            iActiveColorTable = frame.iLocalColorTable;

            // When the background index is also this frame's transparent index, the background
            // fill used by disposal method 2 becomes fully transparent (0).
            if (iBgColorIndex == frame.iTransparentColorIndex) {
                iBgColor = 0;
            }
        }

        // Temporarily sets the transparent entry to 0, because renderFrame leaves destination
        // pixels unchanged wherever the looked-up color is 0. Example: transparent index 5 with
        // entry 0xFF00FF00 is saved, zeroed for the render and written back afterwards.
        if (frame.bHasTransparency) {
            iTransparentColor = iActiveColorTable[frame.iTransparentColorIndex];
            iActiveColorTable[frame.iTransparentColorIndex] = 0;
        }

        // With neither a local nor a global table, the status becomes 1 and no bitmap is returned.
        if (iActiveColorTable == null) {
            Log.w(TAG, "No Valid Color Table");
            iStatus = 1;
            return null;
        }

        renderFrame(iCurrentFrame);

        // Puts the saved color back so the shared table is unchanged for later frames.
        if (frame.bHasTransparency) {
            iActiveColorTable[frame.iTransparentColorIndex] = iTransparentColor;
        }

        return iFrameBitmap;
    }

    /**
     * Advance current frame.
     */
    public void nextFrame() {
        // From the initial -1 this selects frame 0, and after the last frame it wraps to 0.
        // iFrameCount must be positive: with no frames the modulo by zero throws
        // ArithmeticException.
        iCurrentFrame = (iCurrentFrame + 1) % iFrameCount;
    }

    /**
     * Decodes one frame's LZW stream into palette indices. With a frame, it first seeks to the
     * saved data offset and decodes iFrameWidth*iFrameHeight pixels. With null, it starts at the
     * current position and uses the full screen size, which readFrame uses only to move the buffer
     * past the data. Decoding stops at the end-of-information code, a zero-length sub-block, an
     * out-of-range code or a full dictionary, and pixels not produced are set to 0.
     */
    protected void decodePixels(GifFrame pFrame, byte[] pBuffer) {
        if (pFrame != null) {
            iByteBuffer.position(pFrame.iBufferPosition);
        }

        int iPixelCount = (pFrame == null) ? iWidth * iHeight : pFrame.iFrameWidth * pFrame.iFrameHeight;
        byte[] iDstPixels = pBuffer;

        // iIndexedPixels holds iWidth*iHeight bytes and readFrame rejects frames outside the
        // screen, so in the calls shown the passed buffer is large enough and is the one written.
        if (pBuffer == null || pBuffer.length < iPixelCount) {
            iDstPixels = new byte[iPixelCount];
        }

        // The tables are created once and reused for every frame. Only the first iClearCode
        // entries are reset per call, since any higher entry that is read has been written earlier
        // in the same stream.
        if (iPrefix == null) {
            iPrefix = new short[4096];
        }

        if (iSuffix == null) {
            iSuffix = new byte[4096];
        }

        if (iPixelStack == null) {
            // One more than the dictionary size, leaving room for the extra byte pushed for a code
            // not yet in the dictionary.
            iPixelStack = new byte[4097];
        }

        // The first byte of the image data is the LZW minimum code size. Example: 2 gives clear
        // code 4, end code 5, first free code 6, and codes starting 3 bits wide with mask 7.
        int iDataSize = readByte();
        int iClearCode = (1 << iDataSize);
        int iEndOfInfoCode = iClearCode + 1;
        int iAvailableCode = iClearCode + 2;
        int iOldCode = -1;
        int iCodeSize = iDataSize + 1;
        int iCodeMask = (1 << iCodeSize) - 1;

        // The root codes stand for single palette indices.
        for (int iCode = 0; iCode < iClearCode; iCode++) {
            iPrefix[iCode] = 0;
            iSuffix[iCode] = (byte) iCode;
        }

        // Decode GIF pixel stream.
        int iBits = 0;
        // iBits collects sub-block bytes least significant first, iNumBits counts the valid bits
        // in it, and xTop is the pixel stack height.
        int iBlockSize = 0;
        int iNumBits = 0;
        int iBlockPosition = 0;
        int iBytePosition = 0;
        int xTop = 0;
        int iFirsstCode = 0;
        int iPixelsNeeded = iPixelCount;

        // Each pass outputs one pixel; a new code is read only when the stack is empty, so every
        // byte of one code is emitted before the next code is decoded.
        for (int i = 0; i < iPixelsNeeded; ) {
            if (xTop == 0) {
                // When there are not enough bits for a whole code, the next byte is appended, and
                // a new sub-block is read when the current one is used up.
                if (iNumBits < iCodeSize) {
                    // Read a new data block.
                    if (iBlockSize == 0) {
                        iBlockSize = readBlock();

                        // A zero-length sub-block ends the data early; the rest of the pixels are
                        // then zeroed.
                        if (iBlockSize <= 0) {
                            break;
                        }

                        iBlockPosition = 0;
                    }

                    iBits = iBits + ((iBlock[iBlockPosition] & 0xff) << iNumBits);
                    iNumBits += 8;
                    iBlockPosition++;
                    iBlockSize--;

                    continue;
                }

                // Get the next iCode.
                int iCode = iBits & iCodeMask;

                // Drops the consumed bits; e.g. with code size 3 and iBits 0b1101011 the code is
                // 0b011 and 0b1101 remains.
                iBits >>= iCodeSize;
                iNumBits -= iCodeSize;

                // A code beyond the next free slot cannot be decoded, and the end-of-information
                // code ends the frame.
                if (iCode > iAvailableCode || iCode == iEndOfInfoCode) {
                    break;
                } else if (iCode == iClearCode) {
                    // A clear code restores the initial code width and empties the dictionary back
                    // to the root codes.
                    iCodeSize = iDataSize + 1;
                    iCodeMask = (1 << iCodeSize) - 1;
                    iAvailableCode = iClearCode + 2;
                    iOldCode = -1;

                    continue;
                } else if (iOldCode == -1) {
                    // The first code after a clear is output directly and becomes both the
                    // previous code and the first byte for the next entry.
                    iPixelStack[xTop] = iSuffix[iCode];
                    iOldCode = iCode;
                    iFirsstCode = iOldCode;
                    xTop++;

                    continue;
                }

                int iInCode = iCode;

                // A code equal to the next free slot is not yet defined. Its string is the
                // previous code's string plus that string's first byte, so the first byte is
                // pushed and the previous code is decoded.
                if (iCode == iAvailableCode) {
                    iPixelStack[xTop] = (byte) iFirsstCode;
                    xTop++;
                    iCode = iOldCode;
                }

                // Walks the prefix chain back to a root code, pushing each suffix; the stack then
                // holds the string in reverse, so popping yields it in order.
                while (iCode > iClearCode) {
                    iPixelStack[xTop] = iSuffix[iCode];
                    iCode = iPrefix[iCode];
                    xTop++;
                }

                // The root code's byte is the first byte of the decoded string.
                iFirsstCode = iSuffix[iCode] & 0xff;

                // Add new code to the dictionary.
                if (iAvailableCode >= 4096) {
                    break;
                }

                // Pushes the root byte, completing the string on the stack, and records the new
                // entry as the previous code's string followed by this first byte.
                iPixelStack[xTop] = (byte) iFirsstCode;
                iPrefix[iAvailableCode] = (short) iOldCode;
                iSuffix[iAvailableCode] = (byte) iFirsstCode;

                iAvailableCode++;

                // The code width grows by one when the next free code reaches a power of two.
                // Example: width 3, mask 7; when the free code becomes 8, the width becomes 4 and
                // the mask 7+8=15. Growth stops at width 12 because the free code never passes
                // 4096.
                if ((iAvailableCode & iCodeMask) == 0 && iAvailableCode < 4096) {
                    iCodeSize++;
                    iCodeMask += iAvailableCode;
                }

                iOldCode = iInCode;
                xTop++;
            }

            // Pops one pixel from the stack.
            xTop--;

            iDstPixels[iBytePosition++] = iPixelStack[xTop];

            i++;
        }

        // Clear missing pixels.
        for (; iBytePosition < iPixelCount; iBytePosition++) {
            iDstPixels[iBytePosition] = 0;
        }
    }

    protected boolean hasError() {
        return (iStatus != 0);
    }

    /**
     * Clears the parse state before new data; the frame index goes to -1, so nothing renders until
     * nextFrame is called.
     */
    protected void resetDecoder() {
        iStatus = 0;
        iFrameCount = 0;
        iCurrentFrame = -1;
        iFrames = new ArrayList<>();
        iGlobalColorTable = null;
    }

    /**
     * Returns the next byte as 0..255; at the end of the buffer ByteBuffer.get throws
     * BufferUnderflowException.
     */
    protected int readByte() {
        return (iByteBuffer.get() & 0xff);
    }

    /**
     * Decodes the whole byte array and returns the status: 0 on success, 1 for format errors, 2
     * for null input.
     */
    public int setData(byte[] pBuffer) {
        resetDecoder();

        if (pBuffer != null) {
            iByteBuffer = ByteBuffer.wrap(pBuffer);
            iByteBuffer.rewind();
            // GIF stores multi-byte fields little-endian, and readShort relies on this order.
            iByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            readHeader();

            if (!hasError()) {
                readContents();

                if (iFrameCount < 0) {
                    iStatus = 1;
                }
            }
        } else {
            iStatus = 2;
        }

        return iStatus;
    }

    /**
     * Reads an image descriptor and its optional local color table, steps over the LZW data, then
     * appends the frame. Without a preceding graphic control extension a fresh GifFrame is made,
     * with disposal 0 and no transparency.
     */
    protected void readFrame() {
        if (iCurrentHeader == null) {
            iCurrentHeader = new GifFrame();
        }

        iCurrentHeader.iFrameX = readShort();   // Column index.
        iCurrentHeader.iFrameY = readShort();   // Row index.
        iCurrentHeader.iFrameWidth = readShort();
        iCurrentHeader.iFrameHeight = readShort();

        // The frame must lie within the logical screen.
        if (iCurrentHeader.iFrameX + iCurrentHeader.iFrameWidth > iWidth
                || iCurrentHeader.iFrameY + iCurrentHeader.iFrameHeight > iHeight) {
            // On error the frame is dropped, and readContents stops because the status is nonzero.
            Log.w(TAG, "Frame Outside Logical Screen");
            iStatus = 1;
            return;
        }

        // In the packed byte, bit 0x80 marks a local table, 0x40 marks interlacing, and the low
        // three bits give the table size.
        int iBuff = readByte();

        bHasLocalColorTable = ((iBuff & 0x80) != 0);

        // 2^(iBuff & 0x7 + 1).
        iLocalColorTableSize = (int) Math.pow(2, (iBuff & 0x7) + 1);

        iCurrentHeader.bInterlaced = ((iBuff & 0x40) != 0);

        // Read LCT.
        if (bHasLocalColorTable) {
            iCurrentHeader.iLocalColorTable = readColorTable(iLocalColorTableSize);
        } else {
            iCurrentHeader.iLocalColorTable = null;
        }

        // Save this as we want to read pixel data later.
        iCurrentHeader.iBufferPosition = iByteBuffer.position();

        // Read through the pixel data.
        decodePixels(null, iIndexedPixels);

        // decodePixels has already consumed whole sub-blocks. This reads the remaining ones up to
        // and including the zero-length terminator, so the buffer sits on the next block
        // introducer.
        skipBlocks();

        if (hasError()) {
            return;
        }

        iFrameCount++;

        // Add image frame to the list.
        iFrames.add(iCurrentHeader);
        // Cleared so that a following image without its own graphic control extension does not
        // reuse this object.
        iCurrentHeader = null;
    }

    /**
     * Reads one sub-block, a length byte followed by that many bytes into iBlock, and returns the
     * length; 0 marks the block terminator.
     */
    protected int readBlock() {
        iBlockSize = readByte();

        int iByteOffset = 0;

        if (iBlockSize > 0) {
            while (iByteOffset < iBlockSize) {
                int iReadCount = iBlockSize - iByteOffset;

                // ByteBuffer.get copies all requested bytes or throws, so the loop body runs once.
                iByteBuffer.get(iBlock, iByteOffset, iReadCount);

                iByteOffset += iReadCount;
            }
        }

        return iByteOffset;
    }

    /**
     * Reads pNumEntries RGB triples into opaque ARGB ints. The result always has 256 slots so any
     * 8-bit index is in range; slots past pNumEntries stay 0, which renderFrame treats as
     * transparent. If the buffer is too short, the status becomes 1 and null is returned, since
     * the array is only created after the read succeeds.
     */
    protected int[] readColorTable(int pNumEntries) {
        int iSize = 3 * pNumEntries;
        byte[] iBuff = new byte[iSize];
        int[] iTable = null;

        try {
            // Read color table as buffer in bytes.
            iByteBuffer.get(iBuff);

            // Convert to int array.
            iTable = new int[256];
            int i = 0;
            int j = 0;

            while (i < pNumEntries) {
                int iRed = ((int) iBuff[j++]) & 0xff;
                int iGreen = ((int) iBuff[j++]) & 0xff;
                int iBlue = ((int) iBuff[j++]) & 0xff;

                // Example: bytes 0x12, 0x34, 0x56 give 0xFF123456.
                iTable[i++] = 0xff000000 | (iRed << 0x10) | (iGreen << 0x8) | iBlue;
            }
        } catch (BufferUnderflowException pException) {
            Log.w(TAG, "Format Error Reading Color Table", pException);
            iStatus = 1;
        }

        return iTable;
    }

    // Main file parser.
    protected void readContents() {
        // Reads block introducers until the terminator byte or an error; an unknown introducer
        // sets status 1, which ends the loop.
        boolean bDone = false;

        while (!bDone && !hasError()) {
            int iBuff = readByte();

            switch (iBuff) {
                case 0x2C: // Image separator block.
                    readFrame();
                    break;
                case 0x21: // Extention.
                    iBuff = readByte();

                    switch (iBuff) {
                        case 0xF9: // Graphics control extension.
                            // A graphic control extension starts a new frame record that the next
                            // image descriptor fills in.
                            iCurrentHeader = new GifFrame();
                            readGraphicControl();
                            break;
                        case 0xFF: // Application extension.
                            // The first sub-block is the application identifier; only its first 11
                            // bytes are compared, as characters.
                            readBlock();

                            String sApp = "";

                            for (int i = 0; i < 11; i++) {
                                sApp += (char) iBlock[i];
                            }

                            if (sApp.equals("NETSCAPE2.0"))
                                readLoopExtension();
                            else
                                skipBlocks(); // Unknown application extension.

                            break;
                        case 0xFE:  // Comment extension.
                            skipBlocks();
                            break;
                        case 0x01:  // Plain text extension.
                            skipBlocks();
                            break;
                        default:
                            // Uninteresting extension.
                            skipBlocks();
                            break;
                    }
                    break;
                case 0x3B: // Terminator.
                    bDone = true;
                    break;
                default:  // Bad byte.
                    iStatus = 1;
                    break;
            }
        }
    }

    /**
     * Reads the graphic control body into iCurrentHeader, which readContents has just created.
     */
    protected void readGraphicControl() {
        readByte(); // Block size.

        int iPacked = readByte();

        // Check disposal method.
        iCurrentHeader.iDisposalMethod = ((iPacked & 0x1c) >> 2);

        // Disposal 0 is handled like 1, which keeps the frame's pixels for the next frame.
        if (iCurrentHeader.iDisposalMethod == 0) {
            // Use default.
            iCurrentHeader.iDisposalMethod = 1;
        }

        // Bit 1 true.
        iCurrentHeader.bHasTransparency = (iPacked & 1) != 0;
        // The delay is stored in hundredths of a second and converted to milliseconds; e.g. 5
        // becomes 50.
        iCurrentHeader.iDelayTime = readShort() * 10; // 100's of second.

        // Transparent color if given.
        iCurrentHeader.iTransparentColorIndex = readByte();

        // Block terminator.
        readByte();
    }

    /**
     * Reads the 6-byte signature and version but checks only the GIF prefix. It then reads the
     * logical screen descriptor and the global table, and looks up the background color in that
     * table.
     */
    protected void readHeader() {
        String sID = "";

        for (int i = 0; i < 6; i++) {
            sID += (char) readByte();
        }

        // Check if it begins with GIF.
        if (!sID.startsWith("GIF")) {
            iStatus = 1;
            return;
        }

        readLogicalScreen();

        if (bHasGlobalColorTable && !hasError()) {
            iGlobalColorTable = readColorTable(iGlobalColorTableSize);
            iBgColor = iGlobalColorTable[iBgColorIndex];
        }
    }

    /**
     * Reads the screen size and flags, then allocates every per-screen buffer and both bitmaps
     * once, so all frames reuse them.
     */
    protected void readLogicalScreen() {
        iWidth = readShort();
        iHeight = readShort();

        int iPacked = readByte();

        bHasGlobalColorTable = (iPacked & 0x80) != 0;

        // 2^(iPacked & 0x7 + 1).
        iGlobalColorTableSize = 2 << (iPacked & 7);
        iBgColorIndex = readByte();     // Background color index.
        iPixelAspect = readByte();      // Pixel aspect ratio.

        // Width and height are unsigned 16-bit values whose product can pass Integer.MAX_VALUE;
        // this check keeps the iWidth*iHeight array sizes from overflowing.
        if (iWidth <= 0 || iHeight <= 0 || (long) iWidth * iHeight > Integer.MAX_VALUE) {
            Log.w(TAG, "Invalid Logical Screen Size");
            iStatus = 1;
            return;
        }

        // Init buffers.
        iIndexedPixels = new byte[iWidth * iHeight];
        iMainPixels = new int[iWidth * iHeight];
        iSavedPixels = new int[iWidth * iHeight];

        iBackUpBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        iFrameBitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Reads sub-blocks up to the terminator; a sub-block whose first byte is 1 carries a
     * little-endian 16-bit loop count. Example: bytes 1, 0x05, 0x00 give 5.
     */
    protected void readLoopExtension() {
        do {
            readBlock();

            if (iBlock[0] == 1) {
                // Loop count subblock.
                int b1 = ((int) iBlock[1]) & 0xff;
                int b2 = ((int) iBlock[2]) & 0xff;

                iLoopCount = (b2 << 8) | b1;
            }
        } while (iBlockSize > 0 && !hasError());
    }

    /**
     * Unsigned little-endian 16-bit value in 0..65535.
     */
    protected int readShort() {
        return iByteBuffer.getShort() & 0xffff;
    }

    // Renders the given frame into the frame bitmap.
    protected void renderFrame(int pFrameIndex) {
        // Builds the starting picture from the previous frame's disposal method, then draws this
        // frame's pixels over it. The starting picture is whatever the bitmaps and iMainPixels
        // hold from the last call, so frames are meant to render in sequence. Frame 0 has no
        // previous frame and starts from iMainPixels as it was left.
        GifFrame currentFrame = iFrames.get(pFrameIndex);
        GifFrame previousFrame = ((pFrameIndex - 1) >= 0) ? iFrames.get(pFrameIndex - 1) : null;

        // Reference to main pixels buffer.
        int[] dest = iMainPixels;

        // Fill in starting image contents based on last image's dispose code.
        if (previousFrame != null && previousFrame.iDisposalMethod > 0) {
            // Method 1 starts from the last shown picture.
            if (previousFrame.iDisposalMethod == 1) {
                // Keep the pixels of the previous frame.
                if (iFrameBitmap != null) {
                    iFrameBitmap.getPixels(dest, 0, iWidth, 0, 0, iWidth, iHeight);
                }
            }

            // Method 2 clears the previous frame's rectangle to the background color, or to 0 when
            // this frame has transparency. The rest of dest still holds the last picture, because
            // it is the same array written last time.
            if (previousFrame.iDisposalMethod == 2) {
                /*
                 * Gif spec indicates that area's not updated by this frame are to be filled with
                 * the background color.
                 */
                int c = 0;

                if (!currentFrame.bHasTransparency) {
                    c = iBgColor;
                }

                for (int i = 0; i < previousFrame.iFrameHeight; i++) {
                    int n1 = (previousFrame.iFrameY + i) * iWidth + previousFrame.iFrameX;
                    int n2 = n1 + previousFrame.iFrameWidth;

                    for (int k = n1; k < n2; k++) {
                        dest[k] = c;
                    }
                }
            }

            // Method 3 starts from the picture saved before the previous frame was drawn.
            if (previousFrame.iDisposalMethod == 3) {
                // Restore the saved pixels.
                if (iBackUpBitmap != null) {
                    iBackUpBitmap.getPixels(dest, 0, iWidth, 0, 0, iWidth, iHeight);
                }
            }
        }

        // Copy each source line to the appropriate place in the destination.
        int iPass = 1;
        // Interlaced rows arrive in four passes: every 8th row from 0, every 8th row from 4, every
        // 4th row from 2, then every 2nd row from 1; k is the row step. Example with height 10:
        // stream rows map to 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
        int k = 8;

        decodePixels(currentFrame, iIndexedPixels); // Transfer pixel data to image.

        int iStart = 0;

        for (int i = 0; i < currentFrame.iFrameHeight; i += 1) {
            int iByte = i;

            if (currentFrame.bInterlaced) {
                if (iStart >= currentFrame.iFrameHeight) {
                    iPass++;
                    switch (iPass) {
                        case 2:
                            iStart = 4;
                            break;
                        case 3:
                            iStart = 2;
                            k = 4;
                            break;
                        case 4:
                            iStart = 1;
                            k = 2;
                            break;
                    }
                }

                iByte = iStart;

                iStart += k;
            }

            // Shifts to screen coordinates; rows below the screen are skipped.
            iByte += currentFrame.iFrameY;

            if (iByte >= iHeight) {
                continue;
            }

            int iRow = iByte * iWidth;
            int x = iRow + currentFrame.iFrameX;
            int x2 = iRow + iWidth;

            // Clips the row to the frame width and the screen's right edge.
            if (x2 > x + currentFrame.iFrameWidth) {
                x2 = x + currentFrame.iFrameWidth;
            }

            // Source index of the row's first pixel in stream order, whatever the interlacing.
            int iIdx = i * currentFrame.iFrameWidth;

            for (int i1 = x; i1 < x2; i1++) {
                int iPixel = ((int) iIndexedPixels[iIdx++]) & 0xff;
                int iColor = iActiveColorTable[iPixel];

                // Color 0 keeps the existing pixel, so transparent indices and unfilled table
                // slots show what lies below.
                if (iColor != 0) {
                    dest[i1] = iColor;
                }
            }
        }

        // Before the new picture is shown, the current one is copied into iBackUpBitmap, which
        // disposal method 3 restores for the next frame.
        iFrameBitmap.getPixels(iSavedPixels, 0, iWidth, 0, 0, iWidth, iHeight);
        iBackUpBitmap.setPixels(iSavedPixels, 0, iWidth, 0, 0, iWidth, iHeight);
        iFrameBitmap.setPixels(dest, 0, iWidth, 0, 0, iWidth, iHeight);
    }

    // Skip to next block marker.
    protected void skipBlocks() {
        // Reads and discards sub-blocks until the zero-length terminator or an error.
        do {
            readBlock();
        } while (iBlockSize > 0 && !hasError());
    }
}

/*
 * Splits a multipart MJPEG byte stream into bitmaps, one frame per readFrame call. Each call marks
 * the buffered stream and scans to the JPEG start marker to measure the part header. It then
 * rewinds to read and parse that header, rewinds again, and reads header and JPEG body in one
 * pass. The buffer size and the mark limit are both FRAME_MAX_LENGTH, so the rewinds stay within
 * what the buffer keeps.
 */
package com.galnono.common.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;

import org.apache.http.conn.ConnectionReleaseTrigger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {

    private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
    private final byte[] EOI_MARKER = { (byte) 0xFF, (byte) 0xD9 };
    private final String CONTENT_LENGTH = "Content-Length";
    /**
     * Also the scan limit: a marker further ahead than this many bytes counts as not found.
     */
    private static final int FRAME_MAX_LENGTH = 80100;
    private int contentLength = -1;
    private BitmapFactory.Options decodeOptions = null;

    private final InputStream source;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
        source = in;
        decodeOptions = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel rather than four, which halves each decoded frame's
        // memory.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /** An endless HTTP stream is aborted: closing it would read it to its end first. */
    @Override
    public void close() throws IOException {
        if (source instanceof ConnectionReleaseTrigger) {
            ((ConnectionReleaseTrigger) source).abortConnection();
        }
        super.close();
    }

    /**
     * Returns the number of bytes consumed through the sequence's last byte, or -1; 60 header
     * bytes followed by FF D8 give 62, which getStartOfSequence turns into 60.
     */
    private int getEndOfSeqeunce(DataInputStream in, byte[] sequence) throws IOException {
        int seqIndex = 0;
        byte c;
        for (int i=0; i < FRAME_MAX_LENGTH; i++) {
            try {
                c = (byte) in.readUnsignedByte();
            } catch (EOFException e) {
                IHUtils.logWarningWithThrowable("MjpegInputStream", "EOF while reading mjpeg", e);
                return -1;
            }
            if(c == sequence[seqIndex]) {
                seqIndex++;
                if(seqIndex == sequence.length) return i + 1;
            } else seqIndex = 0;
        }
        return -1;
    }

    private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
        int end = getEndOfSeqeunce(in, sequence);
        return (end < 0) ? (-1) : (end - sequence.length);
    }

    private int parseContentLength(byte[] headerBytes) throws IOException {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        props.load(headerIn);
        // A missing Content-Length leaves parseInt with null, which throws NumberFormatException
        // for readFrame to catch.
        return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
    }

    public Bitmap readFrame() throws IOException {
        mark(FRAME_MAX_LENGTH);
        int headerLen = getStartOfSequence(this, SOI_MARKER);
        reset();
        byte[] header = new byte[headerLen];
        readFully(header);
        try {
            contentLength = parseContentLength(header);
        } catch (NumberFormatException nfe) {
            // The stream now sits at the start marker, so the count through the end marker is the
            // JPEG length.
            contentLength = getEndOfSeqeunce(this, EOI_MARKER);
        }
        reset();
        Bitmap frame = null;

        // Frames above this size are skipped and null is returned, so callers must handle a null
        // frame.
        if (contentLength <= 10000000) {
            byte[] frameData = new byte[contentLength];
            skipBytes(headerLen);
            readFully(frameData);
            frame = BitmapFactory.decodeStream(new ByteArrayInputStream(frameData), null, decodeOptions);
        }

        return frame;
    }

}

/*
 * Wraps the output stream of each send in a counter. The counter passes the running byte total to
 * the listener on whichever thread does the writing.
 */
package com.galnono.common.common;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart entity that reports how many bytes have been written while it is sent, for an
 * upload progress bar.
 */
public class ProgressMultipartEntity extends MultipartEntity {

    public interface ProgressListener {
        void onProgress(long num);
    }

    /**
     * May be null, in which case nothing is reported.
     */
    private final ProgressListener listener;

    public ProgressMultipartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Each call gets a new counter, so a second send starts again from zero.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * Overridden because FilterOutputStream would otherwise pass a block on one byte at a
         * time. Here the block is forwarded whole and reported once.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            if (listener != null) listener.onProgress(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            if (listener != null) listener.onProgress(transferred);
        }
    }
}

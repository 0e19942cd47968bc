/*
 * Reports upload progress of a wrapped Apache HttpEntity: writeTo routes the entity's output
 * through a CountingOutputStream, which forwards each write to the real stream and then calls the
 * ProgressListener with the running byte count, the entity's content length and their ratio. Each
 * writeTo call makes a fresh counting stream, so each send counts from zero.
 */
package maestro123.easyapp.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Used to catch progress while entity executes
 */

public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

    private final ProgressListener progressCallback;

    public ProgressHttpEntityWrapper(final HttpEntity wrapped, final ProgressListener progressCallback) {
        super(wrapped);
        this.progressCallback = progressCallback;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // A stream that already counts is passed through unwrapped, so nested wrappers do not
        // report the same bytes twice.
        super.writeTo(!(out instanceof CountingOutputStream) ? new CountingOutputStream(out, progressCallback, getContentLength()) : out);
    }

    public interface ProgressListener {
        /**
         * percent is a 0..1 fraction, not 0..100: 512 of 2048 bytes gives 0.25. With a content
         * length of -1 (unknown) it is negative, and with 0 it is infinite or NaN.
         */
        void transferred(long transfered, long total, float percent);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        public static final String TAG = "CountingOutputStream";

        /**
         * Must be non-null; every write calls it.
         */
        private final ProgressListener mListener;
        private long mTransferred, mTotal;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener, long total) {
            super(out);
            mListener = listener;
            mTransferred = 0;
            mTotal = total;
        }

        @Override
        public void write(byte[] buffer, int offset, int count)
                throws IOException {
            // Passes the whole range straight to out instead of FilterOutputStream's byte-by-byte
            // default, reporting once per call.
            out.write(buffer, offset, count);
            mTransferred += count;
            mListener.transferred(mTransferred, mTotal, (float) mTransferred / mTotal);
        }

        @Override
        public void write(final int oneByte) throws IOException {
            out.write(oneByte);
            mTransferred++;
            mListener.transferred(mTransferred, mTotal, (float) mTransferred / mTotal);
        }

        @Override
        public void write(final byte[] buffer) throws IOException {
            // Copies the buffer out in chunks of at most 32768 bytes, reporting after each: 70000
            // bytes go as 32768, 32768 and 4464, with reports at 32768, 65536 and 70000. An empty
            // buffer writes and reports nothing.
            int length = buffer.length;
            int defaultLength = 32768;
            byte[] seq = new byte[Math.min(length, defaultLength)];
            int off = 0;
            int count;
            while (off < length) {
                System.arraycopy(buffer, off, seq, 0, seq.length);
                out.write(seq, 0, seq.length);
                off += seq.length;
                count = length - off;
                mTransferred += seq.length;
                mListener.transferred(mTransferred, mTotal, (float) mTransferred / mTotal);
                if (seq.length > count) {
                    seq = new byte[count];
                }
            }
        }

    }
}

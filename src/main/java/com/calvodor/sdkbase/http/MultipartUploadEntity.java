/*
 * Wraps the output stream in a byte-counting filter for the length of one writeTo call. The
 * listener receives the running total after every write, on the thread doing the upload.
 */
package com.calvodor.sdkbase.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that reports to its listener how many bytes have been written so far.
 */
public class MultipartUploadEntity extends MultipartEntity {
    private final ProgressListener listener;

    public MultipartUploadEntity(ProgressListener listener) {
        super(HttpMultipartMode.BROWSER_COMPATIBLE);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            // The count lives in the wrapper created per writeTo call, so writing the entity again
            // restarts at 0.
            private long written = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes the whole array straight to the underlying stream, instead of
                // FilterOutputStream's default of one byte at a time.
                out.write(b, off, len);
                written += len;
                // The total is cumulative: writes of 4096 and then 1000 bytes report 4096 and then
                // 5096.
                listener.onProgress(written);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                written++;
                listener.onProgress(written);
            }
        });
    }
}

/*
 * Receives the running total of uploaded bytes, not each chunk's size.
 */
package com.calvodor.sdkbase.http;

public interface ProgressListener {
    void onProgress(long uploadedSize);
}

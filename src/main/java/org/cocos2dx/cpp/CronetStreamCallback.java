/*
 * Receives a whole response body from Cronet and appends it to the file in arrival order. After
 * each chunk it publishes the running byte count in slot 0 of AppActivity's per-thread array and
 * reports progress. The caller supplies the channel, the FileOutputStream, a shared error
 * reference and a latch. However the request ends, finish closes the stream and counts the latch
 * down, so the waiter can read err once the latch opens.
 */
package org.cocos2dx.cpp;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

/** One Cronet stream written to the file in order, with progress through AppActivity. */
public class CronetStreamCallback extends UrlRequest.Callback {
    private final FileChannel channel;
    private final AtomicReference<Long> written;
    private final long downloadId;
    private final AtomicReference<Throwable> err;
    private final FileOutputStream fos;
    private final CountDownLatch latch;

    public CronetStreamCallback(FileChannel channel, AtomicReference<Long> written, long downloadId,
            AtomicReference<Throwable> err, FileOutputStream fos, CountDownLatch latch) {
        this.channel = channel;
        this.written = written;
        this.downloadId = downloadId;
        this.err = err;
        this.fos = fos;
        this.latch = latch;
    }

    @Override
    public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) {
        request.followRedirect();
    }

    @Override
    public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
        int code = info.getHttpStatusCode();
        // A non-2xx status becomes the error, such as "HTTP 404". The cancel that follows keeps
        // that message, because onCanceled sets its own only through compareAndSet.
        if (code < 200 || code >= 300) {
            err.set(new Exception("HTTP " + code));
            request.cancel();
            return;
        }
        // When Content-Length is present it sets the total used for progress; without it the total
        // is left as it was.
        List<String> length = info.getAllHeaders().get("Content-Length");
        if (length != null && !length.isEmpty()) {
            AppActivity.setTotalFileSize(Long.parseLong(length.get(0).trim()));
        }
        request.read(ByteBuffer.allocateDirect(64 * 1024));
    }

    @Override
    public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws Exception {
        byteBuffer.flip();
        long n = 0;
        while (byteBuffer.hasRemaining()) {
            // Relative write: the channel position advances with each write, so chunks land back
            // to back.
            n += channel.write(byteBuffer);
        }
        // written accumulates across chunks; for example, two full 65536-byte reads bring it to
        // 131072.
        written.set(written.get() + n);
        AppActivity.getThreadDownloaded()[0] = written.get();
        AppActivity.reportProgress(downloadId);
        byteBuffer.clear();
        request.read(byteBuffer);
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        finish();
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
        err.compareAndSet(null, error);
        finish();
    }

    @Override
    public void onCanceled(UrlRequest request, UrlResponseInfo info) {
        err.compareAndSet(null, new Exception("Canceled"));
        finish();
    }

    /**
     * Shared by all three terminal callbacks. A close failure is kept only when no earlier error
     * exists, and the latch is released either way.
     */
    private void finish() {
        try {
            fos.close();
        } catch (Exception e) {
            err.compareAndSet(null, e);
        }
        latch.countDown();
    }
}

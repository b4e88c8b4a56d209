/*
 * Handles the Cronet callbacks for one byte range of a download split into parts. Each chunk is
 * written at its absolute file position, so several parts can share one FileChannel. All parts
 * share err, the ranged counts and the latch. The first error wins through compareAndSet and makes
 * the other parts cancel on their next read. Success, failure and cancel each count the latch down
 * once, so a waiter wakes after every part has ended.
 */
package org.cocos2dx.cpp;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

/** One ranged part of a multi-part Cronet download, written at its offset in the file. */
public class CronetPartCallback extends UrlRequest.Callback {
    private final long start;
    private final AtomicReference<Throwable> err;
    private final FileChannel channel;
    /**
     * Bytes written so far by each part, indexed by part number; this instance touches only slot
     * part.
     */
    private final long[] ranged;
    private final int part;
    private final int parts;
    private final long downloadId;
    private final CountDownLatch latch;

    public CronetPartCallback(long start, AtomicReference<Throwable> err, FileChannel channel, long[] ranged,
            int part, int parts, long downloadId, CountDownLatch latch) {
        this.start = start;
        this.err = err;
        this.channel = channel;
        this.ranged = ranged;
        this.part = part;
        this.parts = parts;
        this.downloadId = downloadId;
        this.latch = latch;
    }

    @Override
    public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) {
        request.followRedirect();
    }

    @Override
    public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
        // Anything but 206 means this part's range was not served, so the bytes would not belong
        // at this offset; the part records an error and cancels.
        if (info.getHttpStatusCode() != 206) {
            err.compareAndSet(null, new Exception("Part " + (part + 1) + "/" + parts + " HTTP "
                    + info.getHttpStatusCode()));
            request.cancel();
            return;
        }
        // One 64 KiB direct buffer is allocated per part and reused for every later read.
        request.read(ByteBuffer.allocateDirect(64 * 1024));
    }

    @Override
    public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws Exception {
        if (err.get() != null) {
            request.cancel();
            return;
        }
        byteBuffer.flip();
        while (byteBuffer.hasRemaining()) {
            // Positional write at start plus what this part has already written. For example,
            // start 2621440 with 65536 bytes done puts the next chunk at 2686976. The channel's
            // own position is not used, so parts never move each other's write point.
            ranged[part] += channel.write(byteBuffer, start + ranged[part]);
        }
        // Publishes this part's count in AppActivity's per-part array before asking it to report
        // progress.
        AppActivity.getThreadDownloaded()[part] = ranged[part];
        AppActivity.reportProgress(downloadId);
        // Clearing resets position and limit, so the same buffer can be handed back to read.
        byteBuffer.clear();
        request.read(byteBuffer);
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        latch.countDown();
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
        err.compareAndSet(null, error);
        latch.countDown();
    }

    @Override
    public void onCanceled(UrlRequest request, UrlResponseInfo info) {
        err.compareAndSet(null, new Exception("Part " + (part + 1) + "/" + parts + " canceled"));
        latch.countDown();
    }
}

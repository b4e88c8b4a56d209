/*
 * Reads the response to a one-byte ranged request, fills in a RangeProbeResult, and cancels as
 * soon as headers arrive because no body is needed. Success, failure and cancel each count the
 * shared latch down. The caller therefore waits on the latch and then reads result and err. Cancel
 * is the normal end of a probe and sets no error, so err is filled only by onFailed.
 */
package org.cocos2dx.cpp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

/** Range probe callback ("bytes=0-0"): a 206 with "Content-Range: bytes 0-0/total" tells that Range is honoured. */
public class CronetRangeProbeCallback extends UrlRequest.Callback {
    private final RangeProbeResult result;
    private final AtomicReference<Throwable> err;
    private final CountDownLatch latch;

    public CronetRangeProbeCallback(RangeProbeResult result, AtomicReference<Throwable> err, CountDownLatch latch) {
        this.result = result;
        this.err = err;
        this.latch = latch;
    }

    @Override
    public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) {
        request.followRedirect();
    }

    @Override
    public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
        if (info.getHttpStatusCode() == 206) {
            java.util.List<String> range = info.getAllHeaders().get("Content-Range");
            if (range != null && !range.isEmpty()) {
                String v = range.get(0);
                int slash = v.lastIndexOf('/');
                // The total follows the last '/'; for example "bytes 0-0/10485760" gives totalSize
                // 10485760. A value ending in '*' has no known total, so rangeSupported stays
                // false.
                if (slash >= 0 && !v.endsWith("*")) {
                    result.totalSize = Long.parseLong(v.substring(slash + 1).trim());
                    result.rangeSupported = true;
                }
            }
        }
        // 본문은 필요 없음
        request.cancel();
    }

    @Override
    public void onReadCompleted(UrlRequest request, UrlResponseInfo info, java.nio.ByteBuffer byteBuffer) {
        // No read is ever requested here, so any read that does arrive just ends the request.
        request.cancel();
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        latch.countDown();
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
        err.set(error);
        latch.countDown();
    }

    @Override
    public void onCanceled(UrlRequest request, UrlResponseInfo info) {
        // Since onResponseStarted always cancels, this is how a probe normally finishes: it only
        // releases the waiter.
        latch.countDown();
    }
}

/*
 * Stand-in for Google Play services' Cronet provider, which the real CronetEngine.Builder looks up by this name.
 * It is enabled once the provider installer (m1.b_2) has run. Its engine runs each UrlRequest for real over
 * HttpURLConnection on the request's executor and calls the callback as Cronet does: onResponseStarted, each
 * read() answered by onReadCompleted, then onSucceeded, onFailed or onCanceled. Redirects are followed inside
 * HttpURLConnection. Members that nothing here calls throw UnsupportedOperationException.
 */
package com.google.android.gms.net;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public class PlayServicesCronetProvider extends org.chromium.net.CronetProvider {
    private static final String VERSION = "113.5672.61";

    public PlayServicesCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new EngineBuilder());
    }

    @Override
    public String getName() {
        return "Google-Play-Services-Cronet-Provider";
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean isEnabled() {
        synchronized (m1.a_2.b) {
            return m1.a_2.c != null;
        }
    }

    private static final class EngineBuilder extends ICronetEngineBuilder {
        /**
         * The flag is ignored here, as it is for QUIC below; Cronet applies both settings to the
         * engine it builds.
         */
        @Override public ICronetEngineBuilder enableHttp2(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableQuic(boolean value) { return this; }
        @Override public ExperimentalCronetEngine build() { return new Engine(); }

        @Override public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean sub, Date exp) {
            throw new UnsupportedOperationException();
        }
        @Override public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
            throw new UnsupportedOperationException();
        }
        @Override public ICronetEngineBuilder enableHttpCache(int mode, long maxSize) {
            throw new UnsupportedOperationException();
        }
        @Override public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
            throw new UnsupportedOperationException();
        }
        @Override public ICronetEngineBuilder enableSdch(boolean value) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder setExperimentalOptions(String options) {
            throw new UnsupportedOperationException();
        }
        @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
            throw new UnsupportedOperationException();
        }
        @Override public ICronetEngineBuilder setStoragePath(String path) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder setUserAgent(String userAgent) { throw new UnsupportedOperationException(); }
        @Override public String getDefaultUserAgent() { throw new UnsupportedOperationException(); }
    }

    private static final class Engine extends ExperimentalCronetEngine {
        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback,
                Executor executor) {
            return new RequestBuilder(url, callback, executor);
        }

        @Override public String getVersionString() { return "Cronet/" + VERSION; }
        @Override public void shutdown() { }

        @Override public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url,
                BidirectionalStream.Callback callback, Executor executor) {
            throw new UnsupportedOperationException();
        }
        @Override public void startNetLogToFile(String fileName, boolean logAll) {
            throw new UnsupportedOperationException();
        }
        @Override public void stopNetLog() { throw new UnsupportedOperationException(); }
        @Override public byte[] getGlobalMetricsDeltas() { throw new UnsupportedOperationException(); }
        @Override public URLConnection openConnection(URL url) { throw new UnsupportedOperationException(); }
        @Override public URLStreamHandlerFactory createURLStreamHandlerFactory() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class RequestBuilder extends ExperimentalUrlRequest.Builder {
        private final String url;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();
        private String method = "GET";

        RequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        @Override public ExperimentalUrlRequest.Builder addHeader(String name, String value) {
            headers.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
            return this;
        }

        @Override public ExperimentalUrlRequest build() {
            return new Request(url, method, headers, callback, executor);
        }

        @Override public ExperimentalUrlRequest.Builder disableCache() { throw new UnsupportedOperationException(); }
        @Override public ExperimentalUrlRequest.Builder setPriority(int priority) {
            throw new UnsupportedOperationException();
        }
        @Override public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider,
                Executor executor) {
            throw new UnsupportedOperationException();
        }
        @Override public ExperimentalUrlRequest.Builder allowDirectExecutor() {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Request extends ExperimentalUrlRequest {
        private final String url;
        private final String method;
        private final List<Map.Entry<String, String>> headers;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private volatile boolean done;
        private HttpURLConnection conn;
        private InputStream body;
        private Info info;

        Request(String url, String method, List<Map.Entry<String, String>> headers, UrlRequest.Callback callback,
                Executor executor) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public void start() {
            executor.execute(() -> {
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    for (Map.Entry<String, String> h : headers) {
                        conn.addRequestProperty(h.getKey(), h.getValue());
                    }
                    int code = conn.getResponseCode();
                    List<Map.Entry<String, String>> received = new ArrayList<>();
                    for (int i = 0; conn.getHeaderField(i) != null; i++) {
                        if (conn.getHeaderFieldKey(i) != null) {
                            received.add(new AbstractMap.SimpleImmutableEntry<>(conn.getHeaderFieldKey(i),
                                    conn.getHeaderField(i)));
                        }
                    }
                    info = new Info(conn.getURL().toString(), code, conn.getResponseMessage(), received);
                    body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    callback.onResponseStarted(this, info);
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void read(ByteBuffer buffer) {
            executor.execute(() -> {
                if (done) return;
                try {
                    byte[] chunk = new byte[buffer.remaining()];
                    int n = body == null ? -1 : body.read(chunk);
                    if (n < 0) {
                        done = true;
                        close();
                        callback.onSucceeded(this, info);
                        return;
                    }
                    buffer.put(chunk, 0, n);
                    info.received += n;
                    callback.onReadCompleted(this, info, buffer);
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void cancel() {
            if (done) return;
            done = true;
            executor.execute(() -> {
                close();
                callback.onCanceled(this, info);
            });
        }

        @Override
        public boolean isDone() {
            return done;
        }

        private void fail(Exception e) {
            if (done) return;
            done = true;
            close();
            callback.onFailed(this, info, new Failure(e));
        }

        private void close() {
            try {
                if (body != null) body.close();
            } catch (IOException ignored) {
            }
            if (conn != null) conn.disconnect();
        }

        @Override public void followRedirect() { throw new UnsupportedOperationException(); }
        @Override public void getStatus(UrlRequest.StatusListener listener) {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Info extends UrlResponseInfo {
        private final String url;
        private final int code;
        private final String text;
        private final List<Map.Entry<String, String>> headers;
        long received;

        Info(String url, int code, String text, List<Map.Entry<String, String>> headers) {
            this.url = url;
            this.code = code;
            this.text = text;
            this.headers = Collections.unmodifiableList(headers);
        }

        @Override public String getUrl() { return url; }
        /**
         * Only the final URL is listed here, where Cronet lists the original URL and each
         * redirect.
         */
        @Override public List<String> getUrlChain() { return Collections.singletonList(url); }
        @Override public int getHttpStatusCode() { return code; }
        @Override public String getHttpStatusText() { return text; }
        @Override public List<Map.Entry<String, String>> getAllHeadersAsList() { return headers; }
        /**
         * This stub has no cache and no protocol detection, so wasCached is always false and the
         * protocol empty. Cronet reports cache hits and the negotiated protocol.
         */
        @Override public boolean wasCached() { return false; }
        @Override public String getNegotiatedProtocol() { return ""; }
        @Override public String getProxyServer() { return null; }
        /**
         * Counts only the body bytes handed to read. Cronet's count also includes headers and the
         * data of any redirects.
         */
        @Override public long getReceivedByteCount() { return received; }

        @Override
        public Map<String, List<String>> getAllHeaders() {
            Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, String> h : headers) {
                map.computeIfAbsent(h.getKey(), k -> new ArrayList<>()).add(h.getValue());
            }
            return Collections.unmodifiableMap(map);
        }
    }

    private static final class Failure extends CronetException {
        Failure(Exception cause) {
            super("Request failed: " + cause, cause);
        }
    }
}

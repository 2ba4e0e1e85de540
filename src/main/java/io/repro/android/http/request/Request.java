/*
 * Sends one HTTP request over a fresh HttpURLConnection and returns its status and full body as a
 * Response. A Builder collects the method, URL, timeouts, headers and optional body, and build()
 * passes them to the private constructor. execute and executeForBinary both go through send, which
 * differs only in asking for gzip. The connection is disconnected on every exit from send.
 */
package io.repro.android.http.request;

import io.repro.android.Utils;
import io.repro.android.http.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * One HTTP request over HttpURLConnection, made with {@link Builder}.
 */
public class Request {

    public enum HttpMethod {
        GET, POST
    }

    private final HttpMethod mMethod;
    private final String mUrl;
    private final int mConnectionTimeout;
    private final int mReadTimeout;
    private final Map<String, String> mHeaders;
    private final byte[] mBody;

    private Request(Builder builder) {
        mMethod = builder.mMethod;
        mUrl = builder.mUrl;
        mConnectionTimeout = builder.mConnectionTimeout;
        mReadTimeout = builder.mReadTimeout;
        // This is the builder's own map, not a copy, so headers set on the builder after build()
        // also reach this request.
        mHeaders = builder.mHeaders;
        mBody = builder.mBody;
    }

    /**
     * Sends the request and reads the whole body, of an error status too.
     */
    public Response execute() throws IOException {
        return send(false);
    }

    /**
     * Like {@link #execute()}, but lets the server compress the body with gzip and inflates it.
     */
    public Response executeForBinary() throws IOException {
        return send(true);
    }

    private Response send(boolean acceptGzip) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            connection.setRequestMethod(mMethod.name());
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mReadTimeout);
            // Caller headers go first, so when acceptGzip is true the Accept-Encoding line below
            // replaces any value the caller set under that name.
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (acceptGzip) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (mBody != null) {
                connection.setDoOutput(true);
                // Fixed-length mode sends a Content-Length of mBody.length and streams the bytes
                // without buffering; an empty array sends a zero length, and a null body sends no
                // body at all.
                connection.setFixedLengthStreamingMode(mBody.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(mBody);
                }
            }
            // Asking for the status is what completes the exchange. Statuses of 400 and up carry
            // their body on the error stream, because getInputStream throws for them.
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Content-Encoding is compared without regard to case. A gzip reply is inflated even
            // under execute() if the server compresses unasked; a null stream is left unwrapped.
            if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            return new Response(status, Utils.readAll(in));
        } finally {
            // In finally, so a failed write, status read or body read still releases the
            // connection.
            connection.disconnect();
        }
    }

    public static class Builder {
        private final HttpMethod mMethod;
        private final String mUrl;
        /**
         * Both timeouts default to 10000 ms, i.e. 10 seconds.
         */
        private int mConnectionTimeout = 10000;
        private int mReadTimeout = 10000;
        /**
         * Keeps headers in the order set; setting a name twice keeps its first position with the
         * last value.
         */
        private final Map<String, String> mHeaders = new LinkedHashMap<>();
        private byte[] mBody;

        public Builder(HttpMethod method, String url) {
            mMethod = method;
            mUrl = url;
        }

        public Builder setConnectionTimeout(int milliseconds) {
            mConnectionTimeout = milliseconds;
            return this;
        }

        public Builder setReadTimeout(int milliseconds) {
            mReadTimeout = milliseconds;
            return this;
        }

        public Builder setHeader(String name, String value) {
            mHeaders.put(name, value);
            return this;
        }

        public Builder setBody(byte[] body) {
            mBody = body;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}

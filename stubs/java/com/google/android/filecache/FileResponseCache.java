/* Stand-in for the file cache library (com.google.android.filecache): written from this app's calls. */
package com.google.android.filecache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A ResponseCache that keeps each successful GET response, headers then body, in the file that
 * {@link #getFile} names, and serves it again until {@link #isStale} says it is too old.
 */
public abstract class FileResponseCache extends ResponseCache {

    /** The file that holds the response to this request. cookie is the connection when storing. */
    protected abstract File getFile(URI uri, String requestMethod, Map<String, List<String>> requestHeaders,
            Object cookie);

    /** Whether the response in file may no longer be served. */
    protected abstract boolean isStale(File file, URI uri, String requestMethod,
            Map<String, List<String>> requestHeaders, Object cookie);

    @Override
    public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders)
            throws IOException {
        File file = getFile(uri, requestMethod, requestHeaders, null);
        if (!file.exists() || isStale(file, uri, requestMethod, requestHeaders, null)) {
            return null;
        }
        final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        for (int i = in.readInt(); i > 0; i--) {
            String name = in.readUTF();
            // The status line is kept under the empty name.
            String key = name.isEmpty() ? null : name;
            if (!headers.containsKey(key)) {
                headers.put(key, new ArrayList<String>());
            }
            headers.get(key).add(in.readUTF());
        }
        return new CacheResponse() {
            @Override
            public Map<String, List<String>> getHeaders() {
                return headers;
            }

            @Override
            public InputStream getBody() {
                return in;
            }
        };
    }

    /** The request headers can no longer be read once connected, so getFile gets none. */
    @Override
    public CacheRequest put(URI uri, URLConnection conn) throws IOException {
        if (!(conn instanceof HttpURLConnection) || !"GET".equals(((HttpURLConnection) conn).getRequestMethod())
                || ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        final File file = getFile(uri, "GET", Collections.<String, List<String>>emptyMap(), conn);
        final File temp = new File(file.getPath() + ".tmp");
        file.getParentFile().mkdirs();
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        Map<String, List<String>> headers = conn.getHeaderFields();
        int count = 0;
        for (List<String> values : headers.values()) {
            count += values.size();
        }
        out.writeInt(count);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                out.writeUTF(header.getKey() == null ? "" : header.getKey());
                out.writeUTF(value);
            }
        }
        return new CacheRequest() {
            @Override
            public OutputStream getBody() {
                // The body is complete when the connection closes it: then it replaces the file.
                return new FilterOutputStream(out) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                    }

                    @Override
                    public void close() throws IOException {
                        super.close();
                        temp.renameTo(file);
                    }
                };
            }

            @Override
            public void abort() {
                try {
                    out.close();
                } catch (IOException e) {
                    // The partial file is deleted anyway.
                }
                temp.delete();
            }
        };
    }
}

/*
 * Static helpers used in order. openConnection sets timeouts and headers without connecting,
 * matchesContentType checks the response's type, and downloadToFile checks the status, streams the
 * body to a file and reports progress to a callback that can stop it. The connection is
 * disconnected when downloadToFile ends, whatever the outcome.
 */
package com.mivorio.dev137436.app236001;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, reporting progress to a {@link DownloadCallback}.
 */
final class HttpFileFetcher {

    private HttpFileFetcher() {
    }

    /**
     * Tracks a download: it learns the total size, and is told the bytes written after each chunk.
     */
    interface DownloadCallback {
        int getChunkSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long totalBytesWritten);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens a connection to the URL.
     *
     * @param url            the URL to fetch
     * @param acceptHeader   the Accept header's value, or null for none
     * @param userAgent      the User-Agent header's value, or null for the default
     * @param connectTimeout the connect timeout in milliseconds
     * @param readTimeout    the read timeout in milliseconds
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        // URL.openConnection does not connect yet; the cast fails with ClassCastException for a
        // URL whose scheme is not HTTP or HTTPS.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Whether the response's content type, without its parameters, is one of the types.
     */
    static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Example: "Audio/MPEG; charset=binary" becomes "Audio/MPEG", which matches "audio/mpeg"
        // because case is ignored; a null type or an empty collection gives false.
        int offset = contentType.indexOf(';');
        if (offset >= 0) {
            contentType = contentType.substring(0, offset);
        }
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file. A cancel from the callback deletes what was written.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        try {
            int status = connection.getResponseCode();
            // getResponseCode is what connects; a status of 400 or above becomes an IOException
            // before the file is opened, so the file is left untouched.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            // getContentLengthLong is -1 when the length is unknown.
            callback.setTotalBytes(connection.getContentLengthLong());
            long chunkSize = callback.getChunkSize();

            boolean cancelled = false;
            long written = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long nextReport = chunkSize;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    // Example with a chunk size of 10000 and full 8192-byte reads: no report at
                    // 8192, then a report at 16384 with the next due at 26384. A chunk size of 0
                    // reports after every read.
                    if (written >= nextReport) {
                        nextReport = written + chunkSize;
                        cancelled = callback.onProgress(written);
                    }
                }
            }
            // Without a cancel, the callback gets one last report with the full total and can
            // still ask for the file's deletion then; after a cancel that report is skipped. An
            // IOException while copying propagates and leaves the partly written file in place.
            if (cancelled || callback.onProgress(written)) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}

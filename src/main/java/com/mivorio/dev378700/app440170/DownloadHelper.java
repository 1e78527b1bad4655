package com.mivorio.dev378700.app440170;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * FileDownloader's HTTP download. It runs on the caller's thread.
 */
final class DownloadHelper {
    interface Listener {
        /**
         * Called each time another progress interval of bytes has arrived; true cancels the
         * download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Asked once the whole body has arrived, so that a download shorter than a progress
         * interval can be cancelled too.
         */
        boolean isCancelled();

        /**
         * The response's length, 0 when the server gives none; called before any progress.
         */
        void setTotalBytes(long totalBytes);

        int getProgressInterval();
    }

    private DownloadHelper() {
    }

    /**
     * Writes the response body to file. A response that is not 2xx or whose MIME type is one of
     * unacceptableMimeTypes is refused with an IOException before the file is opened. A cancelled
     * or failed download leaves no file behind.
     */
    static void downloadFile(String fromUri, File file, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextProgress = listener.getProgressInterval();
                boolean cancelled = false;
                int count;
                while (! cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextProgress) {
                        cancelled = listener.onProgress(bytes);
                        nextProgress = bytes + listener.getProgressInterval();
                    }
                }
                complete = ! cancelled && ! listener.isCancelled();
            } finally {
                out.close();
                in.close();
                if (! complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

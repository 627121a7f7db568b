package com.vellano.g.ade.offline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status page of a live stream's SHOUTcast (v1) server, /7.html on the stream url's
 * scheme, host and port, and passes the parsed ShoutcastInfo to the listener. On failure the
 * listener gets onError(url, code) and then onShoutcastInfo(null).
 */
final class MetadataTask extends LoadTask<String> {
    private final TrackListeners.DownloadListener listener;
    private String url;
    private int errorCode;

    MetadataTask(final TrackListeners.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final String... urls) {
        this.url = urls[0];
        final URL statusPage;
        try {
            final URL stream = new URL(this.url);
            statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        }
        catch (MalformedURLException ex) {
            this.errorCode = -1;
            return null;
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                // The server sends the status page only to browsers; other clients get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    this.errorCode = code;
                    return null;
                }
                final StringBuilder page = new StringBuilder();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        page.append(line);
                    }
                }
                finally {
                    reader.close();
                }
                final ShoutcastInfo info = ShoutcastInfo.parse(page.toString());
                if (info == null) {
                    this.errorCode = -2;
                }
                return info;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException ex) {
            this.errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        if (result == null) {
            this.listener.onError(this.url, this.errorCode);
        }
        this.listener.onShoutcastInfo((ShoutcastInfo) result);
    }
}

/*
 * Performs one HTTP request per Execute with HttpURLConnection. The target URL is fixed at
 * construction, and headers accumulate in insertion order. Results stay in fields until the next
 * Execute overwrites them, so one instance can be reused but not shared across threads running
 * requests at once.
 */
package com.talradex.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import http.RequestMethod;

/**
 * Blocking HTTP client: collect headers and a body, Execute, then read the status code and the
 * response text. Execute does network I/O, so it must not run on the main thread.
 */
public class RestClient {
    private final String url;
    private final List<String[]> headers = new ArrayList<>();
    private String body = null;
    /**
     * These stay 0 and null until an Execute reaches the status line; if reading the body then
     * throws, the code is new while the response still holds the earlier text.
     */
    private int responseCode = 0;
    private String response = null;

    public RestClient(String baseUrl, String path) {
        this.url = baseUrl + path;
    }

    /**
     * A name added twice is sent with both values.
     */
    public void AddHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void SetBody(String body) {
        this.body = body;
    }

    /**
     * The body of an error status is read as the response too.
     */
    public void Execute(RequestMethod method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both connecting and each read wait at most 30 seconds before a
            // SocketTimeoutException is thrown out of Execute.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method.name());
            for (String[] header : headers) {
                connection.addRequestProperty(header[0], header[1]);
            }
            // A body set for GET is not sent. setDoOutput must precede getOutputStream, and
            // closing the stream finishes the upload before the status is read.
            if (body != null && method == RequestMethod.POST) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            // For statuses of 400 and above the body is only available through getErrorStream,
            // which returns null when the server sent none; that case becomes the empty string.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            response = in == null ? "" : readAll(in);
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }
}

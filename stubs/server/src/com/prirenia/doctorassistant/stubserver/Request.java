// Stand-in for the app's server (stubs/server): one parsed HTTP request. Query parameters and body
// parameters (urlencoded, multipart or a JSON object) are kept in arrival order, so a name sent
// twice can be read by its last occurrence.
package com.prirenia.doctorassistant.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Reads one exchange in full inside the constructor. A leading /api/v3 is cut from the path, and
 * the query pairs are decoded as UTF-8 and added first. The whole body is then read, gunzipped
 * when Content-Encoding is gzip, and split into parts by its Content-Type. Urlencoded bodies use
 * the header's charset or UTF-8, and multipart parts use their own Content-Type charset or
 * ISO-8859-1. A JSON object adds each top-level field, with non-text values as their JSON text,
 * and other body types add no parts. Each lookup scans the whole part list, and json() parses the
 * raw body again on every call.
 */
class Request {

    /** One parameter: a text value, or a file part with its file name and bytes. */
    static class Part {
        final String name;
        final String filename;
        final byte[] data;
        private final Charset charset;

        Part(String name, String filename, byte[] data, Charset charset) {
            this.name = name;
            this.filename = filename;
            this.data = data;
            this.charset = charset;
        }

        String text() {
            return new String(data, charset);
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)", Pattern.CASE_INSENSITIVE);

    final String method;
    /** Path after /api/v3, still percent-encoded, e.g. /patients/search/Ann+Lee */
    final String path;
    final byte[] body;
    final List<Part> parts = new ArrayList<>();
    private final HttpExchange exchange;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        String raw = exchange.getRequestURI().getRawPath();
        path = raw.startsWith("/api/v3") ? raw.substring("/api/v3".length()) : raw;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseUrlEncoded(query, StandardCharsets.UTF_8);
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        body = in.readAllBytes();
        parseBody();
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The last value sent under name, or null. */
    String param(String name) {
        Part part = lastPart(name);
        return part == null ? null : part.text();
    }

    Part lastPart(String name) {
        Part found = null;
        for (Part part : parts) {
            if (part.name.equals(name)) {
                found = part;
            }
        }
        return found;
    }

    /** The body as JSON; an empty or non-JSON body reads as {}. */
    JsonNode json() {
        try {
            JsonNode node = MAPPER.readTree(body);
            return node == null ? MAPPER.createObjectNode() : node;
        } catch (IOException e) {
            return MAPPER.createObjectNode();
        }
    }

    private void parseBody() throws IOException {
        String type = header("Content-Type");
        if (type == null || body.length == 0) {
            return;
        }
        String lower = type.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), charsetOf(type, StandardCharsets.UTF_8));
        } else if (lower.startsWith("multipart/form-data")) {
            Matcher m = BOUNDARY.matcher(type);
            if (m.find()) {
                parseMultipart(m.group(1));
            }
        } else if (lower.startsWith("application/json")) {
            JsonNode node = json();
            if (node != null && node.isObject()) {
                for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = it.next();
                    String value = field.getValue().isTextual() ? field.getValue().asText() : field.getValue().toString();
                    parts.add(new Part(field.getKey(), null, value.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private void parseUrlEncoded(String text, Charset charset) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
            parts.add(new Part(name, null, value.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        }
    }

    /**
     * Text parts without a charset are ISO-8859-1: that is what the app's multipart builder writes in
     * browser-compatible mode, where the part's charset is not put in its headers.
     */
    private void parseMultipart(String boundary) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > end) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(body, headersEnd + 4, Math.max(0, end - headersEnd - 4));
            String name = null, filename = null, contentType = null;
            for (String line : headers.split("\r\n")) {
                String lowerLine = line.toLowerCase();
                if (lowerLine.startsWith("content-disposition:")) {
                    name = dispositionValue(line, "name");
                    filename = dispositionValue(line, "filename");
                } else if (lowerLine.startsWith("content-type:")) {
                    contentType = line.substring("content-type:".length()).trim();
                }
            }
            if (name != null) {
                parts.add(new Part(name, filename, data.toByteArray(), charsetOf(contentType, StandardCharsets.ISO_8859_1)));
            }
            pos = next;
        }
    }

    private static String dispositionValue(String line, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static Charset charsetOf(String contentType, Charset fallback) {
        if (contentType != null) {
            Matcher m = CHARSET.matcher(contentType);
            if (m.find() && Charset.isSupported(m.group(1))) {
                return Charset.forName(m.group(1));
            }
        }
        return fallback;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

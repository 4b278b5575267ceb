// Stand-in for the upload server that the app's file and image uploaders (RNXFileUploader,
// RNXImageUploader) post to, at the URL the JS call gives: here any path on upload.example. It takes
// a multipart/form-data POST, reads the body at 128 KB/s (a phone's uplink, so an upload is in
// flight long enough to be cancelled), stores each file part under the store folder
// uploads/<number>/<file name>, and answers 200 with JSON naming the fields and the stored files
// (size, MD5); the uploaders hand that body to JS as it is. A body that is not multipart answers
// 400; one that breaks off, or whose answer finds the uploader gone (cancelled), stores nothing.
package cn.com.everyphant.jumbo.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadService implements BackendServer.Service {
    static final String HOST = "upload.example";
    private static final int BYTES_PER_SECOND = 128 * 1024;
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    @Override
    public boolean serve(HttpExchange exchange, String host, String path) throws IOException {
        if (!HOST.equals(host) || !"POST".equals(exchange.getRequestMethod())) return false;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/form-data") || !boundary.find()) {
            BackendServer.respond(exchange, 400, "text/plain", ("not multipart/form-data: " + type).getBytes(StandardCharsets.UTF_8));
            return true;
        }
        byte[] body = readAtUplinkRate(exchange);
        StringBuilder fields = new StringBuilder();
        List<String> fileFields = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        for (byte[] part : parts(body, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1))) {
            int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (split < 0) continue;
            String headers = new String(part, 0, split, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(part, split + 4, part.length);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            String field = name.find() ? name.group(1) : "";
            if (fileName.find()) {
                fileFields.add(field);
                names.add(new File(fileName.group(1)).getName());
                contents.add(content);
            } else {
                fields.append(fields.length() == 0 ? "" : ",").append(quote(field)).append(':')
                        .append(quote(new String(content, StandardCharsets.UTF_8)));
            }
        }
        int number = store(names, contents);
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            files.append(i == 0 ? "" : ",").append("{\"name\":").append(quote(fileFields.get(i)))
                    .append(",\"fileName\":").append(quote(names.get(i)))
                    .append(",\"size\":").append(contents.get(i).length)
                    .append(",\"md5\":").append(quote(md5(contents.get(i))))
                    .append(",\"path\":").append(quote("uploads/" + number + "/" + names.get(i))).append('}');
        }
        String answer = "{\"code\":0,\"message\":\"ok\",\"data\":{\"upload\":" + number + ",\"fields\":{" + fields
                + "},\"files\":[" + files + "]}}";
        try {
            BackendServer.respond(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the uploader gave up (cancelled) before the answer: the upload did not happen
            File dir = new File(BackendServer.store("uploads"), String.valueOf(number));
            for (String name : names) new File(dir, name).delete();
            dir.delete();
            throw e;
        }
        return true;
    }

    private static byte[] readAtUplinkRate(HttpExchange exchange) throws IOException {
        String length = exchange.getRequestHeaders().getFirst("Content-Length");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        long start = System.nanoTime();
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                long due = start + out.size() * 1_000_000_000L / BYTES_PER_SECOND - System.nanoTime();
                if (due > 0) Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (length != null && out.size() < Long.parseLong(length)) {
            throw new IOException("upload broke off after " + out.size() + " of " + length + " bytes");
        }
        return out.toByteArray();
    }

    /** The parts between the boundary lines, without the line breaks around them. */
    private static List<byte[]> parts(byte[] body, byte[] delimiter) {
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int from = at + delimiter.length;
            if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') break; // closing line
            from += 2; // CRLF after the boundary
            int next = indexOf(body, delimiter, from);
            if (next < 0) break;
            parts.add(Arrays.copyOfRange(body, from, next - 2)); // CRLF before the boundary
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Stores the files under the next upload number and returns it. */
    private static synchronized int store(List<String> names, List<byte[]> contents) throws IOException {
        File uploads = BackendServer.store("uploads");
        int number = 1;
        while (new File(uploads, String.valueOf(number)).exists()) number++;
        File dir = new File(uploads, String.valueOf(number));
        dir.mkdirs();
        for (int i = 0; i < names.size(); i++) {
            Files.write(new File(dir, names.get(i)).toPath(), contents.get(i));
        }
        return number;
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}

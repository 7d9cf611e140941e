/*
 * Builds a multipart/form-data body in memory. Each addPart appends a boundary line, the part
 * headers, the raw bytes and a CRLF to a buffer. getBody copies that buffer and adds the closing
 * delimiter to the copy. getContentType carries the same boundary, so its value must go into the
 * request header. getContentLength and writeTo each rebuild the body, so a part added between the
 * two calls changes both results.
 */
package obvetra.application.evvolin.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * multipart/form-data request body held in memory. Parts are appended as they are added; the
 * closing delimiter is added by getContentLength and writeTo, so both see the same bytes.
 */
public class SimpleMultipartEntity {
    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final String boundary;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public SimpleMultipartEntity() {
        StringBuilder buf = new StringBuilder();
        Random rand = new Random();
        // Draws 30 characters from the 64-symbol set above, and each entity gets its own Random,
        // so every body gets a freshly drawn boundary.
        for (int i = 0; i < 30; i++) {
            buf.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        boundary = buf.toString();
    }

    public void addPart(String key, String fileName, byte[] data, String type) {
        // Each part opens with two dashes plus the boundary. The blank line after the headers
        // separates them from the raw data.
        writeString("--" + boundary + "\r\n");
        writeString("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n");
        writeString("Content-Type: " + type + "\r\n");
        writeString("Content-Transfer-Encoding: binary\r\n\r\n");
        out.write(data, 0, data.length);
        writeString("\r\n");
    }

    public Header getContentType() {
        return new Header("multipart/form-data; boundary=" + boundary);
    }

    public long getContentLength() {
        return getBody().length;
    }

    public void writeTo(OutputStream outstream) throws IOException {
        outstream.write(getBody());
    }

    private byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] parts = out.toByteArray();
        body.write(parts, 0, parts.length);
        // The closing delimiter is the boundary followed by two dashes. It goes only into the
        // copy, so the buffer stays open and more parts can still be added.
        byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        body.write(end, 0, end.length);
        return body.toByteArray();
    }

    private void writeString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Value of the Content-Type header, which carries the boundary of this body.
     */
    public static class Header {
        private final String value;

        Header(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

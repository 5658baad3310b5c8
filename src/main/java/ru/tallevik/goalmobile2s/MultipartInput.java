/*
 * Parses a multipart body held fully in memory. The constructor reads the whole stream, takes the
 * boundary from the Content-Type, and positions at the first delimiter. Each nextPart call reads
 * one part's headers and returns its body as a slice of the same byte array. It then moves to the
 * next delimiter, and returns null at the closing delimiter or when no delimiter is left.
 */
package ru.tallevik.goalmobile2s;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a multipart body (such as the archive answer: an XML part with the frame time, then the
 * JPEG). The boundary comes from the Content-Type; a part with a Content-Length header is that
 * long, any other part ends at the next boundary.
 */
public class MultipartInput {
    private final byte[] mData;
    private final byte[] mBoundary;
    private int mPos;

    /**
     * Reads the stream to its end before any part is parsed.
     */
    public MultipartInput(InputStream in, String contentType) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        mData = out.toByteArray();

        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            // The parameter name is matched case-insensitively and quotes are removed. For
            // example, boundary="frame" gives the delimiter "--frame".
            if (param.regionMatches(true, 0, "boundary=", 0, 9))
                boundary = param.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new IOException("no boundary in " + contentType);
        mBoundary = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // -1 when no delimiter is found, in which case nextPart returns null at once.
        mPos = indexOf(mBoundary, 0);
    }

    /** Returns the next part, or null after the closing boundary. */
    public PartInput nextPart() throws IOException {
        if (mPos < 0) return null;
        int p = mPos + mBoundary.length;
        // "--" right after a delimiter marks the closing one.
        if (p + 1 < mData.length && mData[p] == '-' && mData[p + 1] == '-') {
            mPos = -1;
            return null;
        }
        // Skips the rest of the delimiter line.
        p = lineEnd(p) + 2;
        int contentLength = -1;
        while (true) {
            int eol = lineEnd(p);
            String line = new String(mData, p, eol - p, StandardCharsets.ISO_8859_1);
            p = eol + 2;
            if (line.isEmpty()) break;
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
                contentLength = Integer.parseInt(line.substring(colon + 1).trim());
        }
        // Without Content-Length, the body ends at the CRLF before the next delimiter. If no
        // delimiter follows, end becomes -3 and the check below throws.
        int end = contentLength >= 0 ? p + contentLength : indexOf(mBoundary, p) - 2;
        if (end < p || end > mData.length) throw new IOException("truncated part");
        // The search starts at the end of the body, so delimiter-like bytes inside a body of known
        // length are not matched.
        mPos = indexOf(mBoundary, end);
        return new PartInput(mData, p, end - p);
    }

    private int lineEnd(int from) throws IOException {
        int eol = indexOf(new byte[] {'\r', '\n'}, from);
        if (eol < 0) throw new IOException("truncated part");
        return eol;
    }

    private int indexOf(byte[] pattern, int from) {
        outer:
        for (int i = from; i <= mData.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (mData[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}

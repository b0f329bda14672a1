// Part of the small working replacement of the app's server, for the tests and the start: reads
// the multipart/form-data body that UpdateProfile's OkHttp MultipartBuilder sends to update_profile.php.
package com.rensavo.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Multipart {
    private final Map<String, byte[]> parts = new HashMap<String, byte[]>();
    private final Map<String, String> fileNames = new HashMap<String, String>();

    String text(String name) {
        byte[] b = parts.get(name);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    byte[] file(String name) {
        return fileNames.containsKey(name) ? parts.get(name) : null;
    }

    String fileName(String name) {
        String f = fileNames.get(name);
        return f == null ? "" : f;
    }

    /** Splits body at "--boundary" lines; each part has headers, a blank line, then its bytes. */
    static Multipart parse(byte[] body, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) throw new IllegalArgumentException("no boundary");
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Multipart form = new Multipart();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing line
            int headStart = pos + 2; // past CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int start = headEnd + 4, end = indexOf(body, next, start);
            if (end < 0) break;
            byte[] content = new byte[end - start];
            System.arraycopy(body, start, content, 0, content.length);
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                form.parts.put(name.group(1), content);
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
                if (file.find()) form.fileNames.put(name.group(1), file.group(1));
            }
            pos = end + 2; // at the next "--boundary"
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}

/*
 * Reads a UTF-8 text resource into an array of lines, skipping empty lines and lines starting with
 * //. readLines opens the resource into static stream and buffer fields, reads lines until end of
 * file, then closes the stream and drops the buffer, so calls must not run at the same time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class TextResourceReader {
    private static DataInputStream stream;
    private static byte[] lineBuffer;

    private TextResourceReader() {
    }

    public static final String[] readLines(String file) {
        open(file);
        return readAllLines();
    }

    private static final String[] readAllLines() {
        String line = null;
        Vector vector = new Vector();
        String[] strings = null;
        while ((line = readNonComment()) != null) {
            vector.addElement(line);
        }
        close();
        lineBuffer=null;
        strings = new String[vector.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = (String) vector.elementAt(i);
        }
        return strings;
    }

    private static String readLine() {
        String s = null;
        try {
            int b = -1;
            int cnt = 0;
            // Only a carriage return ends a line, and the byte after it is discarded as the line
            // feed of a CRLF pair; a line longer than 10000 bytes overflows the buffer, and the
            // caught exception returns null, which ends the read.
            while ((b = stream.read()) != -1) {
                if (b == '\r') {
                    stream.read();
                    break;
                }
                lineBuffer[cnt++] = (byte) b;
            }
            int offset=0;
            // skip a UTF-8 byte order mark
            if((lineBuffer[0]&0xff)==0xef&&(lineBuffer[1]&0xff)==0xbb&&(lineBuffer[2]&0xff)==0xbf){
                offset=3;
            }
            cnt-=offset;
            // An empty line returns "", which readNonComment skips; only the end of the file
            // returns null.
            if (cnt < 1) {
                return b == -1 ? null : "";
            }
            s = new String(lineBuffer,offset,cnt,"UTF-8");
        } catch (Exception e) {
        }
        return s;
    }

    private static String readNonComment() {
        String s = null;
        while ((s = readLine()) != null && (s.startsWith("//") || s.length() == 0)) {
        }
        return s;
    }

    private static void open(String file) {
        // String.class resolves the name, so it should be an absolute path starting with /.
        InputStream in = file.getClass().getResourceAsStream(file);
        // Allocated again here because readAllLines clears it after each file.
        if (lineBuffer == null) {
            lineBuffer = new byte[10000];
        }
        stream = new DataInputStream(in);
    }

    private static void close() {
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

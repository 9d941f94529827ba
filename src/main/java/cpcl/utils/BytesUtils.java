/*
 * Byte-array helpers: one concatenates a list of arrays in order, the other reads an InputStream
 * to its end, both collecting into a ByteArrayOutputStream.
 */
package cpcl.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BytesUtils {

    //按顺序拼接缓存的命令
    public static byte[] listToBytes(List<byte[]> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] bytes : list) {
            // A null element throws NullPointerException; an empty list yields an empty array.
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    //读取整个输入流
    public static byte[] inputStreamToByte(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Blocks until read returns -1 at end of stream; the stream itself is left open.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}

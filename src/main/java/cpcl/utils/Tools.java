/*
 * Chunking and integer packing helpers. addBytesToList splits data into fixed-size pieces. The
 * pack methods turn piece i into a transmit block, either padded with 0xFF to full size or
 * prefixed with its byte offset. The two-byte and four-byte conversions are big-endian.
 */
package cpcl.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tools {

    //按size字节切分，最后一块可以更短
    public static List<byte[]> addBytesToList(byte[] data, int size) {
        // A size of 0 would never advance the loop; empty data gives an empty list.
        if (size < 1) {
            throw new IllegalArgumentException("size: " + size);
        }
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) {
            list.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        return list;
    }

    //第i块，不足size用0xFF补齐
    public static byte[] packPerBytes(List<byte[]> list, int i, int size) {
        byte[] piece = list.get(i);
        byte[] pack = new byte[size];
        // For example, size 8 and a 5-byte last piece give those 5 bytes then three 0xFF; a piece
        // longer than size makes arraycopy throw.
        Arrays.fill(pack, (byte) 0xFF);
        System.arraycopy(piece, 0, pack, 0, piece.length);
        return pack;
    }

    //第i块，前面加四字节偏移量 i * size（高位在前）
    public static byte[] packPerFontBytes(List<byte[]> list, int i, int size) {
        byte[] piece = list.get(i);
        // The offset assumes every earlier piece held exactly size bytes, as addBytesToList
        // produces; piece 2 with size 1024 starts with 00 00 08 00.
        int offset = i * size;
        byte[] pack = new byte[4 + piece.length];
        pack[0] = (byte) (offset >> 24);
        pack[1] = (byte) (offset >> 16);
        pack[2] = (byte) (offset >> 8);
        pack[3] = (byte) offset;
        System.arraycopy(piece, 0, pack, 4, piece.length);
        return pack;
    }

    public static byte[] intTo2Bytes(int value) {
        // Keeps only the low 16 bits; 300 gives 0x01 0x2C.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static int byteArray4ToInt(byte[] bytes) {
        // Masks each byte to undo sign extension; 00 00 01 2C gives 300.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }
}

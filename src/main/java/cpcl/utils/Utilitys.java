/*
 * Cuts one tag out of a byte buffer, from start up to but not including the first NUL, CR or LF.
 */
package cpcl.utils;

import java.util.Arrays;

public class Utilitys {

    //从start开始截取到第一个NUL、CR或LF（或末尾）
    public static byte[] subTag(byte[] data, int start) {
        // start equal to the length gives an empty array; a larger start makes copyOfRange throw.
        int end = start;
        while (end < data.length && data[end] != 0 && data[end] != '\r' && data[end] != '\n') {
            end++;
        }
        return Arrays.copyOfRange(data, start, end);
    }
}

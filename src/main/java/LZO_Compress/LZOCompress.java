/*
 * Compresses a byte range with LZO1X through lzo-core behind a C-style signature: the compressed
 * size comes back in outLen[0] and the library's status code is the return value.
 */
package LZO_Compress;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

/**
 * LZO1X压缩（lzo-core）
 */
public class LZOCompress {

    /**
     * @param workMem 调用方的工作区，lzo-core不需要
     * @return 0 成功，其他为lzo-core的错误码
     */
    public int lzoCompressData(byte[] in, int inLen, byte[] out, int[] outLen, byte[] workMem) {
        LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        // len starts as the whole capacity of out; compress overwrites it with the number of bytes
        // actually written, and that count is then copied into outLen[0].
        lzo_uintp len = new lzo_uintp(out.length);
        int result = compressor.compress(in, 0, inLen, out, 0, len);
        outLen[0] = len.value;
        return result;
    }
}

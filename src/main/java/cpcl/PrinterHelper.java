/*
 * Builds CPCL label-printer jobs and exchanges commands with the printer over Bluetooth, Wi-Fi or
 * USB through one shared static IPort. Page commands are encoded as text and appended to a static
 * list of byte arrays: printAreaSize clears the list and adds the page header, the text, barcode,
 * drawing and bitmap methods append to it, and print or poPrint append the closing command, send
 * everything in one write and clear the list. Other methods skip the list and write to or query
 * the port directly, usually draining stale input first. Before reading their own replies they
 * clear stopRead so the optional Bluetooth disconnect listener thread does not take those replies.
 * Bitmaps are converted by PrinterDataCore and may be LZO-compressed or split into blocks before
 * they are buffered.
 */
package cpcl;

import LZO_Compress.LZOCompress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cpcl.bean.RFIDBeen;
import cpcl.listener.DisConnectBTListener;
import cpcl.operator.BTOperator;
import cpcl.operator.USBOperator;
import cpcl.operator.WiFiOperator;
import cpcl.utils.BytesUtils;
import cpcl.utils.Tools;
import cpcl.utils.Utilitys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every member is static, so all instances and callers share one port, one page buffer, one
 * charset name and one set of flags. The constructor only records the Context and printer name
 * that portOpen(String) and portOpen(UsbDevice) pass to the operators they create.
 */
@SuppressWarnings("unchecked")
public class PrinterHelper implements Serializable{
    static {
        new PublicFunction();
    }

    /**
     * Used throughout as a placeholder value for many public constants and as the charset argument
     * of several getBytes calls, so changing it changes many commands at once.
     */
    public static final String NG = "";
    // 解析中文需要设置为gbk
    public static String LanguageEncode = NG;

    /**
     * Each open method sets this to a label for its transport, and portType() returns it.
     */
    private static String portType = "";//连接方式
    /**
     * Volatile because the disconnect listener thread reads it and may reset it through portClose
     * while other threads use the port.
     */
    private static volatile boolean opened = false;
    // ========== 打印模式 ==========
    public static String TEXT = NG;
    public static String TEXT_Anti_White = NG; // 黑底白字
    public static String TEXT90 = NG; // 竖排90°
    public static String TEXT180 = NG; //180度
    public static String TEXT270 = NG; //270度
    /**
     * The mode, alignment and barcode strings below are passed by callers as the leading word of
     * the commands built by text, concat, align and barcode, and are emitted exactly as given.
     */
    public static String CONCAT = "CONCAT";
    public static String VCONCAT = "VCONCAT";
    // ========== 文本对齐方式 ==========
    public static String CENTER = "CENTER";    //居中打印
    public static String LEFT = "LEFT";      //左对齐打印
    public static String RIGHT = "RIGHT";      //右对齐打印
    // ========== 条形码 ==========
    public static String BARCODE = "BARCODE";  //一维条形码
    public static String VBARCODE = "VBARCODE";
    public static String UPCA = "UPCA";
    public static String UPCA2 = "UPCA2";
    public static String UPCA5 = "UPCA5";
    public static String UPCE = "UPCE";
    public static String UPCE2 = "UPCE2";
    public static String UPCE5 = "UPCE5";
    public static String EAN13 = NG;
    public static String EAN132 = NG;
    public static String EAN135 = NG;
    public static String EAN8 = NG;
    public static String EAN82 = NG;
    public static String EAN85 = NG;
    public static String code39 = "39";
    public static String code39C = NG;
    public static String F39 = NG;
    public static String F39C = NG;
    public static String code93 = "93";
    public static String I2OF5 = NG;
    public static String I2OF5C = NG;
    public static String I2OF5G = NG;
    public static String code128 = "128";
    public static String UCCEAN128 = "UCCEAN128";
    public static String CODABAR = "CODABAR";   //CODABAR码（库德巴码）
    public static String CODABAR16 = "CODABAR16";
    public static String MSI = NG;
    public static String MSI10 = NG;
    public static String MSI1010 = NG;
    public static String MSI1110 = NG;
    public static String POSTNET = "POSTNET";//邮政码
    public static String FIM = NG;
    // ========== 图形 ==========
    public static String EXPANDED_GRAPHICS = NG;//图形
    public static String VEXPANDED_GRAPHICS = NG;//竖

    public static String COMPRESSED_GRAPHICS = NG;//图形
    public static String VCOMPRESSED_GRAPHICS = NG;//竖
    /**
     * Only isLog is consulted here, by logcat, to decide whether diagnostic text is printed.
     */
    public static boolean isLog = false;
    public static boolean isWriteLog = false;
    public static boolean isHex = false;
    public static boolean isTime = false;
    public static boolean isReadLog = false;

    /**
     * getEndStatus searches for this marker in the hex form of the printer's reply.
     */
    public static String END_STATUS = "CC";
    public static String PRINT_NAME_A300 = NG;
    public static String PRINT_NAME_A310 = NG;
    public static String PRINT_NAME_A330 = NG;
    public static String PRINT_NAME_A350 = NG;
    public static String PRINT_NAME_A388 = NG;
    public static String PRINT_NAME_A390 = NG;
    public static String PRINT_NAME_BMA3 = NG;
    public static String PRINT_NAME_F35 = NG;
    public static String PRINT_NAME_300BU = NG;
    public static String PRINT_NAME_A398 = NG;
    public static String PRINT_NAME_BMAU32S_SC = NG;
    /**
     * Built once, when the class is initialised, by joining the model-name fields with commas.
     * Assigning a model-name field later does not change this value. portOpenBT, portOpenWIFI and
     * portOpenUSB pass it to their operators.
     */
    public static String PRINT_NAME = PRINT_NAME_A300 + "," + PRINT_NAME_A310 + "," + PRINT_NAME_A330 + "," + PRINT_NAME_A350 + "," + PRINT_NAME_A388 + "," + PRINT_NAME_A390 + "," +
            PRINT_NAME_BMA3 + "," + PRINT_NAME_F35 + "," + PRINT_NAME_300BU + "," + PRINT_NAME_A398 + "," + PRINT_NAME_BMAU32S_SC;
    /* 连接端口 */
    private static IPort port;
    /**
     * The constructor sets this. Only portOpen(String) and portOpen(UsbDevice) use it; the other
     * open methods pass PRINT_NAME instead.
     */
    private static String printerName;
    private static Context context;
    //批量打印缓存
    private static ArrayList<byte[]> dataList = new ArrayList<>();
    // 创建单线程池
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True while the disconnect listener loop should keep running. setStopRead ignores its
     * argument unless this flag is set.
     */
    private static volatile boolean listenerBT = false;
    /**
     * While true, the listener thread polls the port. Methods that expect a reply set it false for
     * the whole request and read, then set it back to true, so the listener does not consume their
     * data.
     */
    private static volatile boolean stopRead = false;
    /**
     * Only the Bluetooth branch of portOpen(String) applies this flag to its operator. It is set
     * through the instance method isBLEType.
     */
    private static boolean bleType;

    //portOpen(String)、portOpen(UsbDevice) 使用的上下文和打印机名
    public PrinterHelper(Context context, String printerName) {
        // Stored in static fields, so the most recently constructed instance decides the context
        // and name used by later portOpen calls.
        PrinterHelper.context = context;
        PrinterHelper.printerName = printerName;
    }

    public static boolean isIsListenerBT() {
        return listenerBT;
    }

    public static void setIsListenerBT(boolean isListenerBT) {
        PrinterHelper.listenerBT = isListenerBT;
    }

    public static boolean isStopRead() {
        return stopRead;
    }

    public static void setStopRead(boolean stopRead) {
        // Does nothing unless the listener is active. When reading is paused (false), it sleeps
        // 200 ms, which matches the listener's 200 ms read window, so a read already in progress
        // can end before the caller starts its own read. Interruptions of the sleep are ignored.
        if (isIsListenerBT()) {
            PrinterHelper.stopRead = stopRead;
            if (!stopRead) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * @return -1 返回打印机未连接
     */
    private static int addToBuffer(byte[] command) {
        // Returns -1 when no port has been opened and drops the command. Otherwise it appends the
        // command and returns 1. Nothing is transmitted here.
        if (port == null) {
            return -1;
        }
        // The array is stored as the same reference. Changing it before print or poPrint runs
        // changes what is sent.
        dataList.add(command);
        return 1;
    }

    public interface setOnProgress {
        public void onProgress(int current);

        public void failure();
    }

    //3.1 设置纸张类型
    public static void setPageType(int lsType) {
        // Sent straight to the port, not buffered. The sequence enters settings mode, writes the
        // paper type, then saves, and must stay in that order. The three write results are
        // ignored.
        writeData(CommandData.getIntoSettingCommand());
        writeData(CommandData.getSetPageTypeCommand(lsType));
        writeData(CommandData.saveCommand());
    }

    //3.2
    public static void setSelf() {
        writeData(CommandData.getSelfCommand());
    }

    //3.3.1 设置纸张类型（CPCL）
    public static void paperTypeCPCL(int paperType) {
        // Direct write; the paper type is encoded by CommandData and the result is ignored.
        writeData(CommandData.getPaperTypeCPCLCommand(paperType));
    }

    //3.3.2 设置纸张类型（CPCL）
    public static void paperTypeCPCLPlus(int paperType) throws Exception {
        writeData(CommandData.getPaperTypeCPCLPlus(paperType));
    }

    //4.定义打印范围
    public static int printAreaSize(String pageWidth, String pageHeight, String printWidth, String printHeight, String printQuantity) throws Exception {
        // Starts a new page. Anything left in the buffer from an unfinished job is discarded
        // before the header is added, so this must be the first call of each page. Returns -1
        // without a port.
        dataList.clear();
        return addToBuffer(CommandData.getPrintAreaSizeCommand(pageWidth, pageHeight, printWidth, printHeight, printQuantity));
    }

    //5.打印
    public static int print() throws Exception {
        //-1失败
        addToBuffer(CommandData.getPrintCommand());
        //返回写入的字节数
        int i = writeData(BytesUtils.listToBytes(dataList));
        // The list is cleared even when the write fails, so a failed page is lost and must be
        // rebuilt from printAreaSize. Without a port nothing is appended and writeData returns -1.
        dataList.clear();
        return i;
    }

    //发送缓存数据，以getPoPrintCommand结束
    public static int poPrint() throws Exception {
        addToBuffer(CommandData.getPoPrintCommand());
        //返回写入的字节数
        int i = writeData(BytesUtils.listToBytes(dataList));
        // Same flow as print, but the job ends with the alternative closing command from
        // CommandData instead of the normal print command.
        dataList.clear();
        return i;
    }

    //6.1 编码 windows-874泰文 gbk中文
    public static int encoding(String code) throws Exception {
        // The global charset changes before this line is encoded. This ENCODING line and every
        // later buffered command are therefore encoded with the new charset; for example, after
        // encoding("gbk") later text calls produce GBK bytes.
        LanguageEncode = code;
        return addToBuffer(("ENCODING " + code + "\r\n").getBytes(LanguageEncode));
    }

    //6.2 纸张回退
    public static int backFeed(String index) throws Exception {
        return addToBuffer(("BACKFEED " + index + "\r\n").getBytes(LanguageEncode));
    }

    //6.3 出纸并等待取纸
    public static int form() throws Exception {
        return addToBuffer("FORM\r\n".getBytes(LanguageEncode));
    }

    //6.4 注释
    public static int note(String index) throws Exception {
        return addToBuffer(("; " + index + "\r\n").getBytes(LanguageEncode));
    }

    //6.5 结束（END）
    public static int abort() throws Exception {
        return addToBuffer("END\r\n".getBytes(LanguageEncode));
    }

    //7.1 文本打印命令
    public static int text(String type, String index, String rotate, String x, String y, String str) throws Exception {
        // Fields are joined with single spaces in the order type, font, rotation, x, y, text, then
        // CRLF. For example, arguments "T", "8", "0", "10", "20", "AB" give the line "T 8 0 10 20
        // AB".
        return addToBuffer((type + " " + index + " " + rotate + " " + x + " " + y + " " + str + "\r\n").getBytes(LanguageEncode));
    }

    //7.2 串联文本打印命令
    public static int concat(String type, String x, String y, String[] index) throws Exception {
        String lsSText = type + " " + x + " " + y + "\r\n";
        // Items are separated by spaces, and a CRLF follows every fourth item. Six items therefore
        // give one line of four and one line of two, followed by the ENDCONCAT line.
        for (int i = 0; i < index.length; i++) {
            lsSText += index[i] + " ";
            if ((i + 1) % 4 == 0) {
                lsSText += "\r\n";
            }
        }
        return addToBuffer((lsSText + "ENDCONCAT\r\n").getBytes(LanguageEncode));
    }

    //7.3 打印多行文本
    public static int ml(String index) throws Exception {
        // Adds one line of a multi-line block; endML adds the line that closes it.
        return addToBuffer((NG + index + "\r\n").getBytes(LanguageEncode));
    }

    //7.4 结束多行文本打印
    public static int endML() throws Exception {
        return addToBuffer("ENDML\r\n".getBytes(LanguageEncode));
    }

    //7.5 设置打印份数
    public static int count(String index) throws Exception {
        return addToBuffer(("COUNT " + index + "\r\n").getBytes(LanguageEncode));
    }

    //7.6 设置文字放大倍率。W 字宽 H字高
    public static int setMag(String widthMultiple, String heightMultiple) throws Exception {
        return addToBuffer(("SETMAG " + widthMultiple + " " + heightMultiple + "\r\n").getBytes(LanguageEncode));
    }

    //7.7 对齐方式
    public static int align(String align) throws Exception {
        // The alignment word, such as CENTER or LEFT, is buffered alone on its own line.
        return addToBuffer((align + "\r\n").getBytes(LanguageEncode));
    }

    //8.1打印条形码
    //num为true时在条码前后加BARCODE-TEXT设置
    public static int barcode(String codeType, String thick, String blankWidth, String height, String x, String y, String rotate, boolean num,
                              String alphabet, String font, String offset, String str) throws Exception {
        // The barcode line is built first. When num is true, it is wrapped between a BARCODE-TEXT
        // line carrying alphabet, font and offset and a BARCODE-TEXT OFF line, so the caption
        // setting ends with this barcode.
        String s = codeType + " " + thick + " " + blankWidth + " " + height + " " + x + " " + y + " " + rotate + " " + str + "\r\n";
        if (num) {
            s = "BARCODE-TEXT " + alphabet + " " + font + " " + offset + "\r\n" + s + "BARCODE-TEXT OFF\r\n";
        }
        return addToBuffer(s.getBytes(LanguageEncode));
    }


    //8.2QR码打印
    public static int printQR(String codeType, String x, String y, String type, String unit,
                              String code) throws Exception {
        // Always encoded as UTF-8, whatever LanguageEncode holds. The fields are concatenated in
        // the order codeType, x, y, type, unit, code.
        return addToBuffer((codeType + "" + x + " " + y + "" + type + "" + unit + "" + code + "").getBytes("UTF-8"));
    }

    //8.4 二维条形码打印
    public static int printPDF417(String type, String x, String y, String nX, String nY, String nC, String nN, String str) throws Exception {
        // The data string comes after a CRLF, following the line with the PDF-417 parameters.
        return addToBuffer((type + " PDF-417 " + x + " " + y + "" + nX + "" + nY + "" + nC + "" + nN + "\r\n" + str + "").getBytes(LanguageEncode));
    }

    //8.6 绘制矩形框
    public static int box(String x, String y, String x1, String y1, String nThick) throws Exception {
        return addToBuffer(("BOX " + x + " " + y + " " + x1 + " " + y1 + " " + nThick + "\r\n").getBytes(LanguageEncode));
    }

    //8.7 绘制直线
    public static int line(String x, String y, String x1, String y1, String nThick) throws Exception {
        return addToBuffer(("LINE " + x + " " + y + " " + x1 + " " + y1 + " " + nThick + "\r\n").getBytes(LanguageEncode));
    }

    //8.8 反白的范围
    public static int inverseLine(String x, String y, String x1, String y1, String nThick) throws Exception {
        return addToBuffer(("INVERSE-LINE " + x + " " + y + " " + x1 + " " + y1 + " " + nThick + "\r\n").getBytes(LanguageEncode));
    }

    //8.9 图片文件打印
    public static int expanded(String x, String y, String bmpFilePath) throws Exception {
        Bitmap mBitmap = BitmapFactory.decodeFile(bmpFilePath);
        // offset is the row width in bytes, rounded up: width 576 gives 72 and width 577 gives 73.
        // Images wider than 999 bytes (7992 pixels) or taller than 65535 rows return -1 before
        // anything is buffered.
        int offset = mBitmap.getWidth() % 8 == 0 ? (mBitmap.getWidth() / 8) : (mBitmap.getWidth() / 8 + 1);
        int nTotal = mBitmap.getHeight();
        byte nPrintData[];
        if ((offset > 999) | (nTotal > 65535)) return -1;
        nPrintData = formatBitmapFile(bmpFilePath, (byte) 0x0, (byte) 0x0);
        // The header, the raster and the closing CRLF are buffered as three entries, and only the
        // last append's result is returned. The header uses the current charset.
        addToBuffer((offset + " " + nTotal + " " + x + " " + y + " ").getBytes(LanguageEncode));
        addToBuffer(nPrintData);
        return addToBuffer("\r\n".getBytes(LanguageEncode));
    }

    //Bitmap图片打印
    public static int expanded(String x, String y, Bitmap bitmap, int halftone, int dis) throws Exception {
        byte nPrintData[];
        // Same size limits as the file version. Here the caller chooses halftone, dis is passed on
        // as the zoom ratio, and the header uses the platform default charset.
        int offset = bitmap.getWidth() % 8 == 0 ? (bitmap.getWidth() / 8) : (bitmap.getWidth() / 8 + 1);
        int nTotal = bitmap.getHeight();
        if ((offset > 999) | (nTotal > 65535)) return -1;
        nPrintData = toPrintBytes(halftone, bitmap, (byte) 0x0, dis);
        addToBuffer((offset + " " + nTotal + " " + x + " " + y + " ").getBytes());
        addToBuffer(nPrintData);
        return addToBuffer("\r\n".getBytes());
    }

    /**
     * text文字打印
     */
    public static int printText(String data) throws Exception {
        // Skips the page buffer and writes the text immediately in the current charset. Returns
        // the port's write result.
        return port.WriteData(data.getBytes(LanguageEncode));
    }

    /**
     * cpcl图片打印（Base64图片数据）
     */
    public static int printBitmapBase64(String data, int x, int y, int dis, int mode, int limit) throws Exception {
        // An empty string returns -2 before decoding. Data that decodes but is not an image makes
        // BitmapFactory return null, which printBitmapCPCL also reports as -2. Invalid Base64
        // makes Base64.decode throw.
        if (data.isEmpty()) {
            return -2;
        }
        byte[] decode = Base64.decode(data, Base64.NO_WRAP);
        return printBitmapCPCL(BitmapFactory.decodeByteArray(decode, 0, decode.length), x, y, dis, mode, limit);
    }

    /**
     * cpcl图片打印
     *
     * @param bitmap  图片
     * @param x       起始坐标
     * @param y       起始坐标
     * @param dis     半色调模式
     * @param mode    0：不压缩 1：lzo压缩 2：超过100KB时分块压缩
     * @param area    缩放比例
     * @return 1 成功，-2 bitmap为空，-1 打印机未连接，-3 数据包过大，-4 分块失败
     * @throws Exception
     */
    public static int printBitmapCPCL(Bitmap bitmap, int x, int y, int dis, int mode, int area) throws Exception {
        if (bitmap == null) {
            return -2;
        }
        // bitmap转换
        int offset = bitmap.getWidth() % 8 == 0 ? (bitmap.getWidth() / 8) : (bitmap.getWidth() / 8 + 1);
        int height = bitmap.getHeight();
        byte[] data = toPrintBytes(dis, bitmap, (byte) 0x0, area);
        int packSize = data.length;
        //100KBを基準
        int standardSize = 1024 * 100;
        int lineNum = 0;
        List<byte[]> pieces = null;
        if (mode == 2) {
            //100KB超える分割
            if (packSize > standardSize) {
                // Pieces hold whole rows. For offset 72, lineNum is 102400 / 72 = 1422 rows, so
                // each piece is 1422 * 72 = 102384 bytes and the last piece holds the remainder.
                lineNum = standardSize / offset;
                pieces = Tools.addBytesToList(data, lineNum * offset);
                Log.d(Print, "printBitmapCPCL-->addBytesToList size: " + pieces.size());
            } else {
                // Images at or under the threshold fall back to a single LZO block (mode 1).
                mode = 1;
                Log.d(Print, "printBitmapCPCL-->packSize<100K");
            }

        }
        //----圧縮メソット
        //圧縮後のパッケージ(Byte)判断・圧縮後大きいか同じになる可能性あり
        byte[] outData = new byte[data.length * 2];//圧縮
        // outLen[0] stays 0 unless compression runs. In mode 0 the size check below therefore
        // measures only the raw data.
        int[] outLen = new int[1];//圧縮後、サイズ
        if (mode == 1) {
            //---------lzo
            byte[] workMem = new byte[64000];
            // A new compressor and a 64000-byte work buffer are created for each call.
            LZOCompress lzoCompress = new LZOCompress();
            int result = lzoCompress.lzoCompressData(data, data.length, outData, outLen, workMem);
            Log.d("TAG", "lzoCompressData：" + outLen[0] + "Data:" + data.length + "result:" + result);
        }
        //分割しない場合、サイズ上限をチェック
        if (mode != 2 && outLen[0] + data.length > 1024 * 300) {
            // Unsplit jobs are limited to 307200 bytes counting raw plus compressed size. For
            // example, a 200000-byte raster that compresses to 120000 bytes totals 320000 and
            // returns -3.
            return -3;
        }
        // The connection check comes after conversion and compression, so an unconnected call
        // still does that work before returning -1.
        if (port == null) {
            return -1;
        }
        if (outLen[0] > data.length || mode == 0) {
            //------lzo圧縮しないで、送信
            addToBuffer((offset + " " + height + " " + x + " " + y + " ").getBytes());
            // Uncompressed form: a header of row bytes, height, x and y, followed directly by the
            // raster. This form is also used when LZO output came out longer than the input.
            addToBuffer(data);
            addToBuffer("\r\n".getBytes());
        } else {
            //------lzo圧縮して、送信
            if (mode == 1) {
                //lzo圧縮
                byte[] outDataDis = new byte[outLen[0]];
                // Copies only the valid prefix of outData, because that buffer is twice the input
                // length.
                System.arraycopy(outData, 0, outDataDis, 0, outLen[0]);
                // The compressed header adds the compressed length and ends with CRLF before the
                // payload.
                addToBuffer((offset + " " + height + " " + x + " " + y + " " + outLen[0] + "\r\n").getBytes());
                addToBuffer(outDataDis);
                addToBuffer("\r\n".getBytes());
            } else if (mode == 2) {
                // Returns -4 when splitting produced no pieces.
                if (pieces == null || pieces.size() == 0) {
                    return -4;
                }
                for (int i = 0; i < pieces.size(); i++) {
                    //---------lzo
                    byte[] workMem = new byte[64000];
                    LZOCompress lzoCompress = new LZOCompress();
                    // Each piece is compressed on its own into the shared outData buffer. This
                    // overwrites the previous piece's output, which was already copied out.
                    lzoCompress.lzoCompressData(pieces.get(i), pieces.get(i).length, outData, outLen, workMem);
                    //圧縮後中身
                    byte[] outDataDis = new byte[outLen[0]];
                    System.arraycopy(outData, 0, outDataDis, 0, outLen[0]);
                    // Each block gets its own row count and a y offset advanced by whole pieces.
                    // With lineNum 1422 and y 0, blocks start at rows 0, 1422 and 2844; a short
                    // last piece reports its own row count.
                    addToBuffer((offset + " " + pieces.get(i).length / offset + " " + x + " " + (y + i * lineNum) + " " + outLen[0] + "\r\n").getBytes());
                    addToBuffer(outDataDis);
                    addToBuffer("\r\n".getBytes());
                }
            }

        }
        // 1 means the commands were buffered; nothing is sent until print or poPrint runs.
        return 1;
    }

    //设置对比度
    public static int contrast(String index) throws Exception {
        return addToBuffer(("CONTRAST " + index + "\r\n").getBytes(LanguageEncode));
    }

    //9.1 设置打印速度
    public static int speed(String index) throws Exception {
        return addToBuffer(("SPEED " + index + "\r\n").getBytes(LanguageEncode));
    }

    //设置脱机循环打印间 隔时间
    public static int setSp(String index) throws Exception {
        return addToBuffer(("SETSP " + index + "\r\n").getBytes(LanguageEncode));
    }

    //9.2 设置打印一页前要走过的纸张距离
    public static int preFeed(String index) throws Exception {
        return addToBuffer(("PREFEED " + index + "\r\n").getBytes(LanguageEncode));
    }

    //9.3 设置打印一页后要走过的纸张距离
    public static int postFeed(String index) throws Exception {
        return addToBuffer(("POSTFEED " + index + "\r\n").getBytes(LanguageEncode));
    }

    //9.4 设置支持多国语言
    public static int country(String index, String str) throws Exception {
        // Both arguments must be non-empty; otherwise -1 is returned and the charset is left
        // unchanged.
        if (TextUtils.isEmpty(index) || TextUtils.isEmpty(str)) {
            return -1;
        }
        // The charset switches before the COUNTRY line is encoded, so that line and all later
        // buffered text use str.
        LanguageEncode = str;
        if ("".equals(index)) {
            setKhmerSwitch(true);
            return setKhmerOrder();
        }
        if ("".equals(index)) {
            byte[] key = Tools.intTo2Bytes(310);
            byte[] value = new byte[]{2};
            writeData(CommandData.commandSetKey(key, 1, value));
        }
        return addToBuffer(("COUNTRY " + index + "\r\n").getBytes(LanguageEncode));
    }

    //9.5 设置打印完成后的蜂鸣次数
    public static int beep(String index) throws Exception {
        return addToBuffer(("BEEP " + index + "\r\n").getBytes(LanguageEncode));
    }

    //9.6 下划线效果
    public static int underLine(boolean state) throws Exception {
        return addToBuffer((state ? "UNDERLINE ON\r\n" : "UNDERLINE OFF\r\n")
                .getBytes(LanguageEncode));
    }

    //9.7 在当前行停留指定时间
    public static int wait(String index) throws Exception {
        return addToBuffer(("WAIT " + index + "\r\n").getBytes(LanguageEncode));
    }

    //9.8 设置打印宽度
    public static int pageWidth(String index) throws Exception {
        // Only the argument and CRLF are buffered, so the caller supplies the complete command
        // text.
        return addToBuffer((index + "\r\n").getBytes(LanguageEncode));
    }

    //10 行模式打印（直接发送）
    //1 设置换行高度
    public static int setLF(String index) throws Exception {
        // Line-mode commands carry their own "! U1" prefix and are written immediately, outside
        // the page buffer, so they do not need printAreaSize.
        String commandText = "! U1 SETLF " + index + "\r\n";
        return port.WriteData(commandText.getBytes(LanguageEncode));
    }

    //2 设置字体大小
    public static int setLP(String index, String textSize, String inc) throws Exception {
        String commandText = "! U1 SETLP " + index + " " + textSize + " " + inc + "\r\n";
        return port.WriteData(commandText.getBytes(LanguageEncode));
    }

    //3 设置加粗参数
    public static int rowSetBold(String index) throws Exception {
        String commandText = "! U1 SETBOLD " + index + "\r\n";
        return port.WriteData(commandText.getBytes(LanguageEncode));
    }

    //3 设置左边距
    public static int rowSetX(String index) throws Exception {
        String commandText = "! U1 LMARGIN " + index + "\r\n";
        return port.WriteData(commandText.getBytes(LanguageEncode));
    }

    //11.1
    public static int printData(String data) throws Exception {
        //11.1 打印数据
        return port.WriteData(data.getBytes(LanguageEncode));
    }

    //11.2 数据加粗
    public static int setBold(String data) throws Exception {
        return addToBuffer(("SETBOLD " + data + "\r\n").getBytes(LanguageEncode));
    }


    //12.1 获取打印机状态

    public static int getPrinterStatus() throws Exception {
        // Pauses the disconnect listener, then discards pending input with 50 ms reads until one
        // comes back empty, so an old reply is not taken as the status.
        setStopRead(false);
        while (port.ReadDataMillisecond(50).length > 0) {
        }
        byte[] command = new byte[2];
        command[0] = 0x1b;
        command[1] = 0x68;
        int send = port.WriteData(command);
        if (send > 0) {
            // The last byte of the reply is the status, returned as 0 to 255. An empty reply or a
            // failed send gives -1. stopRead is restored on every normal return path.
            byte[] bytesPrinterStatus = port.ReadData(3);
            setStopRead(true);
            if (bytesPrinterStatus.length > 0) {
                logcat(byteToHex(bytesPrinterStatus));
                return bytesPrinterStatus[bytesPrinterStatus.length - 1] & 0xFF;
            } else {
                return -1;
            }
        }
        setStopRead(true);
        return -1;

    }


    public static int printTL(String ixLeft, String ixRight, String ixLine, int type, String iX, String iY, String text) throws Exception {
        // The output order is type, line, left, right, x, y, text, which differs from the order of
        // the parameters.
        return addToBuffer((type + " " + ixLine + " " + ixLeft + " " + ixRight + " " + iX + " " + iY + " " + text + "\r\n").getBytes(LanguageEncode));
    }

    //自動行
    public static int autLinePlus(String ix, String iY, String ixLine, int type, boolean bold, boolean heightTime, String iText) throws Exception {
        // Bold and double size are buffered before the line and reset (SETBOLD 0, SETMAG 1 1)
        // after it, so later commands are back at normal size. The call places ix and iY in the
        // left and right fields, "0" in the line field and ixLine as the y coordinate.
        if (bold) {
            setBold("1");
        }
        if (heightTime) {
            setMag("2", "2");
        }
        int i = printTL(ix, iY, "0", type, "0", ixLine, iText);
        if (bold) {
            setBold("0");
        }
        if (heightTime) {
            setMag("1", "1");
        }
        return i;
    }

    //自動行高さ算出
    public static int getAutLineHeight(String ixLeft, String iYLine, int iXextentHeight, int type, boolean bold, boolean heightTime, String iText) throws Exception {
        //3、4、8、55以外のフォントは8として扱う
        if (((type == 3) || (type == 4) || (type == 8) || (type == 55)) != true) {
            type = 8;
        }
        // fontX is the cell height in dots of the chosen font, for example 24 for font 8, 20 for
        // font 3, 32 for font 4 and 16 for font 55.
        int fontX = 24;
        switch (type) {
            case 0:
                fontX = 24;
                if (LanguageEncode == "windows-874") {
                    fontX = 48;
                }
                break;
            case 1:
                fontX = 17;
                if (LanguageEncode == "windows-874") {
                    fontX = 24;
                }
                break;
            case 2:
                fontX = 8;
                break;
            case 3:
                fontX = 20;
                break;
            case 4:
                fontX = 32;
                break;
            case 8:
                fontX = 24;
                break;
            case 55:
                fontX = 16;
                break;
            default:
                break;
        }
        // The width is raised to at least one character cell (two when doubled), so lineWords is
        // never zero.
        if (heightTime) {
            if (iXextentHeight < fontX * 2) {
                iXextentHeight = fontX * 2;
            }
        } else {
            if (iXextentHeight < fontX) {
                iXextentHeight = fontX;
            }
        }
        //一行文字数
        int lineWords;
        // lineWords is a byte budget per line, not a character count. Width 240 with font 8 gives
        // 240 / 24 * 2 = 20 bytes, so a character that encodes to two bytes uses two units.
        if (heightTime) {
            lineWords = iXextentHeight / (fontX * 2) * 2;
        } else {
            lineWords = iXextentHeight / (fontX) * 2;
        }
        String[] lsText = new String[iText.length()];
        String addText = NG;
        //取得一行文字列表
        ArrayList<String> cutLineText = new ArrayList<>();
        //一行文字コード数
        int lineCode = 0;
        //改行する場所・前行の切った位置取得
        for (int i = 0; i < iText.length(); i++) {
            // A line closes as soon as its byte count reaches the budget. A multi-byte character
            // that crosses the limit stays on the line, so a line can slightly exceed the budget.
            lsText[i] = iText.charAt(i) + NG;
            //一文字コード番数取得
            lineCode += lsText[i].getBytes(LanguageEncode).length;
            addText += lsText[i];
            if (lineCode >= lineWords) {
                cutLineText.add(addText);
                addText = NG;
                lineCode = 0;
            }
        }
        // The unfinished tail becomes the last line. Empty text produces no lines and a height of
        // 0.
        if (!TextUtils.isEmpty(addText)) {
            cutLineText.add(addText);
        }

        // Example: 50 single-byte characters with a 20-byte budget split into 20, 20 and 10,
        // giving 3 * 24 = 72 dots, or 144 when doubled. The splitting must match autLine exactly
        // so the reserved height equals the printed lines.
        int heightAdd = (cutLineText.size()) * (fontX);
        if (heightTime) {
            heightAdd *= 2;
        }
        return heightAdd;
    }


    //自動附き行
    public static int autLine(String ixLeft, String iYLine, int iXextentHeight, int type, boolean bold, boolean heightTime, String iText) throws Exception {
        //3、4、8、55以外のフォントは8として扱う
        if (((type == 3) || (type == 4) || (type == 8) || (type == 55)) != true) {
            type = 8;
        }
        int fontX = 24;
        switch (type) {
            case 0:
                fontX = 24;
                if (LanguageEncode == "windows-874") {
                    fontX = 48;
                }
                break;
            case 1:
                fontX = 17;
                if (LanguageEncode == "windows-874") {
                    fontX = 24;
                }
                break;
            case 2:
                fontX = 8;
                break;
            case 3:
                fontX = 20;
                break;
            case 4:
                fontX = 32;
                break;
            case 8:
                fontX = 24;
                break;
            case 55:
                fontX = 16;
                break;
            default:
                break;
        }
        if (heightTime) {
            if (iXextentHeight < fontX * 2) {
                iXextentHeight = fontX * 2;
            }
        } else {
            if (iXextentHeight < fontX) {
                iXextentHeight = fontX;
            }
        }
        //一行文字数
        int lineWords;
        if (heightTime) {
            lineWords = iXextentHeight / (fontX * 2) * 2;
        } else {
            lineWords = iXextentHeight / (fontX) * 2;
        }
        // Splits the text the same way getAutLineHeight does, then emits one TEXT line per piece.
        String[] lsText = new String[iText.length()];
        String addText = NG;
        String addPrint = NG;
        //取得一行文字列表
        ArrayList<String> cutLineText = new ArrayList<>();
        //一行文字コード数
        int lineCode = 0;
        //改行する場所・前行の切った位置取得
        for (int i = 0; i < iText.length(); i++) {
            lsText[i] = iText.charAt(i) + NG;
            //一文字コード番数取得
            lineCode += lsText[i].getBytes(LanguageEncode).length;
            addText += lsText[i];
            if (lineCode >= lineWords) {
                cutLineText.add(addText);
                addText = NG;
                lineCode = 0;
            }
        }
        if (!TextUtils.isEmpty(addText)) {
            cutLineText.add(addText);
        }
        //按行生成TEXT命令
        for (int i = 0; i < cutLineText.size(); i++) {
            // Lines are stacked by the font height. Starting at y 100 with font 8 doubled, they go
            // to 100, 148 and 196.
            int addLine = Integer.valueOf(iYLine) + (i * fontX * (heightTime ? 2 : 1));
            // Every line uses the normalised font number and rotation 0.
            addPrint += ("TEXT " + type + " " + "0" + " " + ixLeft + " " + addLine + " " + cutLineText.get(i) + "\r\n");
        }

        // Size and bold settings go into the buffer before the single block of TEXT lines and are
        // reset after it. The buffer order is SETMAG, SETBOLD, the TEXT lines, SETMAG 1 1, SETBOLD
        // 0.
        if (heightTime) {
            setMag("2", "2");
        }
        if (bold) {
            setBold("1");
        }
        int iPrint = addToBuffer(addPrint.getBytes(LanguageEncode));
        if (heightTime) {
            setMag("1", "1");
        }
        if (bold) {
            setBold("0");
        }
        return iPrint;
    }

    //居中文字：根据字体宽度计算起始坐标
    private static int centerText(String printType, String ixLeft, String iYLine, int iXextentHeight, int fontType, boolean bold, String iText) throws Exception {
        // Here fontX is the advance per encoded byte. Font 1 maps to 3, and fonts not listed keep
        // 24.
        int fontX = 24;
        switch (fontType) {
            case 1:
                fontX = 3;
                break;
            case 2:
                fontX = 24;
                break;
            case 3:
                fontX = 20;
                break;
            case 4:
                fontX = 32;
                break;
            case 8:
                fontX = 24;
                break;
            case 55:
                fontX = 16;
                break;
            default:
                break;
        }
        String addPrint;
        if (printType.equals(TEXT)) {
            int iIntervalX = 0;
            if (bold) {
                // The bold flag selects a full cell per byte; the default is half a cell. For
                // width 576, left 0, font 8 and 10 bytes, the half-cell form gives (576 - 120) / 2
                // = 228 and the full-cell form gives (576 - 240) / 2 = 168.
                iIntervalX = (int) ((iXextentHeight - (float) iText.getBytes(NG).length * fontX) / 2.0F + Integer.valueOf(ixLeft));
            } else {
                iIntervalX = (int) ((iXextentHeight - (float) iText.getBytes(NG).length * fontX / 2.0F) / 2.0F + Integer.valueOf(ixLeft));
            }
            addPrint =
                    ("TEXT " + fontType + " " + "0" + " " + iIntervalX + " " + iYLine + " " + iText + "\r\n");
        } else {
            // Modes other than TEXT centre along y instead of x and emit printType itself as the
            // command word.
            int iIntervalY = 0;
            if (bold) {
                iIntervalY = (int) ((iXextentHeight - (float) iText.getBytes(NG).length * fontX) / 2.0F + Integer.valueOf(iYLine));
            } else {
                iIntervalY = (int) ((iXextentHeight - (float) iText.getBytes(NG).length * fontX / 2.0F) / 2.0F + Integer.valueOf(iYLine));
            }
            addPrint =
                    (printType + " " + fontType + " " + "0" + " " + ixLeft + " " + iIntervalY + " " + iText + "\r\n");
        }
        return addToBuffer(addPrint.getBytes(LanguageEncode));
    }

    //自動中央揃え（フォント幅設定）
    public static int autCenter(String printType, String ixLeft, String iYLine, int iXextentHeight, int fontType, String iText) throws Exception {
        // Same font table and formula as centerText, without the bold case: always half a cell per
        // byte.
        int fontX = 24;
        switch (fontType) {
            case 1:
                fontX = 3;
                break;
            case 2:
                fontX = 24;
                break;
            case 3:
                fontX = 20;
                break;
            case 4:
                fontX = 32;
                break;
            case 8:
                fontX = 24;
                break;
            case 55:
                fontX = 16;
                break;
            default:
                break;
        }
        String addPrint;
        if (printType.equals(TEXT)) {
            int iIntervalX = (int) ((iXextentHeight - (float) iText.getBytes(NG).length * fontX / 2.0F) / 2.0F + Integer.valueOf(ixLeft));
            addPrint =
                    ("TEXT " + fontType + " " + "0" + " " + iIntervalX + " " + iYLine + " " + iText + "\r\n");
        } else {
            int iIntervalY = (int) ((iXextentHeight - (float) iText.getBytes(NG).length * fontX / 2.0F) / 2.0F + Integer.valueOf(iYLine));
            addPrint =
                    (printType + " " + fontType + " " + "0" + " " + ixLeft + " " + iIntervalY + " " + iText + "\r\n");
        }
        return addToBuffer(addPrint.getBytes(LanguageEncode));
    }


    //自定义参数打印（CPCL）
    public static int printTextCPCL(String ptTextType, int size, String x, String y, String text, int param, boolean center, int width) throws Exception {
        int lineHeight;
        // lineHeight is the font size in dots, except that size 1 is treated as 24.
        if (size == 1) {
            lineHeight = 24;
        } else {
            lineHeight = size;
        }
        // param: 反白：2  倍宽：4  倍高：8  加粗：1
        boolean isBold = false;//加粗
        boolean isInverse = false;//反白
        boolean isExtraWidth = false;//倍宽
        boolean isExtraHeight = false;//倍高

        // param is a bit set; for example, 5 selects bold and double width, and 15 selects all
        // four effects.
        if ((param & 0x0001) == 1) isBold = true;
        if ((param & 0x0002) == 2) isInverse = true;
        if ((param & 0x0004) == 4) isExtraWidth = true;
        if ((param & 0x0008) == 8) isExtraHeight = true;
        //先设置加粗模式
        if (isBold) setBold("1");
        //设置打印倍数
        if (isExtraHeight) {
            // When both doubling flags are set, SETMAG 1 2, SETMAG 2 1 and then SETMAG 2 2 are all
            // buffered in that order before the text.
            setMag("1", "2");
        }

        if (isExtraWidth) {
            setMag("2", "1");
        }
        if (isExtraWidth && isExtraHeight) {
            setMag("2", "2");
        }
        // Sizes 1, 16, 24 and 48 select fonts 1, 55, 8 and 4. Any other size falls back to font
        // 55, while lineHeight still equals the size.
        String font = "55";
        switch (size) {
            case 1:
                font = "1";
                break;
            case 16:
                font = "55";
                break;
            case 24:
                font = "8";

                break;
            case 48:
                font = "4";
                break;
            default:
                break;
        }
        if (center) {
            // The double-width flag, not the bold flag, is passed as centerText's bold argument,
            // so centring counts a full cell per byte when the text is doubled in width.
            centerText(ptTextType, x, y, width, Integer.valueOf(font), isExtraWidth, text);
        } else {
            text(ptTextType, font + NG, "0", x, y, text);
        }

        if (isExtraHeight | isExtraWidth) {
            setMag("1", "1");
        }
        //反白
        if (isInverse) {
            // Horizontal band: with x 10, size 24 and 5 bytes at normal width, it ends at 10 + 5 *
            // 24 / 2 = 70. The thickness is the line height, doubled when tall. Centred text runs
            // the band to an x equal to width.
            if (ptTextType.equals(TEXT)) {
                float iX;
                if (isExtraWidth) {
                    iX = Integer.valueOf(x) + (float) text.getBytes(NG).length * lineHeight;
                } else {
                    iX = Integer.valueOf(x) + (float) text.getBytes(NG).length * lineHeight / 2.0F;
                }
                if (isExtraHeight) {
                    if (center) {
                        inverseLine(x, y, "" + width, y, "" + lineHeight * 2);
                    } else {
                        inverseLine(x, y, "" + iX, y, "" + lineHeight * 2);
                    }
                } else if (center) {
                    inverseLine(x, y, "" + width, y, "" + lineHeight);
                } else {
                    inverseLine(x, y, "" + iX, y, "" + lineHeight);
                }
            } else {
                // Vertical band: it sits one line height left of x (doubled when tall) and runs
                // along y. With x 300, y 50, size 24 and 4 bytes, the band is at x 276 from y 50
                // to 98; centred text extends to y + width.
                int iX = 0;
                float iY;
                if (isExtraWidth) {
                    iY = Integer.valueOf(y) + (float) text.getBytes(NG).length * lineHeight;
                } else {
                    iY = Integer.valueOf(y) + (float) text.getBytes(NG).length * lineHeight / 2.0F;
                }
                if (isExtraHeight) {
                    lineHeight = lineHeight * 2;
                    iX = Integer.valueOf(x) - lineHeight;
                    if (center) {
                        inverseLine(iX + NG, y, iX + NG, (width + Integer.valueOf(y)) + NG, lineHeight + NG);
                    } else {
                        inverseLine(iX + NG, y, iX + NG, iY + NG, lineHeight + NG);
                    }
                } else {
                    iX = Integer.valueOf(x) - lineHeight;
                    if (center) {
                        inverseLine(iX + NG, y, iX + NG, (width + Integer.valueOf(y)) + NG, lineHeight + NG);
                    } else {
                        inverseLine(iX + NG, y, iX + NG, iY + NG, lineHeight + NG);
                    }
                }

            }

        }
        //加粗
        if (isBold) {

            setBold("0");
        }
        // Always returns 0; the results of the buffered appends are not reported.
        return 0;
    }

    //按当前编码打印文字
    public static int printCodepageTextCPCL(String ptTextType, int size, String x, String y, String text, int param) throws Exception {
        int lineHeight, fontType;
        // Size 1 uses font 1 with line height 17; other sizes use font 0 with 24. Under
        // windows-874 these become 24 and 48.
        if (size == 1) {
            fontType = 1;
            lineHeight = 17;
            if ("windows-874".equals(LanguageEncode)) {
                lineHeight = 24;
            }
        } else {
            lineHeight = 24;
            fontType = 0;
            if ("windows-874".equals(LanguageEncode)) {
                lineHeight = 48;
            }
        }
        // param: 反白：2  倍宽：4  倍高：8  加粗：1
        boolean isBold = false;//加粗
        boolean isInverse = false;//反白
        boolean isExtraWidth = false;//倍宽
        boolean isExtraHeight = false;//倍高

        if ((param & 0x0001) == 1) isBold = true;
        if ((param & 0x0002) == 2) isInverse = true;
        if ((param & 0x0004) == 4) isExtraWidth = true;
        if ((param & 0x0008) == 8) isExtraHeight = true;
        //先设置加粗模式
        if (isBold) setBold("1");
        //设置打印倍数
        if (isExtraHeight) {
            setMag("1", "2");
        }

        if (isExtraWidth) {
            setMag("2", "1");
        }
        if (isExtraWidth && isExtraHeight) {
            setMag("2", "2");
        }

        text(ptTextType, fontType + NG, "0", x, y, text);
        if (isExtraHeight | isExtraWidth) {
            setMag("1", "1");
        }
        //反白
        if (isInverse) {
            //泰文编码下字符宽度取行高的一半
            int charWidth = "windows-874".equals(LanguageEncode) ? (lineHeight / 2) : lineHeight;
            // Under windows-874 each byte counts as half the line height. At the larger size that
            // is 24, so 6 bytes at normal width end the band at x + 6 * 24 / 2 = x + 72.
            if (ptTextType.equals(TEXT)) {
                float iX;
                if (isExtraWidth) {
                    iX = Integer.valueOf(x) + (float) text.getBytes(LanguageEncode).length * charWidth;
                } else {
                    iX = Integer.valueOf(x) + (float) text.getBytes(LanguageEncode).length * charWidth / 2.0F;
                }
                if (isExtraHeight)
                    inverseLine(x, y, iX + NG, y, 2 * lineHeight + NG);
                else
                    inverseLine(x, y, iX + NG, y, lineHeight + NG);
            } else {
                // Vertical text puts the band one or two line heights left of x, matching the
                // doubled height, and runs it from y over the text's length.
                int iX;
                float iY;
                if (isExtraWidth) {
                    iY = Integer.valueOf(y) + (float) text.getBytes(LanguageEncode).length * charWidth;

                } else {
                    iY = Integer.valueOf(y) + (float) text.getBytes(LanguageEncode).length * charWidth / 2.0F;
                }
                if (isExtraHeight) {
                    iX = Integer.valueOf(x) - 2 * lineHeight;
                    inverseLine(iX + NG, y, iX + NG, iY + NG, 2 * lineHeight + NG);
                } else {
                    iX = Integer.valueOf(x) - lineHeight;

                    inverseLine(iX + NG, y, iX + NG, iY + NG, lineHeight + NG);
                }
            }

        }
        //加粗
        if (isBold) {
            setBold("0");
        }
        return 0;

    }

    /**
     * 6.6 反向走纸指定长度
     */
    public static int reverseFeed(int index) throws Exception {
        // Direct ESC e n write. n is cast to a byte, so values above 255 wrap; for example, 300 is
        // sent as 44.
        return writeData(new byte[]{0x1B, 0x65, (byte) index});
    }

    public static int writeData(byte[] data) {
        // Returns -1 without a port or for null or zero-length data. Otherwise it returns whatever
        // the port's WriteData reports.
        if (port != null && data != null && data.length != 0) {
            return port.WriteData(data);
        } else {
            return -1;
        }
    }

    public static byte[] readData(int timeout) throws Exception {
        // Returns null when no port has been opened. Callers that index the result need a port to
        // be open first.
        if (port == null) {
            return null;
        } else {
            return port.ReadData(timeout);
        }
    }

    public static byte[] readDataMillisecond(int timeout) throws Exception {
        if (port == null) {
            return null;
        } else {
            return port.ReadDataMillisecond(timeout);
        }
    }

    public static String portType() {
        return portType;
    }

    public static boolean isOpened() {
        return opened;
    }

    /**
     * Changes only the flag; the port itself is not touched.
     */
    public static void setIsPortOpen(boolean status) {
        opened = status;
    }

    /**
     * 使用蓝牙连接
     */
    public static int portOpenBT(Context context, String address) throws Exception {
        // Replaces the shared port; the previous one is not closed here. opened records whether
        // OpenPort returned 0, and the raw result is returned.
        port = new BTOperator(context, PRINT_NAME);
        int result = port.OpenPort(address);
        if (result == 0) {
            opened = true;
        } else {
            opened = false;
        }
        portType = "Bluetooth";
        return result;
    }

    //通过TCP协议 连接打印机  用在连接网络打印机
    public static int portOpenWIFI(Context context, String address) throws Exception {
        port = new WiFiOperator(context, PRINT_NAME);
        // Always connects to TCP port 9100, the usual raw printing port.
        int result = port.OpenPort(address, "9100");
        if (result == 0) {
            opened = true;
        } else {
            opened = false;
        }
        portType = "WIFI";
        return result;
    }

    /**
     * 使用USB线连接
     */
    public static int portOpenUSB(Context context, UsbDevice usbDevice) throws Exception {
        // Returns -2 for a missing device. portType is set before OpenPort runs, so it reads USB
        // even when opening fails.
        if (usbDevice == null) {
            return -2;
        }
        port = new USBOperator(context, PRINT_NAME);
        portType = "USB";
        int result = port.OpenPort(usbDevice);
        if (result == 0) {
            opened = true;
        } else {
            opened = false;
        }
        return result;
    }

    /**
     * 打开端口：用 "," 分开
     * 蓝牙：Bluetooth,Mac
     * 失败返回-1
     */
    public static int portOpen(String address) throws Exception {
        // The address is split on commas. Strings of four or fewer characters after trimming are
        // rejected with -1.
        if (address.trim().length() <= 4) {
            return -1;
        }
        String[] ps = address.split(",");
        int result = 0;
        if (ps[0].equals("Bluetooth")) {
            if (ps.length != 2) {
                return -1;
            }
            // Uses the context and name from the constructor, so a PrinterHelper must be built
            // first, and applies the BLE flag before opening.
            port = new BTOperator(context, printerName);
            port.IsBLEType(bleType);
            result = port.OpenPort(ps[1]);
            if (result == 0) {
                opened = true;
            } else {
                opened = false;
            }
            portType = "Bluetooth";
        } else if (ps[0].equals("")) {
            // The Wi-Fi branch requires exactly three comma fields: the prefix, the host and the
            // port.
            if (ps.length != 3) {
                return -1;
            }
            port = new WiFiOperator(context, printerName);
            result = port.OpenPort(ps[1], ps[2]);
            if (result == 0) {
                opened = true;
            } else {
                opened = false;
            }
            portType = "";
            // Unlike the Bluetooth branch, which returns OpenPort's raw result, this branch
            // reduces the result to 0 or -1.
            if (opened) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
        return result;
    }

    public static int portOpen(UsbDevice usbDevice) throws Exception {
        // Returns -1, not the -2 used by portOpenUSB, for a missing device.
        if (usbDevice == null) {
            return -1;
        }
        port = new USBOperator(context, printerName);
        portType = "USB";
        int result = port.OpenPort(usbDevice);
        if (result == 0) {
            opened = true;
        } else {
            opened = false;
        }
        return result;
    }

    // --------------------------------------------- 打开关闭端口
    public static boolean portClose() throws Exception {
        // With no port, the result counts as closed: true is returned and opened becomes false.
        // Otherwise opened is the inverse of what ClosePort reports.
        boolean isClose = true;
        if (port != null) {
            isClose = port.ClosePort();
        }
        opened = !isClose;
        return isClose;
    }

    // --------------------------------------------- 格式转换

    /**
     * 设置打印图片
     *
     * @param halftone   半色调模式
     * @param bitmap     bitmap图片
     * @param scaleValue 缩放模式
     * @param zoomRatio  缩放比例
     * @return 打印数据
     * @throws Exception
     */
    private static byte[] toPrintBytes(int halftone, Bitmap bitmap,
                                       byte scaleValue, int zoomRatio) throws Exception {
        // Only reorders the arguments and narrows halftone to a byte; zoomRatio is passed through
        // unchanged.
        return formatBitmap(bitmap, (byte) halftone, scaleValue, zoomRatio);
    }

    /**
     * 把图片文件转换成打印需要的格式
     *
     * @param bmpFilePath 图片路径
     * @param cPrnDensity 半色调模式
     * @param cScaleVal   缩放模式
     * @return 打印数据
     */
    private static byte[] formatBitmapFile(String bmpFilePath,
                                           byte cPrnDensity, byte cScaleVal) throws Exception {
        // Decodes the file and converts it with a zoom ratio of 0.
        Bitmap mBitmap = BitmapFactory.decodeFile(bmpFilePath);
        return toPrintBytes(cPrnDensity, mBitmap, cScaleVal, 0);
    }

    /**
     * 把图片格式转换成打印需要的格式(位图处理)
     *
     * @param bitmapSrc        图片
     * @param Mode             半色调模式
     * @param iOffsetMultiples 缩放模式
     * @param iZoomRatio       缩放比例
     * @return 返回转换以后的数据
     */
    private static byte[] formatBitmap(Bitmap bitmapSrc, byte Mode,
                                       byte iOffsetMultiples, int iZoomRatio) {
        // A new PrinterDataCore is configured for each image, so no conversion settings carry over
        // between calls.
        PrinterDataCore pdcPrinter = new PrinterDataCore();
        pdcPrinter.HalftoneMode = Mode;
        pdcPrinter.ScaleMode = iOffsetMultiples;
        return pdcPrinter.PrintDataFormat(bitmapSrc, iZoomRatio);
    }

    public static boolean printBinaryFile(String filePath) throws Exception {
        // Loads the whole file into memory and writes it in one call, skipping the page buffer.
        // Returns false for an unreadable file or a write result of -1.
        byte[] mFileBytes = readFileBytes(filePath);//加载打印文件数据到字节数组
        if (mFileBytes == null) {
            return false;
        }
        return port.WriteData(mFileBytes) != -1;
    }

    private static byte[] readFileBytes(String filePath) {
        byte[] bytes = null;
        File file;
        try {
            // A null path is the only input that makes new File throw here. That case, and
            // missing, non-regular or unreadable files, all return null.
            file = new File(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // Reads 1024-byte blocks until read returns -1 or 0. A read error leaves bytes null,
            // and try-with-resources closes the stream in every case.
            while ((len = is.read(buffer)) > 0) {
                byteStream.write(buffer, 0, len);
            }
            bytes = byteStream.toByteArray();
            byteStream.flush();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static void openEndStatic(boolean status) throws Exception {
        // Writes one of two commands directly, depending on status; the results are ignored.
        if (status) {
            writeData(new byte[]{});
        } else {
            writeData(new byte[]{});
        }

    }

    public static int getEndStatus(int count) throws Exception {
        int lastIndexOf = -1;
        byte[] endStatus = null;
        // Keeps reading until the marker shows up in the hex form. Only the latest chunk is kept,
        // so a marker split across two reads is not found. An empty read returns -1.
        while (lastIndexOf == -1) {
            endStatus = readData(count);
            if (endStatus.length == 0) {
                logcat("获取状态超时");
                return -1;
            }
            String endStatusHex = byteToHex(endStatus);
            logcat("打印完成时状态：" + endStatusHex);
            lastIndexOf = endStatusHex.lastIndexOf(END_STATUS);
            logcat("lastIndexOf：" + lastIndexOf);
        }
        // The hex position divided by three gives the marker's byte index, and the byte after it
        // is returned. That byte is sign-extended, so values above 127 come back negative, unlike
        // getPrinterStatus.
        return endStatus[lastIndexOf / 3 + 1];
    }

    //获取打印机名字
    public static String getPrintName() throws Exception {
        int lastIndexOf = -1;
        byte[] s = null;
        if (writeData(new byte[]{}) <= 0) {
            return NG;
        }
        // Reads until the marker appears in the hex form of the latest chunk. An empty read
        // returns the placeholder value.
        while (lastIndexOf == -1) {
            s = readData(3);
            if (s.length == 0) {
                return NG;
            }
            String hex = byteToHex(s);
            logcat("" + hex);
            lastIndexOf = hex.lastIndexOf("");
        }
        String str = new String(s);
        // Returns the text after the marker position, with the final character dropped.
        return str.substring(lastIndexOf + 1, str.length() - 1);
    }

    //获取打印机型号
    public static String getPrintModel() throws Exception {
        int lastIndexOf = -1;
        byte[] s = null;
        String str;
        String hex;
        if (printText("") <= 0) {
            return NG;
        }
        // Same read-until-marker loop as getPrintName, searching for "56" in the hex form.
        while (lastIndexOf == -1) {
            s = readData(3);
            if (s.length == 0) {
                return NG;
            }
            hex = byteToHex(s);
            logcat("" + hex);
            lastIndexOf = hex.lastIndexOf("56");
        }
        str = new String(s);
        // The result starts at the marker position and drops the final character.
        return str.substring(lastIndexOf, str.length() - 1);
    }

    //获取打印机ID
    public static String getPrintID() throws Exception {
        int lastIndexOf = -1;
        byte[] s = null;
        String str = NG;
        if (writeData(new byte[]{}) <= 0) {
            return NG;
        }
        while (lastIndexOf == -1) {
            s = readData(3);
            if (s.length == 0) {
                return NG;
            }
            str = byteToHex(s);
            logcat("获取机版本号：" + str);
            lastIndexOf = str.lastIndexOf("22");
        }
        // Returns part of the hex string itself: it starts three characters after the marker and
        // drops the last four.
        return str.substring(lastIndexOf + 3, str.length() - 4);
    }

    /**
     * 字节数组转十六进制字符串
     */
    public static String byteToHex(byte[] mBuffer) {
        // Appends one formatted entry per byte; the builder is sized to the byte count to start.
        StringBuilder sb = new StringBuilder(mBuffer.length);
        for (int i = 0; i < mBuffer.length; i++) {
            sb.append(String.format("", mBuffer[i]));
        }
        return sb.toString();
    }

    public static void logcat(String text) {
        // Prints to standard output, not android.util.Log, and only when isLog is true.
        if (isLog)
            System.out.println(text);
    }

    // 分段打印位图：按num等分图片，余下部分单独打印

    public static int printBitmap(int x, int y, int dis, Bitmap bitmap, int mode, boolean isForm, int num) throws Exception {
        int lsBack = 0;
        // num must be positive or -2 is returned. If num exceeds the height, pageHeight becomes 0
        // and Bitmap.createBitmap throws.
        if (num <= 0) {
            return -2;
        }
        // Example: height 1000 and num 3 give strips of 333 rows at 0, 333 and 666, plus a one-row
        // remainder at 999 printed as a fourth page.
        int pageHeight = bitmap.getHeight() / num;
        int sumHeight = 0;
        for (int i = 0; i < num; i++) {
            Bitmap lcMap = null;
            //3.定义打印范围
            printAreaSize(0 + NG, "200", "200", "" + pageHeight, "1");
            //分割图
            lcMap = toBitmap(bitmap, bitmap.getWidth(), pageHeight, 0, sumHeight);
            //仅第一段使用y坐标
            if (i == 0) {
                // Each strip is its own page from printAreaSize to print. Only the first uses the
                // caller's y; later strips start at 0 on their own page.
                printBitmapCPCL(lcMap, x, y, dis, mode, 0);
            } else {
                printBitmapCPCL(lcMap, x, 0, dis, mode, 0);
            }
            // FORM goes on the last equal strip only when the height divides evenly; otherwise it
            // goes on the remainder page.
            if (isForm & bitmap.getHeight() % num == 0 & i == num - 1) {
                form();
            }
            //5.打印
            lsBack = print();
            sumHeight += pageHeight;
        }
        // When the height divides evenly, the result of the last print is returned.
        if (bitmap.getHeight() % num == 0) {
            return lsBack;
        }
        //3.定义打印范围
        printAreaSize(0 + NG, "200", "200", "" + (bitmap.getHeight() - pageHeight * num), "1");
        // The remainder strip starts where the equal strips ended and takes the leftover rows.
        printBitmapCPCL(toBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight() - pageHeight * num, 0, sumHeight), x, 0, dis, mode, 0);

        if (isForm) {
            form();
        }
        return print();
    }

    //裁剪图像为新的Bitmap
    public static Bitmap toBitmap(Bitmap bitBuf, int iWidth, int iHeight, int locationX, int locationY) {
        // Returns a sub-image. Bitmap.createBitmap throws IllegalArgumentException if the
        // rectangle leaves the source or has zero width or height.
        return Bitmap.createBitmap(bitBuf, locationX, locationY, iWidth, iHeight);
    }

    /**
     * 分包发送更新数据
     *
     * @param mode 1：按packPerBytes打包 其他：按packPerFontBytes打包
     */
    public static void sendUpdateToPrint(final int mode, final InputStream fileStream, final setOnProgress setOnProgress) {
        int chunkSize;
        List<byte[]> pieces;
        int size;
        try {
            // The listener is paused for the whole transfer so the acknowledgements reach this
            // loop. Every exit path resets stopRead.
            setStopRead(false);
            if (fileStream == null || setOnProgress == null) {
                Log.d(Print, "3333");
                setStopRead(true);
                return;
            }
            byte[] tempBytes = BytesUtils.inputStreamToByte(fileStream);
            // The chunk size comes from the printer, or a default, before the whole stream is read
            // into memory and split.
            chunkSize = getPackage();
            //原文件拆分数组
            pieces = Tools.addBytesToList(tempBytes, chunkSize);
            size = pieces.size();
            logcat(size + NG);
        } catch (Exception e) {
            setOnProgress.failure();
            setStopRead(true);
            return;
        }
        for (int i = 0; i < size; i++) {
            byte[] bytesToSend;
            try {
                // mode chooses the Tools packer used to frame piece i.
                if (mode == 1) {
                    bytesToSend = Tools.packPerBytes(pieces, i, chunkSize);
                } else {
                    bytesToSend = Tools.packPerFontBytes(pieces, i, chunkSize);
                }
            } catch (Exception e) {
                setOnProgress.failure();
                break;
            }
            try {
                int sendBytes = writeData(bytesToSend);
                logcat("写的数据长度：" + sendBytes);
                logcat(i + 1 + "");
                // A write of zero or fewer bytes reports failure and ends the transfer.
                if (sendBytes <= 0) {
                    logcat("");
                    setOnProgress.failure();
                    break;
                }
                boolean iswaitTimeout = true;
                boolean iswaitSend = false;
                //等待应答
                while (iswaitTimeout) {
                    // Waits up to one second for an acknowledgement, checked in the hex form of
                    // the reply.
                    byte[] readOver = readDataMillisecond(1000);
                    logcat(byteToHex(readOver) + NG);
                    //超时则重发一次
                    if (readOver.length == 0) {
                        // After one silent second the same chunk is resent once. A second silent
                        // second marks the chunk as failed.
                        sendBytes = writeData(bytesToSend);
                        logcat("重写的数据长度：" + sendBytes);
                        logcat(i + 1 + "");
                        if (sendBytes <= 0) {
                            logcat("");
                            setOnProgress.failure();
                            break;
                        }
                        while (iswaitTimeout) {
                            byte[] readAgain = readDataMillisecond(1000);
                            logcat(byteToHex(readAgain) + NG);
                            //再次超时则发送失败
                            if (readAgain.length == 0) {
                                logcat("");
                                iswaitTimeout = false;
                                iswaitSend = false;
                            }
                            if (byteToHex(readAgain).contains("")) {
                                iswaitTimeout = false;
                                iswaitSend = true;
                            }
                        }
                    }
                    if (byteToHex(readOver).contains("")) {
                        iswaitTimeout = false;
                        iswaitSend = true;
                    }
                }
                // Without an acknowledgement, failure is reported and the remaining chunks are not
                // sent.
                if (iswaitSend == false) {
                    logcat("");
                    setOnProgress.failure();
                    break;
                }
                // Progress is a whole percentage of chunks sent; with 3 chunks it reports 33, 66
                // and 100.
                setOnProgress.onProgress(100 * (i + 1) / size);
            } catch (Exception e) {
                try {
                    logcat(i + 1 + "");
                    setOnProgress.failure();
                    break;
                } catch (Exception exception) {
                    setOnProgress.failure();
                    break;
                }
            }
        }
        setStopRead(true);
    }

    public static int getPackage() {
        int packSize;
        try {
            // Drains stale input so the reply read next belongs to this query. Returns -1 if the
            // query write fails.
            cleanRead();
            if (writeData(CommandData.getCommandPackage) < 0) {
                return -1;
            }
            byte[] byteBackSize = readDataMillisecond(1000);
            if (byteBackSize == null) {
                // Without a usable 4-byte reply, or on an exception, the default is 2 * 1008 =
                // 2016 bytes.
                return 2 * 1008;
            }
            //长度不是4则使用默认包大小
            if (byteBackSize.length != 4) {
                return 2 * 1008;
            }
            // Rounds down to a multiple of 256; for example, a reply of 4100 gives 16 * 256 =
            // 4096.
            packSize = Tools.byteArray4ToInt(byteBackSize) / 256;
        } catch (Exception ex) {
            return 2 * 1008;
        }
        return packSize * 256;
    }

    /**
     * 設置背景
     *
     * @param x
     * @param y
     * @param type
     * @param groupy
     * @param data
     * @return
     * @throws Exception
     */

    public static int printBackground(int x, int y, int type, int groupy, String data) throws Exception {
        return addToBuffer(("BACKGROUND " + groupy + "" + type + " 0 " + x + " " + y + " " + data + "\r\n").getBytes(LanguageEncode));
    }

    public static String getPrintSN() throws Exception {
        // Pauses the listener and drains input before the query, and restores stopRead on both the
        // failure and the success path.
        setStopRead(false);
        cleanRead();
        if (writeData(new byte[]{}) == -1) {
            setStopRead(true);
            return NG;
        }
        String sn = new String(readData(2));
        setStopRead(true);
        if (TextUtils.isEmpty(sn)) {
            return NG;
        }
        if (!sn.contains("_")) {
            return NG;
        }
        // Returns the text after the last underscore, without its final character; for example,
        // "AB_1234;" gives "1234".
        return sn.substring(sn.lastIndexOf("_") + 1, sn.length() - 1);
    }

    public static String getQRCodeVersion() throws Exception {
        // Drains input in 500 ms reads until a read comes back empty, then waits up to two seconds
        // for the reply.
        while (port.ReadDataMillisecond(500).length != 0) {
        }
        writeData(new byte[]{});
        byte[] versionData = port.ReadDataMillisecond(2000);
        // Only a 3-byte reply is accepted, and its last byte is dropped, leaving the two version
        // digits.
        if (versionData != null && versionData.length == 3) {
            String version = new String(versionData);
            logcat("" + version);
            return version.substring(0, version.length() - 1);
        }
        return NG;
    }

    public static int setQRCodeVersion(int version) throws Exception {
        // Versions outside 0 to 40 return -2 before anything is written.
        if (version < 0 || version > 40) {
            return -2;
        }
        writeData(new byte[]{});
        //版本号以两位ASCII数字发送
        byte[] versionBytes = new byte[2];
        // The version is sent as two ASCII digits: 7 becomes 48, 55 ("07") and 25 becomes "25".
        // The final write's result is returned.
        if (version < 10) {
            versionBytes[0] = 48;
            versionBytes[1] = (byte) (version + 48);
        } else {
            byte[] bytes = ("" + version).getBytes();
            versionBytes[0] = bytes[0];
            versionBytes[1] = bytes[1];
        }
        writeData(versionBytes);
        return writeData(new byte[]{});
    }

    //ESC FS & V1 setval "khmer_mode" 开关
    public static int setKhmerSwitch(boolean isOpen) throws Exception {
        // Only the quoted flag byte depends on isOpen: 49 when on, 48 when off. The command is
        // buffered, so it is sent with the next print.
        byte[] command = new byte[]{27, 28, 38, 32, 86, 49, 32, 115, 101, 116, 118, 97, 108, 32, 34,
                107, 104, 109, 101, 114, 95, 109, 111, 100, 101, 34, 32, 34,
                (byte) (isOpen ? 49 : 48), 34, 13, 10};
        if (addToBuffer(command) == -1) {
            return -1;
        }
        return 1;
    }

    public static int getKhmerSwitch() throws Exception {
        // Expects exactly two reply bytes. The first must be 0 or 1; anything else returns -1.
        while (port.ReadDataMillisecond(500).length != 0) {
        }
        if (writeData(new byte[]{}) == -1) {
            return -1;
        }
        byte[] switchData = port.ReadDataMillisecond(2000);
        if (switchData != null && switchData.length == 2) {
            if (switchData[0] == 0) {
                return 0;
            }
            if (switchData[0] == 1) {
                return 1;
            }
            return -1;
        }
        return -1;
    }

    public static int setKhmerOrder() throws Exception {
        // Buffered like the switch command; returns -1 only when no port is open.
        if (addToBuffer(new byte[]{}) == -1) {
            return -1;
        }
        return 1;
    }

    public static int setKhmerEnd() throws Exception {
        if (addToBuffer(new byte[]{}) == -1) {
            return -1;
        }
        return 1;
    }

    public static int setOrder(byte[] key, byte[] value) throws Exception {
        // Sends the header, then the key, then a two-byte length whose high byte is always 0, then
        // the value. A 1-byte value sends the length as 0, 1.
        if (writeData(new byte[]{}) == -1) {
            return -1;
        }
        writeData(key);
        writeData(new byte[]{0, (byte) value.length});
        writeData(value);
        return 1;
    }

    public static int setPaperFourInch(int paperType) throws Exception {
        // Only the five four-inch paper constants are accepted; anything else returns -2 without
        // writing.
        if (paperType != Paper_FourInch_Receipt && paperType != Paper_FourInch_Label && paperType != Paper_FourInch_TWO_BM
                && paperType != Paper_FourInch_THREE_BM && paperType != Paper_FourInch_FOUR_BM) {
            return ERROR_PARAMRTER;
        }
        return setOrder(new byte[]{SETTING_PAPER}, new byte[]{(byte) paperType});
    }

    private static String Print = "Print";
    public static final int PAGE_STYPE_RECEIPT = 0x30; // 小票
    public static final int PAGE_STYPE_LABEL = 0x31; // 标签
    public static final int PAGE_STYPE_LEFT_TOP_BM = 0x32; // 左上角黑标
    public static final int PAGE_STYPE_LEFT_BEL_BM = 0x33; // 左下角黑标
    public static final int PAGE_STYPE_RIGHT_TOP_BM = 0x34; // 右上角黑标
    public static final int PAGE_STYPE_RIGHT_BEL_BM = 0x35; // 右下角黑标
    public static final int PAGE_STYPE_CENTRAL_TOP_BM = 0x36; // 居中上挂孔
    public static final int PAGE_STYPE_CENTRAL_BEL_BM = 0x37; // 居中下挂孔
    public static final int PAGE_STYPE_2INCH_LEFT_TOP_BM = 0x38; // 左上角黑标
    public static final int PAGE_STYPE_2INCH_LEFT_BEL_BM = 0x39; // 左下角黑标

    //----4inch
    public static final int Paper_FourInch_Receipt = 0x00;
    public static final int Paper_FourInch_Label = 0x02;
    public static final int Paper_FourInch_TWO_BM = 0x04;
    public static final int Paper_FourInch_THREE_BM = 0x05;
    public static final int Paper_FourInch_FOUR_BM = 0x06;

    public static final int ERROR_PARAMRTER = -2;
    public static final byte SETTING_PAPER = (byte) 0xCE;

    public static final int ACTIVITY_IMAGE_FILE = 0x01;
    public static final int ACTIVITY_PRNFILE = 0x02;
    public static final int ACTIVITY_CONNECT_BT = 0x03;
    public static final int ACTIVITY_CONNECT_WIFI = 0x04;
    public static final int PARAMETER_ERROR = -2;
    public static final int TIMEOUT_ERROR = -3;
    public static final int WRITE_ERROR = -1;
    public static final int SEND_SUCCEED = 0x00;
    public static final int PRINTER_ERROR = -4;

    public static void setDisConnectBTListener(DisConnectBTListener listener) {
        // Sets both flags before submitting the loop, so it starts polling at once. The executor
        // has one thread, so a second call queues a new loop that waits for the first to end.
        setIsListenerBT(true);
        setStopRead(true);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                byte[] result;
                // Runs until setIsListenerBT(false). When a reply contains "Disconnect_BT", the
                // port is closed and the listener notified. Read errors are ignored.
                while (isIsListenerBT()) {
                    if (isOpened() && isStopRead()) {
                        try {
                            result = readDataMillisecond(200);
                            if (result != null && result.length > 0 && new String(result).contains("Disconnect_BT")) {
                                portClose();
                                if (listener != null) {
                                    listener.disConnect();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    public static int printRFIDCPCL(List<RFIDBeen> beenList, Bitmap bitmap, int x, int y, int dis, int mode, int area) {
        // Clears pending input, switches the printer into RFID print mode, then writes the tags.
        // Returns WRITE_ERROR if the mode command cannot be sent.
        cleanRead();
        if (setRFIDPrint() == -1) {
            return WRITE_ERROR;
        }
        return writeRFIDTags(beenList, bitmap, x, y, dis, mode, area);
    }

    public static List<RFIDBeen> readRFIDCPCL(List<RFIDBeen> beenList) {
        // Returns null for an empty list, a failed command, or a reply of the wrong size. On
        // success it fills the same list objects and returns that list.
        if (beenList == null || beenList.size() == 0) {
            return null;
        }
        cleanRead();
        if (setRFIDPrint() == -1) {
            return null;
        }
        //记录读取字长
        int byteLength = 0;
        for (RFIDBeen been : beenList) {
            int address = been.getAddress();
            int memory = been.getMemory();
            int length = been.getLength();
            // Reads work in two-byte words, so odd lengths are rounded up and the word count
            // length / 2 is sent.
            if (length % 2 != 0) {
                length += 1;
            }
            // Each field takes its even length plus one byte in the reply, and the reply has 3
            // bytes more overall. Lengths 5 and 4 give 7 + 5 = 12, so exactly 15 bytes are
            // expected.
            byteLength += length + 1;
            if (setRFIDRead(address, memory, length / 2) != 0) {
                return null;
            }
        }

        if (writeCPCLEnd() != 0) {
            return null;
        }
        // The reads are only queued. writeCPCLEnd triggers them, and the whole reply is read in
        // one six-second window.
        byte[] data = port.ReadDataMillisecond(2 * 3000);
        if (data == null || data.length != byteLength + 3) {
            return null;
        }
        int index = 0;
        try {
            for (int i = 0; i < beenList.size(); i++) {
                byte[] bytes = new byte[beenList.get(i).getLength()];
                System.arraycopy(data, index, bytes, 0, beenList.get(i).getLength());
                String str = new String(bytes, NG);
                beenList.get(i).setData(str);
                // Advances past the padded field and its separator: length 5 moves 7 bytes and
                // length 4 moves 5, matching the size check above.
                index += beenList.get(i).getLength() + beenList.get(i).getLength() % 2 + 1;
            }
            return beenList;
        } catch (Exception e) {
            return null;
        }

    }

    public static int writeCPCLEnd() {
        try {
            // A minimal CPCL page (offset 0, 200 by 200 resolution, height 240, one copy) followed
            // by FORM and PRINT. Written directly in the default charset.
            String text = "! 0 200 200 240 1\r\nFORM\r\nPRINT\r\n";
            int send = writeData(text.getBytes());
            if (send == -1) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    public static void cleanRead() {
        try {
            if (port == null) {
                return;
            }
            // Reads in 50 ms windows until one comes back empty. Any exception, including a null
            // read, just ends the drain.
            while (port.ReadDataMillisecond(50).length != 0) {
            }
        } catch (Exception e) {
        }
    }

    public static int setRFIDPrint() {
        int send = -1;
        if (port != null) {
            // Returns the port's write result, or -1 without a port.
            send = port.WriteData(CommandData.commandDoString("rfid_print"));
        }
        return send;
    }

    public static int setRFIDWrite(int address, int memory, byte[] data) {
        // Checks the limits before writing: address 0 to 255; memory 0, 1 or 3; memory 1 also
        // needs an address of at least 2. Within a block of 8 words the data may fill 8 bytes for
        // memory 0 and 16 for memories 1 and 3.
        if (address < 0 || address > 255) {
            return ERROR_PARAMRTER;
        }
        if (memory < 0 || memory > 3 || memory == 2) {
            return ERROR_PARAMRTER;
        }
        // For example, memory 3 at address 5 allows 16 - 10 = 6 bytes.
        if (memory == 0 && (address % 8) * 2 + data.length > 8) {
            return ERROR_PARAMRTER;
        }
        if (memory == 1) {
            if (address < 2) {
                return ERROR_PARAMRTER;
            }
            if ((address % 8) * 2 + data.length > 16) {
                return ERROR_PARAMRTER;
            }
        }
        if (memory == 3 && (address % 8) * 2 + data.length > 16) {
            return ERROR_PARAMRTER;
        }
        int send = -1;
        if (port != null) {
            try {
                // An encoding exception returns ERROR_PARAMRTER. A missing port leaves send at -1,
                // which is reported as WRITE_ERROR.
                send = port.WriteData(CommandData.commandSetString("rfid_wr",
                        NG, NG, address + NG,
                        memory + NG, new String(data, NG)));
            } catch (Exception e) {
                return ERROR_PARAMRTER;
            }
        }
        if (send == -1) {
            return WRITE_ERROR;
        }
        return 0;
    }

    public static int setRFIDRead(int address, int memory, int length) {
        // length is a word count. Each memory bank has its own upper bound on address + length.
        if (address < 0 || address > 255) {
            return ERROR_PARAMRTER;
        }
        if (memory < 0 || memory > 3) {
            return ERROR_PARAMRTER;
        }
        if (memory == 0 && address + length > 4) {
            return ERROR_PARAMRTER;
        }
        // For memory 1 the bound applies only when the address is below 2.
        if (memory == 1 && address < 2 && address + length > 8) {
            return ERROR_PARAMRTER;
        }
        if (memory == 2 && address + length > 6) {
            return ERROR_PARAMRTER;
        }
        if (memory == 3 && address + length > 256) {
            return ERROR_PARAMRTER;
        }
        int send = -1;
        if (port != null) {
            send = port.WriteData(CommandData.commandSetString("rfid_rd", new String[]{NG, NG, address + NG, memory + NG, length + NG}));
        }
        if (send == -1) {
            return WRITE_ERROR;
        }
        return 0;
    }

    //分段写入RFID数据，之后结束或打印图片，并等待结果
    private static int writeRFIDTags(List<RFIDBeen> beenList, Bitmap bitmap, int x, int y, int dis, int mode, int area) {
        byte[] dataBytes;
        // Rejects an empty list. Each tag is validated before its data is sent, so an invalid tag
        // midway leaves the earlier tags already written.
        if (beenList == null || beenList.size() == 0) {
            return ERROR_PARAMRTER;
        }
        int writeNum = 0;
        for (RFIDBeen been : beenList) {
            int address = been.getAddress();
            int memory = been.getMemory();
            String data = been.getData();
            if (address < 0 || address > 255 || memory < 0 || memory > 3 || memory == 2) {
                return ERROR_PARAMRTER;
            }
            try {
                dataBytes = data.getBytes(NG);
            } catch (Exception ex) {
                return ERROR_PARAMRTER;
            }
            // Memory 1 requires addresses 2 to 7 and an end within 16 bytes; for example, address
            // 4 with 8 bytes ends exactly at 16.
            if (memory == 1 && (address < 2 || address > 7 || address * 2 + dataBytes.length > 16)) {
                return ERROR_PARAMRTER;
            }
            if (memory == 3 && address * 2 + dataBytes.length > 512) {
                return ERROR_PARAMRTER;
            }
            byte[] bytes = null;
            int lsLength = 0;
            while (lsLength < dataBytes.length) {
                // Chunks stop at the next 8-word boundary. Address 5 with 20 bytes in memory 3
                // writes 6 bytes (address becomes 8), then the remaining 14 (address becomes 15),
                // giving a writeNum of 2.
                int lengthOffset = 16 - (address % 8) * 2;
                if (dataBytes.length - lsLength <= lengthOffset) {
                    bytes = new byte[dataBytes.length - lsLength];
                    System.arraycopy(dataBytes, lsLength, bytes, 0, bytes.length);
                    if (setRFIDWrite(address, memory, bytes) == WRITE_ERROR) {
                        return WRITE_ERROR;
                    }
                    lsLength += bytes.length;
                    address += bytes.length / 2;
                } else {
                    bytes = new byte[lengthOffset];
                    System.arraycopy(dataBytes, lsLength, bytes, 0, bytes.length);
                    if (setRFIDWrite(address, memory, bytes) == WRITE_ERROR) {
                        return WRITE_ERROR;
                    }
                    address += bytes.length / 2;
                    lsLength += bytes.length;
                }
                writeNum += 1;
            }
        }
        // Without a bitmap, an empty end page triggers the writes. With a bitmap, the image page
        // is buffered and sent by print.
        if (bitmap == null) {
            if (writeCPCLEnd() == -1) {
                return WRITE_ERROR;
            }
        } else {
            int writeInt;
            try {
                // A failure code from printBitmapCPCL is returned unchanged, after the print step
                // is skipped.
                writeInt = printBitmapCPCL(bitmap, x, y, dis, mode, 0);
                //发送缓存的图片
                if (writeInt == 1 && print() == -1) {
                    return WRITE_ERROR;
                }
            } catch (Exception e) {
                return WRITE_ERROR;
            }
            if (writeInt != 1) {
                return writeInt;
            }
        }
        // Allows six seconds per chunk written; two chunks wait up to 12 seconds. An empty reply
        // or a reply containing the error marker returns PRINTER_ERROR.
        byte[] endStatus = port.ReadDataMillisecond(writeNum * 2000 * 3);
        if (endStatus == null || endStatus.length == 0) {
            return PRINTER_ERROR;
        }
        String endStatusStr = new String(endStatus);
        if (endStatusStr.contains("")) {
            return PRINTER_ERROR;
        }
        return 0;
    }

    public static int printTextPro(String ixLeft, String ixTop, int type, int iImageWidth, int iImageHeight, int movingDirection, String text) {
        // Any empty string returns ERROR_PARAMRTER. A missing port or an encoding failure returns
        // WRITE_ERROR, and a buffered command returns 0.
        if (!ixLeft.isEmpty() && !ixTop.isEmpty() && !text.isEmpty()) {
            int send = -1;
            if (port != null) {
                try {
                    String commandText = ixLeft + " " + ixTop + " " + type + " " + iImageWidth + " " + iImageHeight + " " + movingDirection + " " + text + "\r\n";
                    //按当前编码转换文本
                    send = addToBuffer(commandText.getBytes(LanguageEncode));
                } catch (Exception e) {
                    return WRITE_ERROR;
                }
            }
            if (send == -1) {
                return WRITE_ERROR;
            }
            return 0;
        }
        return ERROR_PARAMRTER;
    }

    public static int getElectricity() {
        if (port == null) {
            return -1;
        }
        try {
            // Pauses the listener and drains input around the request. Returns -3 for no reply,
            // and -1 for a failed write or any exception.
            setStopRead(false);
            cleanRead();
            if (port.WriteData(CommandData.getElectricityCommand()) == -1) {
                setStopRead(true);
                return -1;
            }
            byte[] electricityData = port.ReadDataMillisecond(2000);
            setStopRead(true);
            if (electricityData == null) {
                return -3;
            }
            if (electricityData.length == 0) {
                return -3;
            }
            // The bytes from Utilitys.subTag are parsed as a decimal integer. A non-numeric result
            // throws NumberFormatException, which is reported as -1.
            byte[] subTag = Utilitys.subTag(electricityData, 0);
            return Integer.valueOf(new String(subTag));
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getVoltage() {
        if (port == null) {
            return NG;
        }
        try {
            setStopRead(false);
            cleanRead();
            if (port.WriteData(CommandData.getVoltageCommand()) == -1) {
                setStopRead(true);
                return NG;
            }
            // Returns the raw reply decoded with the platform default charset; no reply, or a
            // failure, returns the placeholder value.
            byte[] voltageData = port.ReadDataMillisecond(2000);
            setStopRead(true);
            if (voltageData == null) {
                return NG;
            }
            if (voltageData.length == 0) {
                return NG;
            }
            return new String(voltageData);
        } catch (Exception e) {
            return NG;
        }
    }

    public static String getPrinterVersion() {
        if (port == null) {
            return NG;
        }
        try {
            setStopRead(false);
            cleanRead();
            if (port.WriteData(CommandData.getPrinterVersionCommand()) == -1) {
                setStopRead(true);
                return NG;
            }
            // Same request-and-reply pattern as getVoltage, using the version command.
            byte[] versionData = port.ReadDataMillisecond(2000);
            setStopRead(true);
            if (versionData == null) {
                return NG;
            }
            if (versionData.length == 0) {
                return NG;
            }
            return new String(versionData);
        } catch (Exception e) {
            return NG;
        }
    }

    public static int setBluetoothName(String name) {
        if (port == null) {
            return WRITE_ERROR;
        }
        if (TextUtils.isEmpty(name)) {
            return ERROR_PARAMRTER;
        }
        // Uses the default charset and pads the result with zeros to exactly 32 bytes; for
        // example, "BT-01" becomes 5 name bytes and 27 zeros. Longer names return -2.
        byte[] bytes = name.getBytes();
        if (bytes.length > 32) {
            return ERROR_PARAMRTER;
        }
        byte[] nameBytes = new byte[32];
        System.arraycopy(bytes, 0, nameBytes, 0, bytes.length);
        try {
            return writeData(CommandData.setBluetoothName(nameBytes));
        } catch (Exception e) {
            return WRITE_ERROR;
        }
    }

    public static int saveParameter() {
        try {
            // Direct write. The catch covers exceptions while the command is built, since
            // writeData itself reports failure as -1.
            return writeData(CommandData.saveCommand());
        } catch (Exception e) {
            return WRITE_ERROR;
        }
    }

    public static int printSelf() {
        try {
            return writeData(CommandData.getPrintSelfCommand());
        } catch (Exception e) {
            return WRITE_ERROR;
        }
    }

    public static int setLayer(int type) {
        // Buffered for the current page; returns 0, or WRITE_ERROR when no port is open.
        int addData = addToBuffer(CommandData.getLayerCommand(type));
        if (addData == -1) {
            return WRITE_ERROR;
        }
        return 0;
    }

    public void isBLEType(boolean bleType) {
        // An instance method that sets the shared static flag, so it affects every later
        // portOpen(String) Bluetooth connection.
        PrinterHelper.bleType = bleType;
    }

}

/*
 * Builds printer command bytes of two kinds. CPCL page commands are plain ASCII text lines. Vendor
 * commands come in two forms after the VENDOR prefix: a quoted verb-and-key text line, or a raw
 * key followed by a two-byte length and a value. frame and join are the shared builders and every
 * public method only fills in their arguments. Each call therefore returns a fresh array, except
 * getCommandPackage, which is precomputed.
 */
package cpcl;

import cpcl.utils.BytesUtils;
import cpcl.utils.Tools;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 打印机命令：CPCL页命令为文本，厂商命令为 ESC FS & " V1 " 动词 "key" "value"... CR LF
 */
public class CommandData {
    private static final byte[] VENDOR = {0x1B, 0x1C, 0x26};
    /**
     * Built once when the class loads and shared by every caller, while all other commands are
     * rebuilt on each call.
     */
    public static final byte[] getCommandPackage = frame("getval", "package_size");

    private static byte[] frame(String verb, String key, String... values) {
        // Example: frame("setval", "page_type", "1") yields the VENDOR bytes, then  V1 setval
        // "page_type" "1", then CR LF; key and values are placed inside quotes exactly as given.
        StringBuilder command = new StringBuilder(" V1 ").append(verb).append(" \"").append(key).append('"');
        for (String value : values) {
            command.append(" \"").append(value).append('"');
        }
        // UTF-8 leaves ASCII keys unchanged and turns any non-ASCII value characters into
        // multi-byte sequences.
        return join(VENDOR, command.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] join(byte[]... parts) {
        return BytesUtils.listToBytes(Arrays.asList(parts));
    }

    public static byte[] getPrintAreaSizeCommand(String offset, String horizontal, String vertical, String height, String quantity) {
        // Arguments are joined by single spaces after "!", so ("0","200","200","300","1") gives "!
        // 0 200 200 300 1" plus CR LF; with US-ASCII any non-ASCII character becomes '?'.
        return ("! " + offset + " " + horizontal + " " + vertical + " " + height + " " + quantity + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] getPrintCommand() {
        return "PRINT\r\n".getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] getPoPrintCommand() {
        return "POPRINT\r\n".getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] getLayerCommand(int type) {
        return ("LAYER " + type + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] commandSetString(String key, String... values) {
        return frame("setval", key, values);
    }

    public static byte[] commandDoString(String key) {
        return frame("do", key);
    }

    //ESC FS & key 长度（高位在前） value
    public static byte[] commandSetKey(byte[] key, int length, byte[] value) {
        // Unlike frame, this form is binary: the key bytes go out raw, then length as two bytes
        // with the high byte first, then value. length comes from the argument, not from
        // value.length.
        return join(VENDOR, key, Tools.intTo2Bytes(length), value);
    }

    public static byte[] getElectricityCommand() {
        return frame("getval", "electricity");
    }

    public static byte[] getVoltageCommand() {
        return frame("getval", "voltage");
    }

    public static byte[] getPrinterVersionCommand() {
        return frame("getval", "version");
    }

    public static byte[] getIntoSettingCommand() {
        return frame("do", "setting");
    }

    public static byte[] saveCommand() {
        return frame("do", "save");
    }

    //PAGE_STYPE_ 常量按字符发送（'0'..'9'）
    public static byte[] getSetPageTypeCommand(int type) {
        // The int is cast to a char, so it must already be a character code: type '1' (49) is sent
        // as "1", while the number 1 would become control character U+0001.
        return frame("setval", "page_type", String.valueOf((char) type));
    }

    public static byte[] getSelfCommand() {
        return frame("do", "self_test");
    }

    public static byte[] getPrintSelfCommand() {
        return getSelfCommand();
    }

    public static byte[] getPaperTypeCPCLCommand(int type) {
        return frame("setval", "paper_type", String.valueOf(type));
    }

    public static byte[] getPaperTypeCPCLPlus(int type) {
        // Uses the binary key form with a one-byte key and a one-byte value; only the low eight
        // bits of type survive the cast.
        return commandSetKey(new byte[]{PrinterHelper.SETTING_PAPER}, 1, new byte[]{(byte) type});
    }

    public static byte[] setBluetoothName(byte[] name) {
        // Declares a fixed length of 32 whatever name.length is, and appends name as passed. A
        // caller wanting exactly 32 value bytes must supply them.
        return commandSetKey("bt_name".getBytes(StandardCharsets.US_ASCII), 32, name);
    }
}

/*
 * Holds one RFID data region: address, memory and length are fixed at construction, while the data
 * string can be replaced later.
 */
package cpcl.bean;

/**
 * RFID标签的一段数据：地址、存储区、长度、内容
 */
public class RFIDBeen {
    private final int address;
    private final int memory;
    private final int length;
    /**
     * The only non-final field; setData replaces it on the same instance.
     */
    private String data;

    public RFIDBeen(int address, int memory, int length, String data) {
        this.address = address;
        this.memory = memory;
        this.length = length;
        this.data = data;
    }

    public int getAddress() {
        return address;
    }

    public int getMemory() {
        return memory;
    }

    public int getLength() {
        return length;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

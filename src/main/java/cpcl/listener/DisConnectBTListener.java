/*
 * A single-method callback interface; implementers put their disconnect handling in disConnect.
 */
package cpcl.listener;

/**
 * 打印机发出 Disconnect_BT 后回调
 */
public interface DisConnectBTListener {
    void disConnect();
}

/*
 * Supplies bytes to feed to an upgrade handler when the client drops the connection, so the
 * handler can run its own close path. For a Tyrus WebSocket handler this is a serialized close
 * frame with the normal-closure code and a fixed reason, built once and then cached. For any other
 * handler it is an empty array.
 */
package com.fensalor.web.upgraded;

import javax.servlet.http.HttpUpgradeHandler;
import javax.websocket.CloseReason;

import org.glassfish.tyrus.core.Version;
import org.glassfish.tyrus.core.frame.CloseFrame;
import org.glassfish.tyrus.servlet.TyrusHttpUpgradeHandler;

/**
 * 客户端非正常关闭连接时，添加pedding给  servlet 释放资源，目前才用hack的方式
 */
final class UpgradedConnectionClosedDataPedding {

    private static final String CLOSE_REASON = "Connection Closed By Client Side.";

    private UpgradedConnectionClosedDataPedding() {
    }

    private final static byte[] EMPTY = new byte[0];
    private static byte[] WEBSOCKET_CLOSEFRAME;

    static byte[] getClosePeddingData(HttpUpgradeHandler handler) {
        if (handler instanceof TyrusHttpUpgradeHandler) {
            // The frame is built at most once, under the class lock, and the same array is shared
            // by every caller, so callers must not modify it.
            if (WEBSOCKET_CLOSEFRAME == null) {
                synchronized (TyrusHttpUpgradeHandler.class) {
                    if (WEBSOCKET_CLOSEFRAME == null) {
                        WEBSOCKET_CLOSEFRAME = Version.DRAFT17.createHandler(false).
                                frame(new CloseFrame(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, CLOSE_REASON))).array();
                    }
                }
            }
            return WEBSOCKET_CLOSEFRAME;
        }
        return EMPTY;
    }
}

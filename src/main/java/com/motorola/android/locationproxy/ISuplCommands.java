package com.motorola.android.locationproxy;

import android.os.Handler;

/**
 * The commands that the data service and the HTTP post send back to the location process, and
 * the registration for the requests that come from it.
 */
public interface ISuplCommands {
    void sendOpenSocketResult(int id, int connId, int conn_set_status);

    void sendCloseSocketResult(int id, int connId, int close_conn_status);

    void sendSocketDataResult(int id, int connId, int socket_send_status);

    void forwardSocketData(int connId, byte[] data, int socket_recv_status);

    void sendTlsResult(int id, int connId, byte tls_result);

    void sendHttpResult(int id, int connId, byte http_result);

    /**
     * what is a bit mask: 1 open socket, 2 socket data, 4 close socket, 8 TLS, 16 MTLR notice,
     * 32 MTLR status, 64 MTLR2 notice, 128 HTTP post. Each message's what is its bit.
     */
    void registerForSuplRequest(Handler h, int what, Object obj);
}

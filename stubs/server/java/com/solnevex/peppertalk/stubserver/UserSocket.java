/*
 * Part of the stub chat server: a stand-in for the real server's WebSocket connection of one
 * user, open and authenticated. The frames it receives go to the router.
 */
package com.solnevex.peppertalk.stubserver;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import java.io.IOException;

final class UserSocket extends NanoWSD.WebSocket {

    private final String userId;
    private final ChatRouter router;

    UserSocket(IHTTPSession handshake, String userId, ChatRouter router) {
        super(handshake);
        this.userId = userId;
        this.router = router;
    }

    String userId() {
        return userId;
    }

    /**
     * Sends one text frame; false if the socket is gone. Synchronized per socket so that frames
     * never interleave (NanoWSD's sendFrame, also used for pongs and close, locks the same object).
     */
    synchronized boolean sendText(String json) {
        try {
            send(json);
            StubChatServer.log("WS out " + userId + ": " + json);
            return true;
        } catch (IOException e) {
            StubChatServer.log("WS out " + userId + " failed: " + e);
            return false;
        }
    }

    /** Closes the socket from the server side with "going away", as a dropped connection. */
    void drop() {
        try {
            close(CloseCode.GoingAway, "connection dropped", false);
        } catch (IOException e) {
            StubChatServer.log("WS drop " + userId + " failed: " + e);
        }
    }

    @Override
    protected void onOpen() {
        StubChatServer.log("WS open " + userId);
        router.opened(this);
    }

    @Override
    protected void onClose(CloseCode code, String reason, boolean byClient) {
        StubChatServer.log("WS close " + userId + " (" + code + (byClient ? ", by client)" : ")"));
        router.closed(this);
    }

    @Override
    protected void onMessage(WebSocketFrame frame) {
        String text = frame.getOpCode() == WebSocketFrame.OpCode.Text ? frame.getTextPayload() : null;
        StubChatServer.log("WS in  " + userId + ": " + (text != null ? text : "(non-text frame, skipped)"));
        try {
            if (text != null) router.onFrame(userId, text);
        } catch (RuntimeException e) {
            // a frame the router could not handle must not cost the user the socket
            StubChatServer.log("WS skip " + userId + ": " + e);
        }
    }

    @Override
    protected void onPong(WebSocketFrame pong) { }

    @Override
    protected void onException(IOException e) {
        StubChatServer.log("WS error " + userId + ": " + e);
    }
}

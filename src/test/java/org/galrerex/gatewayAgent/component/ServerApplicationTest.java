/*
 * Tests the server over raw sockets with a 2-second idle limit, sending varint32-delimited
 * RouterMessages and reading each answer. The cases are several requests in one message, auth
 * registering a token and channel in APPChannel's maps until the connection closes, and msg
 * accepting its token only as a serialized map. Heartbeats, malformed JSON answered with code 2,
 * other errors and idleness are covered too, the last two closing and unregistering the
 * connection. A null answer from exchange means the server closed the connection.
 */
package org.galrerex.gatewayAgent.component;

import static org.awaitility.Awaitility.await;
import static org.galrerex.gatewayAgent.component.GatewayTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;

import org.galrerex.gatewayAgent.component.common.APPChannel;
import org.galrerex.gatewayAgent.component.protobuf.Message;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerApplicationTest {

    /**
     * Kept short so the idle test finishes quickly. The idle check allows one second less than
     * this as timing slack.
     */
    private static final int TIME_OUT = 2;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        port = freePort();
        GatewayTestSupport.startServer(port, "--gatewayagent.constant.timeOut=" + TIME_OUT);
    }

    @Test
    void answersAMessageOfSeveralRequests() throws Exception {
        try (Socket socket = connect(port)) {
            Message.RouterMessage answer = exchange(socket, request(1, "url/order", "{\"id\":7}"), request(2, "query", ""));
            assertNotNull(answer);
            // A message with two ordinary requests is answered, but the answer carries no
            // responses.
            assertEquals(0, answer.getResponseCount());
        }
    }

    @Test
    void authRegistersTheConnectionUntilItCloses() throws Exception {
        String channelId;
        try (Socket socket = connect(port)) {
            assertNotNull(exchange(socket, request(1, "user/auth", "{\"token\":\"t-auth\"}")));
            // A successful auth links the token and the channel id both ways and adds the channel
            // to the group under its id text.
            channelId = APPChannel.tokenChannels.get("t-auth");
            assertEquals("t-auth", APPChannel.channelTokens.get(channelId));
            assertNotNull(APPChannel.channels.find(APPChannel.channelsText.get(channelId)));
        }
        // Closing the socket must remove all three entries. The server removes them on its own
        // thread, so the test waits for it.
        await().atMost(Duration.ofSeconds(5)).until(() -> !APPChannel.tokenChannels.containsKey("t-auth")
                && !APPChannel.channelTokens.containsKey(channelId) && !APPChannel.channelsText.containsKey(channelId));
    }

    @Test
    void msgReadsItsTokenAsASerializedMapAndNoOtherClass() throws Exception {
        HashMap<String, String> channel = new HashMap<>();
        channel.put("channelId", "c-1");
        try (Socket socket = connect(port)) {
            // A Base64 text of a Java-serialized HashMap is accepted as the token and answered.
            assertNotNull(exchange(socket, request(1, "msg/push", "{\"token\":\"" + serialized(channel) + "\"}")));
        }
        try (Socket socket = connect(port)) {
            // A serialized object of another class ends the connection with a null answer.
            // Read.read stays false afterwards, showing that the class's readObject never ran.
            assertNull(exchange(socket, request(2, "msg/push", "{\"token\":\"" + serialized(new Read()) + "\"}")));
        }
        assertFalse(Read.read);
    }

    /** a class of no Map: notes when it is deserialized */
    static class Read implements Serializable {
        /**
         * Declared volatile because a server thread would set it while the test thread reads it.
         */
        static volatile boolean read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    private static String serialized(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void heartbeatIsAnswered() throws Exception {
        try (Socket socket = connect(port)) {
            // A request with seq 0 and the heartbeat command gets an answer.
            assertNotNull(exchange(socket, request(0, "client@connect@heart", "")));
        }
    }

    @Test
    void malformedJsonIsAnsweredWithCode2AndTheConnectionStaysOpen() throws Exception {
        try (Socket socket = connect(port)) {
            Message.RouterResponse response = exchange(socket, request(41, "order/query", "{\"id\":")).getResponse(0);
            assertEquals(41, response.getSeq());
            assertEquals("order/query", response.getCmd().getCommand());
            // The error response echoes the request's seq and command but carries router "1",
            // whereas the request set "0".
            assertEquals("1", response.getRouter());
            assertEquals(2, response.getResult().getCode());
            // A second request on the same socket is answered, which shows that the JSON error
            // left the connection open.
            assertNotNull(exchange(socket, request(42, "order/query", "")));
        }
    }

    @Test
    void anyOtherErrorUnregistersAndClosesTheConnection() throws Exception {
        try (Socket socket = connect(port)) {
            assertNotNull(exchange(socket, request(1, "user/auth", "{\"token\":\"t-error\"}")));
            // msg/push with empty data fails with an error other than a JSON syntax error. The
            // connection closes, and the token from the earlier auth is gone.
            assertNull(exchange(socket, request(2, "msg/push", "")));
            assertFalse(APPChannel.tokenChannels.containsKey("t-error"));
        }
    }

    @Test
    void idleConnectionIsUnregisteredAndClosed() throws Exception {
        try (Socket socket = connect(port)) {
            assertNotNull(exchange(socket, request(1, "user/auth", "{\"token\":\"t-idle\"}")));
            long start = System.nanoTime();
            // read blocks until the server closes the connection after the idle limit and then
            // returns -1. Without that close, the 10-second socket timeout would throw instead.
            assertEquals(-1, socket.getInputStream().read());
            // More than TIME_OUT - 1 = 1 second passed, so the close came from idleness rather
            // than right away.
            assertTrue(System.nanoTime() - start > (TIME_OUT - 1) * 1_000_000_000L);
            assertFalse(APPChannel.tokenChannels.containsKey("t-idle"));
        }
    }
}

/*
 * Tests the client against a real server started once on a free loopback port with a 7-second idle
 * limit. The tests cover connecting, the caller's own afterConnect hook, the heartbeat outliving
 * that limit, retrying while the server is down or gone, and disconnecting. They also check that
 * both parts can join another application through the enable annotations. Each test builds its own
 * Spring context, starts the client as its main class would, and closes it at the end, while log
 * text is checked through captured output.
 */
package org.galrerex.gatewayAgent.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.galrerex.gatewayAgent.component.GatewayTestSupport.freePort;
import static org.junit.jupiter.api.Assertions.*;

import io.netty.channel.Channel;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.galrerex.gatewayAgent.component.client.bootstrap.ClientApplication;
import org.galrerex.gatewayAgent.component.client.bootstrap.EnableClientAgent;
import org.galrerex.gatewayAgent.component.client.bootstrap.GateWayClient;
import org.galrerex.gatewayAgent.component.client.service.IGateWayClientHelper;
import org.galrerex.gatewayAgent.component.server.bootstrap.EnableServerAgent;
import org.galrerex.gatewayAgent.component.server.bootstrap.GateWayServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@ExtendWith(OutputCaptureExtension.class)
class ClientApplicationTest {

    /**
     * This is longer than the client's 5-second heartbeat, so the heartbeat test's 9-second wait
     * (7 + 2) crosses the limit while heartbeats keep flowing.
     */
    private static final int SERVER_TIME_OUT = 7;
    private static int port;

    /** a caller's own helper, in place of ClientAgent's default */
    @Component
    static class CallerHelper implements IGateWayClientHelper {
        /**
         * Counts the client's calls so the test can check that afterConnect ran exactly once for
         * one connection.
         */
        final AtomicInteger connects = new AtomicInteger();

        @Override
        public void afterConnect() {
            connects.incrementAndGet();
        }
    }

    /** another application that takes in both parts */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableClientAgent
    @EnableServerAgent
    static class OtherApplication {
    }

    @BeforeAll
    static void startServer() throws Exception {
        port = freePort();
        GatewayTestSupport.startServer(port, "--gatewayagent.constant.timeOut=" + SERVER_TIME_OUT);
    }

    private static ConfigurableApplicationContext run(int port, Class<?>... sources) {
        // Both property prefixes get the same port, so a context holding client and server
        // settings points them at one port.
        return new SpringApplicationBuilder(sources).web(WebApplicationType.NONE)
                .run("--gatewayagentclient.constant.port=" + port, "--gatewayagent.constant.port=" + port);
    }

    /** as ClientApplication.main starts it */
    private static GateWayClient startClient(ConfigurableApplicationContext ac) throws Exception {
        GateWayClient client = ac.getBean(GateWayClient.class);
        client.start();
        return client;
    }

    @Test
    void connectsToTheSettingsServerAndCallsTheCallersAfterConnect(CapturedOutput output) throws Exception {
        ConfigurableApplicationContext ac = run(port, ClientApplication.class, CallerHelper.class);
        GateWayClient client = startClient(ac);
        // start returns with the connection already made when the server listens, so these checks
        // need no waiting.
        assertTrue(client.isConnected());
        // One counted call on this bean shows the client used CallerHelper for its afterConnect.
        assertEquals(1, ac.getBean(CallerHelper.class).connects.get());
        assertThat(output.getOut()).contains("Successed connect to server 127.0.0.1/127.0.0.1:" + port);
        client.close();
    }

    @Test
    void heartbeatKeepsTheConnectionOpenAndTheServersAnswerIsLogged(CapturedOutput output) throws Exception {
        GateWayClient client = startClient(run(port, ClientApplication.class));
        Channel channel = client.getChannel();
        // Nine seconds pass with no traffic from the test. Without heartbeats, the server's
        // 7-second limit would close the channel within that time.
        Thread.sleep((SERVER_TIME_OUT + 2) * 1000L);
        assertTrue(channel.isActive());
        // The same channel object shows the connection was never dropped and remade in between.
        assertSame(channel, client.getChannel());
        assertThat(output.getOut()).containsPattern("bLog\\s+:");
        client.close();
    }

    @Test
    void retriesUntilTheServerIsUpAndAfterItGoesAway(CapturedOutput output) throws Exception {
        int laterPort = freePort();
        // Nothing listens on laterPort yet, so start returns unconnected and the client keeps
        // retrying, as the reconnect log line shows.
        GateWayClient client = startClient(run(laterPort, ClientApplication.class));
        assertFalse(client.isConnected());
        await().atMost(Duration.ofSeconds(10)).until(() -> output.getAll().contains("client reconnect to"));
        Thread server = GatewayTestSupport.startServer(laterPort);
        await().atMost(Duration.ofSeconds(10)).until(client::isConnected);
        Channel first = client.getChannel();
        // Interrupting the server thread stops that server and closes the first channel. A second
        // server on the same port must then lead to a new channel.
        server.interrupt();
        await().atMost(Duration.ofSeconds(10)).until(() -> !first.isActive());
        GatewayTestSupport.startServer(laterPort);
        await().atMost(Duration.ofSeconds(10)).until(() -> client.isConnected() && client.getChannel() != first);
        client.close();
    }

    @Test
    void disconnectEndsTheConnectionAndTheRetries() throws Exception {
        GateWayClient client = startClient(run(port, ClientApplication.class));
        Channel channel = client.getChannel();
        client.disconnect();
        await().atMost(Duration.ofSeconds(5)).until(() -> !channel.isActive());
        // A 6-second wait gives any pending retry time to run. The client still being unconnected
        // afterwards shows that disconnect ended the retries as well as the channel.
        Thread.sleep(6000);
        assertFalse(client.isConnected());
        client.close();
    }

    @Test
    void enableAnnotationsJoinBothPartsIntoAnotherApplication() throws Exception {
        int otherPort = freePort();
        // OtherApplication brings in both parts through the two enable annotations, so one context
        // holds both the server and the client beans.
        ConfigurableApplicationContext ac = run(otherPort, OtherApplication.class);
        // The server's start blocks, so serve runs it on its own thread and returns once the port
        // accepts connections, before the client starts.
        GatewayTestSupport.serve(otherPort, () -> {
            ac.getBean(GateWayServer.class).start();
            return null;
        });
        GateWayClient client = startClient(ac);
        assertTrue(client.isConnected());
        client.close();
    }
}

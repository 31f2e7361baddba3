/*
 * Holds the gatewayagent.constant.* settings, which Spring binds through the setters: host, port,
 * router and timeOut. The server initializer uses timeOut as its all-idle limit in seconds.
 */
package org.galrerex.gatewayAgent.component.server.bootstrap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix="gatewayagent.constant")
public class GatewayAgentConstant {

    private String inetHost;
    private int port;
    private String router;
    /**
     * In seconds. When the setting is absent it stays 0, and an IdleStateHandler given 0 for
     * all-idle turns that check off.
     */
    private int timeOut;

    public String getInetHost() {
        return inetHost;
    }

    public void setInetHost(String inetHost) {
        this.inetHost = inetHost;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getRouter() {
        return router;
    }

    public void setRouter(String router) {
        this.router = router;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }
}

/*
 * Binds gatewayagentclient.constant.inetHost and .port from the Spring environment; GateWayClient
 * reads both on each connect attempt, and an unset port stays 0.
 */
package org.galrerex.gatewayAgent.component.client.bootstrap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix="gatewayagentclient.constant")
public class GatewayAgentClientConstant {

    private String inetHost;
    private int port;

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
}

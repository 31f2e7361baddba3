/*
 * Spring configuration that scans the client package and registers a default client helper and
 * channel initializer. Each bean is created only when the context holds no bean of that type, so
 * an application can supply its own.
 */
package org.galrerex.gatewayAgent.component.client.bootstrap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.galrerex.gatewayAgent.component.client.handler.GateWayClientInitializer;
import org.galrerex.gatewayAgent.component.client.service.IGateWayClientHelper;
import org.galrerex.gatewayAgent.component.client.service.imp.GateWayClientHelper;

@Configuration
@ComponentScan(basePackages = "org.galrerex.gatewayAgent.component.client")
public class ClientAgent {
    /**
     * GateWayClient calls afterConnect on this helper after each successful connect.
     */
    @Bean
    @ConditionalOnMissingBean(IGateWayClientHelper.class)
    public IGateWayClientHelper iGateWayClientHelper() {
        return new GateWayClientHelper();
    }

    @Bean
    @ConditionalOnMissingBean(GateWayClientInitializer.class)
    public GateWayClientInitializer gateWayClientInitializer() {
        return new GateWayClientInitializer();
    }
}

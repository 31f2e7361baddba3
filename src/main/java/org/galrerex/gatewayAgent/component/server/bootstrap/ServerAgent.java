/*
 * Configuration that component-scans the server package, pulling in GateWayServer and
 * GatewayAgentConfiguration.
 */
package org.galrerex.gatewayAgent.component.server.bootstrap;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = "org.galrerex.gatewayAgent.component.server")
public class ServerAgent {

}

/*
 * Starts the server as a Spring Boot application with no web server, then takes the GateWayServer
 * bean from the context and starts it.
 */
package org.galrerex.gatewayAgent.component.server.bootstrap;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.security.reactive.ReactiveSecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ImportResource;

@SpringBootApplication
@ImportResource({"classpath*:config/*.xml"})
@EnableServerAgent
@EnableAutoConfiguration(exclude = { SecurityAutoConfiguration.class, ReactiveSecurityAutoConfiguration.class, DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class })
public class ServerApplication {

    public static void main(final String[] args) throws Exception{
        ConfigurableApplicationContext ac = new SpringApplicationBuilder(ServerApplication.class).web(WebApplicationType.NONE).run(args);
        GateWayServer gws = ac.getBean(GateWayServer.class);
        // This call does not return while the server runs. The tests run main on a thread of its
        // own and interrupt that thread to stop the server.
        gws.start();
    }

}

/*
 * Spring configuration that builds the id generator and a default channel initializer from
 * GatewayAgentConstant. The initializer bean is skipped when the context already holds a
 * GateWayServerInitializer. Otherwise it gets the same SnowflakeIdWorker bean, because calls to
 * createId inside a @Configuration class go to the container's singleton.
 */
package org.galrerex.gatewayAgent.component.server.bootstrap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.galrerex.gatewayAgent.component.server.handler.GateWayServerInitializer;
import org.galrerex.stone.commmon.util.SnowflakeIdWorker;
import org.galrerex.stone.commmon.util.ValueUtils;

@Configuration
public class GatewayAgentConfiguration {
		@Autowired
		GatewayAgentConstant gatewayAgentConstant;
		
		@Bean
		public SnowflakeIdWorker createId() {
			// Both worker arguments come from the router string, the whole value and its first
			// character, each passed through ValueUtils.isLongNull; router needs at least one
			// character, or subSequence throws.
			return new SnowflakeIdWorker(ValueUtils.isLongNull(gatewayAgentConstant.getRouter()), ValueUtils.isLongNull(gatewayAgentConstant.getRouter().subSequence(0, 1)));
		}

		@Bean
		@ConditionalOnMissingBean(GateWayServerInitializer.class)
		public GateWayServerInitializer gateWayServerInitializer() {
			final GateWayServerInitializer serverInitializer = new GateWayServerInitializer();
			serverInitializer.setSnowflakeIdWorker(createId());
			serverInitializer.setGatewayAgentConstant(gatewayAgentConstant);
			return serverInitializer;
		}

}

/*
 * Marker annotation that, on a configuration class, imports ServerAgent and with it the server
 * package component scan.
 */
package org.galrerex.gatewayAgent.component.server.bootstrap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Import(ServerAgent.class)
public @interface EnableServerAgent {

}

/*
 * Annotation that, placed on a configuration class, imports ClientAgent so its component scan and
 * default beans join that context.
 */
package org.galrerex.gatewayAgent.component.client.bootstrap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(ClientAgent.class)
public @interface EnableClientAgent {

}

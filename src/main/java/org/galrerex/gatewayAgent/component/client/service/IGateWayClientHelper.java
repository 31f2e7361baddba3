/*
 * Single-hook callback contract for work to run after connecting.
 */
package org.galrerex.gatewayAgent.component.client.service;

public interface IGateWayClientHelper {
   public void afterConnect();
}

/*
 * No-op implementation of IGateWayClientHelper; calling afterConnect does nothing.
 */
package org.galrerex.gatewayAgent.component.client.service.imp;

import org.galrerex.gatewayAgent.component.client.service.IGateWayClientHelper;

public class GateWayClientHelper implements IGateWayClientHelper {
    @Override
    public void afterConnect() {
        // 连接服务器后的处理
    }
}

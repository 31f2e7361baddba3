/*
 * Holds one Netty client connection to the host and port from GatewayAgentClientConstant and keeps
 * it alive. doOpen must run before connect, because connect uses the Bootstrap and event loop
 * group that doOpen builds. connect schedules a task on a shared executor that checks the channel
 * every 3 seconds and reconnects while it is inactive. connectLock serialises connect and
 * disconnect, and each new channel replaces and closes the previous one. Failed reconnects are
 * logged at a reduced rate, and close stops the event loop group before cancelling the check and
 * closing the channel.
 */
package org.galrerex.gatewayAgent.component.client.bootstrap;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.SocketAddress;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.apache.logging.log4j.core.util.NetUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.stereotype.Component;
import org.galrerex.gatewayAgent.component.client.handler.GateWayClientInitializer;
import org.galrerex.gatewayAgent.component.client.service.IGateWayClientHelper;
import org.galrerex.stone.commmon.exception.BusinessException;

@Component
public class GateWayClient {
    private Logger logger = Logger.getLogger(this.getClass().getName());

    @Autowired
    GatewayAgentClientConstant gatewayAgentClientConstant;
    @Autowired
    IGateWayClientHelper gateWayClientHelper;
    @Autowired
    GateWayClientInitializer gateWayClientInitializer;
    /**
     * Guards connect and disconnect so a scheduled reconnect cannot run while a channel is being
     * opened or torn down.
     */
    private final Lock connectLock = new ReentrantLock();
    private Bootstrap bootstrap;
    private EventLoopGroup workerGroup;
    /**
     * Current channel, replaced only in doConnect and read without the lock by isConnected and
     * getRemoteAddress.
     */
    private Channel channel;

    // =============定时检测连接状态===============
    private static final ScheduledThreadPoolExecutor reconnectExecutorService = new ScheduledThreadPoolExecutor(2, new CustomizableThreadFactory("GatewayAgentClientReconnectTimer"));
    /**
     * Handle to the scheduled check; a null or cancelled handle lets initConnectStatusCheckCommand
     * schedule a new one.
     */
    private volatile ScheduledFuture<?> reconnectExecutorFuture = null;
    // 连接重连计数
    private final AtomicInteger reconnect_count = new AtomicInteger(0);
    //连接重连错误记录
    private final AtomicBoolean reconnect_error_log_flag = new AtomicBoolean(false);
    // 重连失败时每2次告警一次
    private final int reconnect_warning_period = 2;
    // 连接shutdown超时过后,不再发送连接超时告警
    private final long shutdown_timeout = 15 * 60 * 1000;
    // 最近一次确认连接正常的时间
    private long lastConnectedTime = System.currentTimeMillis();

    /**
     * If connect throws after scheduling the check, that task keeps retrying; exceptions from
     * either step do not reach the caller.
     */
    public void start() throws Exception {
        try {
            doOpen();
            connect();
        } catch (Exception e) {

        }
    }

    /**
     * 初始化Bootstrap
     */
    public void doOpen() throws Exception {
        // Picks the transport by OS name: names starting with win or Win use NIO, and every other
        // name uses the native epoll transport.
        String os = System.getProperty("os.name");
        bootstrap = new Bootstrap();

        if(os.startsWith("win") || os.startsWith("Win") ) {
            // Both branches size the group at twice the processor count, e.g. 8 event loop threads
            // on 4 cores.
            workerGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2);
            bootstrap.group(workerGroup).channel(NioSocketChannel.class).handler(gateWayClientInitializer);
        } else {
            workerGroup = new EpollEventLoopGroup(Runtime.getRuntime().availableProcessors() * 2);
            bootstrap.group(workerGroup).channel(EpollSocketChannel.class).handler(gateWayClientInitializer);
        }
    }

    /**
     * 创建client连接
     */
    protected void connect() throws Exception {
        connectLock.lock();
        try {
            // Returning early when a channel is already active keeps the periodic task and a
            // manual call from opening a second connection.
            if (isConnected()) {
                return;
            }
            //创建一个定时线程，检测与服务端的连接是否活着
            initConnectStatusCheckCommand();
            doConnect();
            if (!isConnected()) {
                // A failed or timed-out attempt throws here before the reset below, so the warning
                // counter keeps counting across failures.
                throw new BusinessException(-1, "Failed connect to server " + getRemoteAddress() + " from " + getClass().getSimpleName() + " " + NetUtils.getLocalHostname());
            } else {
                logger.info("Successed connect to server " + getRemoteAddress() + " from " + getClass().getSimpleName() + " " + NetUtils.getLocalHostname() + ", channel is " + this.getChannel());
            }

            //每次连接后重置上次的连接报警参数
            reconnect_count.set(0);
            // The counter and the one-time log flag reset only after a successful connect, so the
            // next outage starts its throttling afresh.
            reconnect_error_log_flag.set(false);
        }finally {
            connectLock.unlock();
        }
    }

    /**
     * 启动定时任务，定时检测和服务端的连接
     * 启动后保存future对象，依据连接状态，可以取消这个定时任务
     */
    private synchronized void initConnectStatusCheckCommand() {
            // Schedules only when no live task exists, so the task's own calls to connect do not
            // stack more tasks.
            if (reconnectExecutorFuture == null || reconnectExecutorFuture.isCancelled()) {
                Runnable connectStatusCheckCommand = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isConnected()) {
                                connect();
                            } else {
                                // Refreshed only while the channel is active, so the age of this
                                // value measures how long the current outage has lasted.
                                lastConnectedTime = System.currentTimeMillis();
                            }
                        } catch (Throwable e) {
                            String errorMsg = "client reconnect to " + getRemoteAddress() + " find error: ";
                            // Once the outage passes 15 minutes (900000 ms), the first failure
                            // logs and returns without counting; later failures skip this branch
                            // and reach the periodic warning.
                            if (System.currentTimeMillis() - lastConnectedTime > shutdown_timeout) {
                                if (!reconnect_error_log_flag.get()) {
                                    reconnect_error_log_flag.set(true);
                                    logger.warning(errorMsg);
                                    return;
                                }
                            }
                            // getAndIncrement modulo 2 warns on counts 0, 2, 4 and so on, which is
                            // every other failed check.
                            if (reconnect_count.getAndIncrement() % reconnect_warning_period == 0) {
                                logger.warning(errorMsg);
                            }

                        }
                    }
                };
                //延迟2s启动，之后每隔3s检测一次
                reconnectExecutorFuture = reconnectExecutorService.scheduleWithFixedDelay(connectStatusCheckCommand, 2, 3, TimeUnit.SECONDS);
            }
    }

    /**
     * netty的连接（异步连接）
     * 因为底层实现的是异步调用，所以下面等待3s的操作task。直到连接completed，
     * 执行其任务isSuccess后的方法
     */
    protected void doConnect() throws Exception {
        // Blocks up to 3 seconds for the asynchronous connect; on a timeout or failure the old
        // channel stays in place, and connect then reports the failure.
        ChannelFuture future = bootstrap.connect(gatewayAgentClientConstant.getInetHost(), gatewayAgentClientConstant.getPort());
        boolean ret = future.awaitUninterruptibly(3, TimeUnit.SECONDS);
        if (ret && future.isSuccess()) {
            Channel newChannel = future.channel();
            try {
                // Close old channel
                // copy reference
                Channel oldChannel = channel;
                // The previous channel is closed before the new one is stored, and the finally
                // block still installs the new channel if closing throws.
                if (oldChannel != null) {
                    oldChannel.close();
                }
            } finally {
                channel = newChannel;
                // If the new channel is already inactive the future is cancelled; otherwise the
                // helper's afterConnect runs on the calling thread.
                if(!isConnected()){
                    future.cancel(true);
                }else {
                    //连接成功后回调
                    gateWayClientHelper.afterConnect();
                }
            }
        }

    }

    /**
     * Connected means a channel exists and is active; before the first successful connect the
     * channel is null, so this returns false.
     */
    public boolean isConnected() {
        Channel channel = getChannel();
        if (channel == null) {
            return false;
        }
        return channel.isActive();
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Returns null before any channel exists, so log messages built from it then show null.
     */
    public SocketAddress getRemoteAddress() {
        Channel channel = getChannel();
        if (channel == null)
            return null;
        return channel.remoteAddress();
    }

    /**
     * Waits for the event loop group to finish shutting down, then cancels the check task and
     * closes the channel through disconnect.
     */
    public void close() throws Exception {
        if(workerGroup != null){
            workerGroup.shutdownGracefully().sync();
        }
        disconnect();
    }

    /**
     * Cancels the check first so it cannot reconnect the channel that is about to be closed; both
     * steps run under connectLock.
     */
    public void disconnect(){
        connectLock.lock();
        try {
            //启动（定时线程对象的）销毁线程
            destroyConnectStatusCheckCommand();
            //下面是销毁channel
            Channel channel = getChannel();
            if (channel != null) {
                channel.close();
            }
        } finally {
            connectLock.unlock();
        }
    }

    private synchronized void destroyConnectStatusCheckCommand() {
        try {
            // Cancels with interruption only while the task is not done, then purges the cancelled
            // entry from the shared executor; errors are logged rather than thrown.
            if (reconnectExecutorFuture != null && !reconnectExecutorFuture.isDone()) {
                reconnectExecutorFuture.cancel(true);
                reconnectExecutorService.purge();
            }
        } catch (Throwable e) {
            logger.warning(e.getMessage());
        }
    }
}

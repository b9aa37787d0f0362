/*
 * Pings a service's relay tunnel once and turns the outcome into a RelayResult. call checks the
 * stored service info, id and ping-pong path, has the given ServicePingBuilder make a pinger for
 * the service and server id, and runs its ping task on a one-thread pool through a completion
 * service. The completed result's URL and connectivity are copied into a new RelayResult. An
 * interrupt, a task failure or a null result ends in null instead, and once created, the pool is
 * shut down in the finally block.
 */
package com.zalvono.sylib.syhttp3.relay.apis;

import android.text.TextUtils;
import android.util.Log;

import com.zalvono.sylib.syhttp3.relay.RelayResult;
import com.zalvono.sylib.syhttp3.relay.ServiceId;
import com.zalvono.sylib.syhttp3.relay.models.ServerInfo;
import com.zalvono.sylib.syhttp3.relay.models.ServiceInfo;
import com.zalvono.sylib.syhttp3.relay.ping.ServicePing;
import com.zalvono.sylib.syhttp3.relay.ping.ServicePingBuilder;
import com.zalvono.sylib.syhttp3.relay.utils.RelayExecutors;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ApiPingTunnel {

    private static final String TAG = ApiPingTunnel.class.getSimpleName();

    private final ServerInfo mServerInfo;
    private final ServiceInfo mServiceInfo;
    private final String mServiceId;
    private final String mPingPongPath;

    public ApiPingTunnel(ServerInfo serverInfo, ServiceInfo serviceInfo, String serviceId,
                         String pingPongPath) {
        mServerInfo = serverInfo;
        mServiceInfo = serviceInfo;
        mServiceId = serviceId;
        mPingPongPath = pingPongPath;
    }

    /**
     * Missing service info, id or path throws IllegalArgumentException before any thread is made;
     * the IOException thrown inside is caught here, so ping failures come back as null.
     */
    public RelayResult call(ServicePingBuilder servicePingBuilder) {
        if (mServiceInfo == null) {
            throw new IllegalArgumentException("serviceInfo == null");
        }
        if (TextUtils.isEmpty(mServiceId)) {
            throw new IllegalArgumentException("serviceId is empty");
        }
        if (TextUtils.isEmpty(mPingPongPath)) {
            throw new IllegalArgumentException("pingPongPath is empty");
        }

        final String serverId = mServerInfo.getServerId2();

        ServicePing servicePing = servicePingBuilder.generateServicePinger(mServiceId,
                serverId, mPingPongPath);

        // One worker is enough because only one ping task is submitted.
        ExecutorService service = RelayExecutors.newFixedThreadPool(TAG, 1);
        try {
            CompletionService<RelayResult> cs = new ExecutorCompletionService<>(service);
            final String scheme = ServiceId.getProtocol(mServiceId);
            final String tunnelUrl = mServiceInfo.getRelayAddress();
            final int tunnelPort = mServiceInfo.getRelayPort();
            final int timeout = 7;
            Callable<RelayResult> pingTask = servicePing.ping(scheme, tunnelUrl, tunnelPort, timeout);
            cs.submit(pingTask);
            try {
                // take() blocks until the single submitted task finishes; get() then rethrows any
                // exception from the task as an ExecutionException.
                Future<RelayResult> relayResultFuture = cs.take();
                if (relayResultFuture != null) {
                    RelayResult result = relayResultFuture.get();
                    if (result != null) {
                        URL url = result.getURL();
                        int connectivity = result.getConnectivity();
                        // The finally block shuts the pool down again, which has no further
                        // effect.
                        service.shutdownNow();
                        return new RelayResult(url, connectivity);
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException: " + (e.getMessage() != null ? e.getMessage() : ""));
            } catch (ExecutionException e) {
                Log.e(TAG, "ExecutionException: " + (e.getMessage() != null ? e.getMessage() : ""));
            }
            // no usable result from the ping
            throw new IOException("no successful tunnel ping");
        } catch (IOException e) {
            // Also reached from the throw above, so an interrupt or task failure is logged once
            // more here as an IOException.
            Log.e(TAG, "IOException: " + (e.getMessage() != null ? e.getMessage() : ""));
        } finally {
            // force-stop any still running ping threads
            service.shutdownNow();
        }
        // Null tells the caller that no tunnel result was obtained.
        return null;
    }
}

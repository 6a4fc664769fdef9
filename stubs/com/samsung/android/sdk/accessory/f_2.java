/*
 * Stand-in for the Samsung accessory SDK's peer agent (obfuscated name f_2; device SDK, not served). It plays
 * the watch: connect to an agent service, send on a channel, read what the agent sends back on a channel.
 */
package com.samsung.android.sdk.accessory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class f_2 {
    g_2 socket;
    private final ConcurrentHashMap<Integer, BlockingQueue<byte[]>> channels = new ConcurrentHashMap<>();

    /** asks the agent to connect; true when it accepted */
    public boolean connect(c_2 agent) {
        agent.E(this);
        return socket != null;
    }

    /** sends data to the agent's socket on a channel */
    public void send(int channel, byte[] data) {
        socket.s(channel, data.clone());
    }

    /** the next data the agent sent on a channel, or null after the timeout */
    public byte[] receive(int channel, long timeoutMillis) throws InterruptedException {
        return received(channel).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    BlockingQueue<byte[]> received(int channel) {
        return channels.computeIfAbsent(channel, c -> new LinkedBlockingQueue<>());
    }
}

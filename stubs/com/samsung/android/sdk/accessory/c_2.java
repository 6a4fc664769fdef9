/*
 * Stand-in for the Samsung accessory SDK's agent service (obfuscated name c_2; the SDK and the watch are a
 * device and its SDK, not served). A peer (f_2, the watch side) asks to connect through E; the agent
 * accepts with j, which makes the agent's socket class, links it to the peer and answers F.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.util.Log;

import java.lang.reflect.Modifier;

public abstract class c_2 extends Service {
    private final String name;
    private final Class<? extends g_2> socketClass;

    protected c_2(String name, Class<? extends g_2> socketClass) {
        this.name = name;
        this.socketClass = socketClass;
    }

    /** answer to a peer search */
    protected void B(f_2[] peerAgents, int result) {
    }

    /** a peer asks to connect */
    protected void E(f_2 peerAgent) {
    }

    /** answer to a connection: result 0 with the socket, else an error code */
    protected abstract void F(f_2 peerAgent, g_2 socket, int result);

    /** answer to an authentication request */
    protected void x(f_2 peerAgent, d_2 auth, int error) {
    }

    /** an error of the framework */
    protected void y(f_2 peerAgent, String errorMessage, int errorCode) {
        Log.e(name, "error " + errorCode + ": " + errorMessage);
    }

    /** accepts the peer's connection: a new socket of the agent's socket class (an inner class gets this agent) */
    protected void j(f_2 peerAgent) {
        g_2 socket;
        try {
            Class<?> outer = socketClass.getEnclosingClass();
            socket = outer != null && !Modifier.isStatic(socketClass.getModifiers())
                    ? socketClass.getDeclaredConstructor(outer).newInstance(this)
                    : socketClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't make " + socketClass, e);
        }
        socket.peer = peerAgent;
        peerAgent.socket = socket;
        F(peerAgent, socket, 0);
    }
}

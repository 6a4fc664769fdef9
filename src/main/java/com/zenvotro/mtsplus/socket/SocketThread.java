/*
 * Runs one TCP connection on its own thread. connect stores the address and starts the thread; run
 * opens the socket with a three-second timeout, reports the outcome through onConnected, then
 * hands control to onStreamReady, which reads until it returns. After onStreamReady returns or
 * getting the streams fails, the socket is closed and onClosed fires. A failed connect reports
 * onConnected(false) and fires no onClosed. disconnect closes the socket from another thread, so a
 * blocked read fails, then waits for run to end; since start can run once, so can connect.
 */
package com.zenvotro.mtsplus.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class SocketThread extends Thread {

    protected Socket socket = null;
    protected InputStream input = null;
    protected OutputStream output = null;

    protected byte[] buffer = null;
    protected String host = "";
    protected int port = 0;

    public SocketThread(int bufferSize) {
        buffer = new byte[bufferSize];
    }

    /**
     * Synchronized so disconnect and the reader thread's own cleanup can't close at once. Clearing
     * input makes later readFully calls throw instead of reading.
     */
    protected synchronized void closeSocket() {

        try {
            if (socket != null) {
                socket.close();
                socket = null;
                input = null;
                output = null;
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * True from the moment run creates the socket, even before its connect completes, until
     * closeSocket.
     */
    public boolean isConnected() {
        return socket != null;
    }

    protected abstract void onConnected(boolean isSuccess);

    protected abstract void onStreamReady();

    protected abstract void onClosed();

    /**
     * size 만큼 모두 읽을 때까지 반복, 스트림 끝이면 -1
     */
    protected int readFully(byte[] buffer, int offset, int size) throws IOException {
        // The stream is held in a local, so a concurrent closeSocket nulling input doesn't change
        // the stream mid-read.
        int remain = size, len = 0;
        InputStream in = input;
        if (in == null) {
            throw new IOException("Socket closed");
        }

        do {
            // A short read just advances the offset. End of stream returns -1 even if part of the
            // data arrived, and a size of 0 returns 0 after one zero-length read.
            if ((len = in.read(buffer, offset, remain)) < 0) {
                return -1;
            }
            offset += len;
        } while ((remain -= len) != 0);

        return size;
    }

    /**
     * 서버 주소 : IP or domain
     * 서버 포트
     */
    public void connect(String host, int port) {

        this.host = host;
        this.port = port;

        start();
    }

    public void disconnect() {
        closeSocket();

        try {
            // If interrupted, the interrupt flag is restored and the method returns without
            // waiting further.
            join();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {

        InetSocketAddress socketAddress = null;

        try {
            socketAddress = new InetSocketAddress(host, port);
            socket = new Socket();
            // Any failure here, the timeout included, closes the half-made socket and reports
            // false.
            socket.connect(socketAddress, 3000 /* 3 second Timeout */);

        } catch (IOException ioe) {
            closeSocket();
            onConnected(false);
            return;
        }

        try {
            output = socket.getOutputStream();
            input = socket.getInputStream();

            // onStreamReady blocks this thread until reception ends, then cleanup below runs.
            onConnected(true);
            onStreamReady();

        } catch (IOException ioe) {
        }

        closeSocket();
        onClosed();
    }

}

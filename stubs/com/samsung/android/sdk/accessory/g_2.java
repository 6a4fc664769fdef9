/*
 * Stand-in for the Samsung accessory SDK's socket (obfuscated name g_2; device SDK, not served): the agent's
 * end of a connection to one peer (f_2). s receives what the peer sends, u sends to the peer.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class g_2 {
    f_2 peer;

    /** data from the peer on a channel */
    public abstract void s(int channel, byte[] data);

    /** the connection was lost */
    protected abstract void t(int reason);

    /** sends data to the peer on a channel */
    public void u(int channel, byte[] data) throws IOException {
        if (peer == null) {
            throw new IOException("not connected");
        }
        peer.received(channel).add(data.clone());
    }
}

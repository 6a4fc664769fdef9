package com.quarira.transkey;

import android.content.Intent;

/** Receives a keypad's result: done with the cipher extras, or cancel. */
public interface ITransKeyActionListener {
    void done(Intent data);

    void cancel(Intent data);
}

package com.quarira.transkey;

/** Takes the place of the maximum and minimum length alerts when the caller asks for its own. */
public interface ITransKeyCallbackListener {
    void maxTextSizeCallback();

    void minTextSizeCallback();
}

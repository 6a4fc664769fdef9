package com.quarira.transkey;

/** Told of each change of the input: 0 a key added, 1 one deleted, 2 all cleared. */
public interface ITransKeyActionListenerEx {
    void input(int what);
}

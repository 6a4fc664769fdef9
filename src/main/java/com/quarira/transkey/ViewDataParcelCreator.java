/*
 * Parcelable creator for TransKeyViewDataParcel, the keypad screen's layout, labels, limits and
 * display flags. createFromParcel reads thirty-five fields strictly one after another, mixing
 * ints, strings, arrays and flags, so the writer must emit the same types in exactly the same
 * order or every later field is misread. newArray serves Parcelable array requests.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads TransKeyViewDataParcel in the order of its writeToParcel. */
class ViewDataParcelCreator implements Parcelable.Creator<TransKeyViewDataParcel> {

    @Override
    public TransKeyViewDataParcel createFromParcel(Parcel in) {
        TransKeyViewDataParcel d = new TransKeyViewDataParcel();
        d.screenType = in.readInt();
        d.columnCount = in.readInt();
        d.rowCount = in.readInt();
        d.titleIndex = in.readInt();
        d.keyLabel = in.readString();
        // Button labels arrive as one length-prefixed string array, read whole in a single call.
        d.buttonLabels = in.createStringArray();
        d.hintText = in.readString();
        d.encryptedKey = in.createByteArray();
        d.buttonCount = in.readInt();
        d.padding = in.readInt();
        d.textSize = in.readInt();
        // Like every flag below, this was written as a one-element boolean array; only element
        // zero is used, and an empty array would throw.
        d.useVibration = in.createBooleanArray()[0];
        d.showPreview = in.createBooleanArray()[0];
        d.shuffled = in.createBooleanArray()[0];
        d.inputTitle = in.readString();
        d.inputValue = in.readString();
        d.errorText = in.readString();
        d.keypadLayout = in.readInt();
        d.minLength = in.readInt();
        d.maxLength = in.readInt();
        d.timeout = in.readInt();
        d.cancelOption = in.readInt();
        d.allowSpace = in.createBooleanArray()[0];
        d.optionEnabled = in.createBooleanArray()[0];
        d.title = in.readString();
        d.keyType = in.readInt();
        d.disableSymbol = in.createBooleanArray()[0];
        d.wordCount = in.readInt();
        d.completeOption = in.readInt();
        d.useCustomFont = in.createBooleanArray()[0];
        d.darkTheme = in.createBooleanArray()[0];
        d.secureMode = in.createBooleanArray()[0];
        d.sessionId = in.readInt();
        d.flagged = in.createBooleanArray()[0];
        d.maskText = in.readString();
        return d;
    }

    @Override
    public TransKeyViewDataParcel[] newArray(int size) {
        return new TransKeyViewDataParcel[size];
    }
}

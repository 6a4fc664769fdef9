/*
 * Bundles the keypad options a caller passes in, with defaults, as a Parcelable. writeToParcel
 * writes them in a fixed order with no names, so the reader behind CREATOR must read them in
 * exactly this order, including each boolean as a one-element array.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TranskeyParams implements Parcelable {
    public static final Parcelable.Creator<TranskeyParams> CREATOR = new TranskeyParamsCreator();
    public String disableSymbolMessage;
    public String hint;
    public String maxLengthMessage;
    public String minLengthMessage;
    public String nameLabel;
    public String popupTitle;

    /**
     * Defaults used when the caller sets nothing: keypad type 5, input length from 0 to 16, and
     * symbols and space allowed.
     */
    public int keypadType = 5;
    public boolean disableSpace = false;
    public int cancelBtnOption = 0;
    public int completeBtnOption = 0;
    public boolean disableSymbol = false;
    public int inputMaxLength = 16;
    public int inputMinLength = 0;
    public int inputType = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.keypadType);
        dest.writeInt(this.inputType);
        dest.writeString(this.nameLabel);
        dest.writeInt(this.inputMaxLength);
        dest.writeInt(this.inputMinLength);
        // A single one-element array carries each boolean in turn.
        boolean[] b = new boolean[1];
        b[0] = this.disableSymbol;
        dest.writeBooleanArray(b);
        b[0] = this.disableSpace;
        dest.writeBooleanArray(b);
        dest.writeString(this.disableSymbolMessage);
        dest.writeString(this.hint);
        dest.writeString(this.maxLengthMessage);
        dest.writeString(this.minLengthMessage);
        dest.writeInt(this.cancelBtnOption);
        dest.writeInt(this.completeBtnOption);
        dest.writeString(this.popupTitle);
    }
}

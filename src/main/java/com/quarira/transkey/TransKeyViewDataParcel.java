/*
 * Carries keypad screen settings as a Parcelable. writeToParcel writes every field in one fixed
 * order with no names, so the reader used by CREATOR must take values in that same order and with
 * matching Parcel calls. Each boolean goes out as its own one-element boolean array.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TransKeyViewDataParcel implements Parcelable {
    public static final Parcelable.Creator<TransKeyViewDataParcel> CREATOR = new ViewDataParcelCreator();
    int keypadLayout;
    boolean shuffled;
    int screenType;
    int textSize;
    String maskText;
    int titleIndex;
    int buttonCount;
    int rowCount;
    byte[] encryptedKey;
    String inputTitle;
    boolean useVibration;
    int columnCount;
    String keyLabel;
    int padding;
    boolean showPreview;
    /**
     * Holds two null entries until assigned; writeStringArray still writes both slots.
     */
    String[] buttonLabels = new String[2];
    String hintText = "";
    String inputValue = "";
    String errorText = "";
    int minLength = 0;
    int maxLength = 0;
    int timeout = 0;
    int cancelOption = 0;
    boolean allowSpace = false;
    boolean optionEnabled = false;
    String title = "";
    int keyType = 0;
    boolean disableSymbol = false;
    int wordCount = 0;
    int completeOption = 0;
    boolean useCustomFont = false;
    boolean darkTheme = false;
    boolean secureMode = false;
    boolean flagged = false;
    int sessionId = 0;

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.screenType);
        dest.writeInt(this.columnCount);
        dest.writeInt(this.rowCount);
        dest.writeInt(this.titleIndex);
        dest.writeString(this.keyLabel);
        dest.writeStringArray(this.buttonLabels);
        dest.writeString(this.hintText);
        dest.writeByteArray(this.encryptedKey);
        dest.writeInt(this.buttonCount);
        dest.writeInt(this.padding);
        dest.writeInt(this.textSize);
        // One array is reused for every boolean; each value is written before b[0] is overwritten.
        boolean[] b = new boolean[1];
        b[0] = this.useVibration;
        dest.writeBooleanArray(b);
        b[0] = this.showPreview;
        dest.writeBooleanArray(b);
        b[0] = this.shuffled;
        dest.writeBooleanArray(b);
        dest.writeString(this.inputTitle);
        dest.writeString(this.inputValue);
        dest.writeString(this.errorText);
        dest.writeInt(this.keypadLayout);
        dest.writeInt(this.minLength);
        dest.writeInt(this.maxLength);
        dest.writeInt(this.timeout);
        dest.writeInt(this.cancelOption);
        b[0] = this.allowSpace;
        dest.writeBooleanArray(b);
        b[0] = this.optionEnabled;
        dest.writeBooleanArray(b);
        dest.writeString(this.title);
        dest.writeInt(this.keyType);
        b[0] = this.disableSymbol;
        dest.writeBooleanArray(b);
        dest.writeInt(this.wordCount);
        dest.writeInt(this.completeOption);
        b[0] = this.useCustomFont;
        dest.writeBooleanArray(b);
        b[0] = this.darkTheme;
        dest.writeBooleanArray(b);
        b[0] = this.secureMode;
        dest.writeBooleanArray(b);
        dest.writeInt(this.sessionId);
        b[0] = this.flagged;
        dest.writeBooleanArray(b);
        // maskText is written last; inserting a write anywhere else moves every later value for
        // the reader.
        dest.writeString(this.maskText);
    }
}

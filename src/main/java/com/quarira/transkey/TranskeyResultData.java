/*
 * Carries keypad results back as a Parcelable: the different cipher-text forms, the length, the
 * error fields and the key bytes. The Parcel holds them only by position, so the reader behind
 * CREATOR must follow this write order exactly.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TranskeyResultData implements Parcelable {
    public static final Parcelable.Creator<TranskeyResultData> CREATOR = new TranskeyResultDataCreator();
    public String cipherData;
    public String cipherDataEx;
    public String cipherDataExWithPadding;
    public String cipherDataPBKDF;
    public int dataLength;
    public String dummyData;
    public int error;
    public String errorMessage;
    public int resultCode;
    public String secureData;
    public String secureDataEx;
    public byte[] secureKey;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cipherData);
        dest.writeString(this.cipherDataEx);
        dest.writeString(this.cipherDataExWithPadding);
        dest.writeString(this.cipherDataPBKDF);
        dest.writeString(this.dummyData);
        // The key bytes go out between the string fields and dataLength; moving this write changes
        // where every later value is read.
        dest.writeByteArray(this.secureKey);
        dest.writeInt(this.dataLength);
        dest.writeString(this.secureData);
        dest.writeString(this.secureDataEx);
        dest.writeString(this.errorMessage);
        dest.writeInt(this.error);
        dest.writeInt(this.resultCode);
    }
}

/*
 * A stateless adapter item that reports view type 10; it writes nothing to a parcel, and its
 * CREATOR returns a new instance, so parcelling carries no data.
 */
package com.lanravo.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectMatchFromCodeButton implements AdapterItem {

    @Override
    public int getViewType() {
        return 10;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * createFromParcel reads nothing, matching the empty writeToParcel; newArray only sizes the
     * array and leaves its slots null.
     */
    public static final Parcelable.Creator<SelectMatchFromCodeButton> CREATOR =
            new Parcelable.Creator<SelectMatchFromCodeButton>() {
                @Override
                public SelectMatchFromCodeButton createFromParcel(Parcel in) {
                    return new SelectMatchFromCodeButton();
                }

                @Override
                public SelectMatchFromCodeButton[] newArray(int size) {
                    return new SelectMatchFromCodeButton[size];
                }
            };

}

package com.lanravo.widget;

import android.os.Parcel;

/**
 * An adapter item with no state. It reports view type 10 and writes nothing to the parcel.
 */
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

}

/*
 * A newspaper title that can travel in Intents and Bundles as a Parcelable. Equality and hash code
 * use the id alone.
 */
package com.fenlarex.android.services.contentmanager;

import android.os.Parcel;
import android.os.Parcelable;

public class Title implements Parcelable {
    private final int mId;
    private final String mName;
    private final String mRegion;

    public Title(int id, String name, String region) {
        mId = id;
        mName = name;
        mRegion = region;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getRegion() {
        return mRegion;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Title && ((Title) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of id, name and region must match the read order in createFromParcel, or
        // the fields arrive swapped.
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mRegion);
    }

    public static final Creator<Title> CREATOR = new Creator<Title>() {
        @Override
        public Title createFromParcel(Parcel in) {
            // Reads id, name and region in the same order writeToParcel wrote them.
            return new Title(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public Title[] newArray(int size) {
            return new Title[size];
        }
    };
}

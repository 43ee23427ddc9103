// Stand-in for Auth0 Lock v1's com.auth0.core.UserProfile: the signed-in user, named by the email given.
package com.auth0.core;

import android.os.Parcel;
import android.os.Parcelable;

public class UserProfile implements Parcelable {
    private final String name;

    /**
     * Only a name; Lock's UserProfile also holds id, email, nickname and picture.
     */
    public UserProfile(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) { dest.writeString(name); }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override public UserProfile createFromParcel(Parcel in) { return new UserProfile(in.readString()); }
        @Override public UserProfile[] newArray(int size) { return new UserProfile[size]; }
    };
}

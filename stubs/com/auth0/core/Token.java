// Stand-in for Auth0 Lock v1's com.auth0.core.Token: the ID token handed out at sign-in.
package com.auth0.core;

import android.os.Parcel;
import android.os.Parcelable;

public class Token implements Parcelable {
    private final String idToken;

    /**
     * Only an ID token; Lock's Token also holds access and refresh tokens.
     */
    public Token(String idToken) { this.idToken = idToken; }

    public String getIdToken() { return idToken; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) { dest.writeString(idToken); }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override public Token createFromParcel(Parcel in) { return new Token(in.readString()); }
        @Override public Token[] newArray(int size) { return new Token[size]; }
    };
}

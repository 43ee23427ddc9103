/*
 * Wraps a JWT string, decodes its payload claims on construction, and stores the raw string in
 * private shared preferences. load reads back what save wrote and parses it again, returning null
 * when nothing is stored; clear removes the stored string. The Parcelable part writes the decoded
 * fields directly, so no decoding is needed on the receiving side.
 */
package io.pristine.eyesight.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import io.pristine.resources.AppResources;
import io.pristine.eyesight.api.logging.FileLogger;

public class Token implements Parcelable {

	/**
	 * Shared formatter for UTC timestamps with milliseconds. The instance initializer sets the GMT
	 * zone once.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") {
		{
			this.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
	};
	
	private final String jwt;
	private final String payload;
	private final URI issuer;
	private final String subject;
	private final Date expiry;
	private final Date issuedAt;
	
	public Token(String jwt) throws UnsupportedEncodingException, URISyntaxException, JSONException {
		this.jwt = jwt;
		
		// A JWT is three dot-separated base64url segments, and index 1 is the claim set. A string
		// without a dot throws ArrayIndexOutOfBoundsException, which is not among the declared
		// exceptions.
		payload = jwt.split("\\.")[1];
		String payloadDecoded =
				new String(Base64.decode(payload, Base64.URL_SAFE), "UTF-8");
		JSONObject json = new JSONObject(payloadDecoded);

		String issuerStr = json.getString("iss");
		issuer = new URI(issuerStr);
		subject = json.getString("sub");
		// exp and iat are seconds since the epoch, and multiplying by 1000 gives the milliseconds
		// that Date expects.
		expiry = new Date(json.getLong("exp") * 1000L);
		issuedAt = new Date(json.getLong("iat") * 1000L);
	}

	public String getJwt() {return jwt;}

	public void save(Context context) {
		// save, clear and load all resolve the same preferences file and key from resources, so
		// they operate on one stored entry.
		SharedPreferences preferences = context.getSharedPreferences(context.getString(AppResources.PrefKeys.SHARED_PREFERENCES), Context.MODE_PRIVATE);
		String key = context.getString(AppResources.PrefKeys.ID_TOKEN);
		preferences.edit().putString(key, jwt).apply();
	}
	
	public static void clear(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(context.getString(AppResources.PrefKeys.SHARED_PREFERENCES), Context.MODE_PRIVATE);
		String key = context.getString(AppResources.PrefKeys.ID_TOKEN);
		preferences.edit().remove(key).apply();
	}
	
	public static Token load(Context context) throws UnsupportedEncodingException, URISyntaxException, JSONException {
		SharedPreferences preferences = context.getSharedPreferences(context.getString(AppResources.PrefKeys.SHARED_PREFERENCES), Context.MODE_PRIVATE);
		String key = context.getString(AppResources.PrefKeys.ID_TOKEN);
		// A missing key yields null, which is logged and returned as a null Token.
		String tokenStr = preferences.getString(key, null);
		Token token = null;
		if (tokenStr == null) {
			FileLogger.warning("TOKEN VALIDATION", "Failed to find jwt in cache");
		} else {
			token = new Token(tokenStr);
		}
		
		return token;
	}
	
	public int hoursSinceExpiry() {
		long now = System.currentTimeMillis();
		long millis = now - expiry.getTime();
		// Division truncates toward zero and the sign is dropped, so 90 minutes before or after
		// expiry both return 1.
		int hours = (int) (millis / (1000 * 60 * 60));
		return Math.abs(hours);
	}
	@Override public String toString() {return jwt;}
	
	
	/*
     * Begin the android Parcelable stuff
     */
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jwt);
        dest.writeString(payload);
	    dest.writeSerializable(issuer);
	    dest.writeString(subject);
	    // -1 stands for a null date, and the Parcel constructor maps -1 back to null.
	    dest.writeLong(expiry != null ? expiry.getTime() : -1L);
	    dest.writeLong(issuedAt != null ? issuedAt.getTime() : -1L);
    }


    /**
     * Fields must be read in exactly the order writeToParcel wrote them, or values shift into the
     * wrong fields.
     */
    protected Token(Parcel in) {
        this.jwt = in.readString();
        this.payload = in.readString();
	    this.issuer = (URI)in.readSerializable();
	    this.subject = in.readString();
	    long time = in.readLong();
	    this.expiry = time == -1 ? null : new Date(time);
	    time = in.readLong();
	    this.issuedAt = time == -1 ? null : new Date(time);
    }

    public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel source) {return new Token(source);}

        @Override
        public Token[] newArray(int size) {return new Token[size];}
    };
    
    /*
     * End the android Parcelable Stuff
     */
    
}

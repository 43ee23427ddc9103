// Stand-in for Auth0 Lock v1's sign-in screen: asks for the user's email, then sends the local broadcast
// "Lock.Authentication" with a UserProfile ("profile") and a Token ("token") whose ID token names that user.
package com.auth0.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.auth0.core.Token;
import com.auth0.core.UserProfile;

import org.json.JSONException;

public class LockActivity extends Activity {
    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
    }

    private void signIn() {
        String address = email.getText().toString().trim();
        // Any well-formed address signs in here, with no password and no call to Auth0's servers,
        // which Lock's own activity needs for a database or social login.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.setError("Enter your email");
            return;
        }
        try {
            Token token = new Token(LockContext.getLock(this).getAuthenticationAPIClient().idToken(address));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Lock.Authentication")
                    .putExtra("profile", new UserProfile(address)).putExtra("token", token));
            finish();
        } catch (JSONException e) {
            email.setError(e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        if (LockContext.getLock(this).closable) super.onBackPressed();
    }
}

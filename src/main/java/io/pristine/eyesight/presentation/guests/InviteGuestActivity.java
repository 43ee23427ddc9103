/*
 * A form for inviting a guest by email and name. Each field is checked as the user types and again
 * on send, and a failed check sets the field's error and moves focus there. Sending starts the
 * invite request through the API client and closes the screen at once. The result is reported
 * later as a Snackbar on the tracked activities that have a main coordinator layout. The keyboard
 * is forced open on start and hidden in finish.
 */
package io.pristine.eyesight.presentation.guests;

import android.app.Activity;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.presentation.SessionAppCompatActivity;
import io.pristine.eyesight.api.websocket.ActivityTracker;
import io.pristine.eyesight.databinding.ActivityInviteGuestBinding;

/**
 * InviteGuestActivity.java
 * <p>
 * This activity is responsible for inviting guests and validate text fields.
 */
public class InviteGuestActivity extends SessionAppCompatActivity {
  private ActivityInviteGuestBinding binding;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = DataBindingUtil.setContentView(this, R.layout.activity_invite_guest);
    binding.setActivity(this);
    setSupportActionBar(binding.toolbar);
    binding.emailEditText.addTextChangedListener(new ValidationWatcher(binding.emailEditText));
    binding.nameEditText.addTextChangedListener(new ValidationWatcher(binding.nameEditText));
    // mutate gives this screen its own copy of the drawable, so tinting does not change the close
    // icon elsewhere; it is tinted black only outside night mode.
    Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.close).mutate();
    if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
      DrawableCompat.setTint(upArrow, Color.BLACK);
    }
    getSupportActionBar().setHomeAsUpIndicator(upArrow);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Posted to the field so the keyboard is requested after the view is attached and laid out.
    binding.emailEditText.post(new Runnable() {
      @Override
      public void run() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
      }
    });

    binding.nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // The Done key on the name field acts like the send button; other actions return false and
        // are left to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          onSendInviteClicked(binding.sendButton);
          result = true;
        }
        return result;
      }
    });

  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void finish() {
    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // Hides the keyboard through the email field's window token before the activity closes.
    imm.hideSoftInputFromWindow(binding.emailEditText.getWindowToken(), 0);
    super.finish();
  }

  public void onSendInviteClicked(View view) {
    // && stops after a failed email check, so with both fields empty only the email error is shown
    // and focused.
    if (isEmailValid() && isNameValid()) {
      final Toast toast = Toast.makeText(this, "Inviting...", Toast.LENGTH_LONG);
      toast.show();
      String email = binding.emailEditText.getText().toString().trim();
      String name = binding.nameEditText.getText().toString().trim();

      apiService.getApiClient().inviteUser(email, name, new Response.Listener() {
        @Override
        public void onResponse(Object response) {
          // The response is cast to Boolean, and true means the invite was sent.
          onInviteResult((Boolean) response);
        }

        public void onInviteResult(Boolean sent) {
          toast.cancel();
          String message = sent ? "Invite sent." : "Failed to send invite.";
          // This activity has already finished when the result arrives, so the message goes to
          // other created activities; each one whose main_coordinator_layout is a
          // CoordinatorLayout gets its own Snackbar, posted through that view so it is shown on
          // the UI thread.
          for (Activity activity : ActivityTracker.instance.getCreatedActivities()) {
            View view = activity.findViewById(R.id.main_coordinator_layout);
            if (view != null && view instanceof CoordinatorLayout) {
              Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
              view.post(new Runnable() {
                @Override
                public void run() {
                  snackbar.show();

                }
              });
            }
          }
        }
      });
      // Finishes right after the request starts, without waiting for the response.
      this.finish();
    }
  }

  private boolean isNameValid() {
    // The input is trimmed, so a name of only spaces counts as empty.
    String name = binding.nameEditText.getText().toString().trim();
    boolean result = true;
    if (name.isEmpty()) {
      result = false;
      binding.nameInputLayout.setError(getString(R.string.name_error));
      focusField(binding.nameEditText);
    } else {
      binding.nameInputLayout.setErrorEnabled(false);
    }
    return result;
  }

  private boolean isEmailValid() {
    boolean result = true;
    String email = binding.emailEditText.getText().toString().trim();

    if (email.isEmpty() || !matchesEmailFormat(email)) {
      result = false;
      binding.emailInputLayout.setError(getString(R.string.email_error));
      focusField(binding.emailEditText);
    } else {
      binding.emailInputLayout.setErrorEnabled(false);
    }
    return result;
  }

  private void focusField(View view) {
    if (view.requestFocus()) {
      // Once the view has focus, the window asks for the soft keyboard to stay visible.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
  }

  private static boolean matchesEmailFormat(String email) {
    return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  private class ValidationWatcher implements TextWatcher {
    private View watchedView;

    private ValidationWatcher(View view) {
      watchedView = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      // Picks the check by the watched view's id; views with other ids are not validated.
      switch (watchedView.getId()) {
        case R.id.edit_text_email:
          isEmailValid();
          break;
        case R.id.edit_text_name:
          isNameValid();
          break;
      }
    }
  }
}

/*
 * Shows the current call's snapshots in a two-column grid and lets the user import a photo from
 * the device into the call. The activity closes itself once the call's ICE connection state
 * becomes CLOSED. onCreate registers that state listener and the adapter's list listener on the
 * CallController's observables, and onDestroy removes both. The upload path runs onClickUpload,
 * then device unlock if the keyguard is up, then openPicker, a storage permission request if
 * needed (code 200), a picture chooser (code 1), and finally onActivityResult passing the chosen
 * image's intent to CallController.importImage.
 */
package io.pristine.eyesight.presentation;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.databinding.ObservableField;
import android.databinding.ObservableList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import io.pristine.eyesight.R;
import io.pristine.eyesight.databinding.ActivitySelectAndViewAttachmentsBinding;
import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.model.Snapshot;
import io.pristine.eyesight.api.presentation.BaseAppCompatActivity;
import io.pristine.eyesight.api.support.CallController;

import org.webrtc.PeerConnection;

public class SelectAndViewAttachments extends BaseAppCompatActivity {
    private ObservableList<Snapshot> attachments;
    private ObservableField<PeerConnection.IceConnectionState> connectionState;
    /**
     * Only CLOSED is acted on; the finish is posted to the UI thread and skipped if the activity
     * is already finishing.
     */
    private Observable.OnPropertyChangedCallback connectionStateCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged( final Observable sender, final int propertyId) {
            final PeerConnection.IceConnectionState state = connectionState.get();
            switch (state) {
                case CLOSED:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) finish();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };
    private AttachmentsAdapter adapter;

    @Override
    protected void onCreate( final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the screen appear over the lock screen and wake the display, which is
        // why onClickUpload must check for a locked keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        final AbstractEyeSightApplication app = (AbstractEyeSightApplication) getApplication();
        final CallController callController = app.getCallService().getRtcClient();
        connectionState = callController.getIceConnectionState();
        connectionState.addOnPropertyChangedCallback(connectionStateCallback);

        final ActivitySelectAndViewAttachmentsBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_select_and_view_attachments);
        setSupportActionBar(binding.toolbar);

        final String text = binding.emptyStateText.getText().toString();
        final Spannable spannable = new SpannableString(text);
        // The text must contain a newline, because indexOf returns -1 otherwise and setSpan
        // rejects a negative start.
        final int newlineIndex = text.indexOf("\n");
        // Shrinks everything from the first newline to the end to 70% size. Example: "No
        // photos\nTake a snapshot" keeps "No photos" full size, and the newline plus the second
        // line shrink.
        spannable.setSpan(new RelativeSizeSpan(0.7f), newlineIndex, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        binding.emptyStateText.setText(spannable);

        // mutate gives this drawable its own state, so the tint does not change other uses of the
        // close icon; it is tinted black unless night mode is on.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.close).mutate();
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            DrawableCompat.setTint(drawable, Color.BLACK);
        }

        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        binding.setActivity(this);

        binding.attachmentsRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The adapter and this activity share the controller's snapshot list, so new snapshots
        // appear through the list listener added below.
        attachments = callController.getSnapshots();
        adapter = new AttachmentsAdapter(this, attachments);
        binding.attachmentsRecyclerView.setAdapter(adapter);

        binding.attachmentsRecyclerView.setEmptyViewEnabled(true);
        binding.attachmentsRecyclerView.setEmptyView(binding.emptyStateText);
        attachments.addOnListChangedCallback(adapter.listCallback);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onClickUpload(final View view) {

        final KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // While locked, Lollipop and later show the system credential screen. It is started with
        // startActivity rather than for a result, so the picker does not open after unlocking and
        // the user taps again.
        if (manager.inKeyguardRestrictedInputMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Intent i = manager.createConfirmDeviceCredentialIntent("Select Photo to Upload into EyeSight Call",
                        "Selecting a photo from your device requires you to unlock.");
                if (i != null) {
                    startActivity(i);
                }
            } else {
                Toast.makeText(this, "Selecting a photo from your device requires you to unlock.", Toast.LENGTH_LONG).show();
            }
        } else {
            openPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 matches the request code used in openPicker; a denial or an empty result leaves the
        // picker closed.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openPicker();
            }
        }
    }

    private void openPicker() {
        // The runtime request only happens on Marshmallow and later; older releases grant the
        // permission at install, so they go straight to the chooser.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
        } else {
            final Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any other successful request code re-opens the picker, while cancelled results are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                final AbstractEyeSightApplication app = (AbstractEyeSightApplication) getApplication();
                final CallController callController = app.getCallService().getRtcClient();
                callController.importImage(intent);
            } else {
                openPicker();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both listeners outlive this activity on shared observables, so without removal they
        // would keep finishing and notifying a destroyed activity and its adapter.
        connectionState.removeOnPropertyChangedCallback(connectionStateCallback);
        attachments.removeOnListChangedCallback(adapter.listCallback);
        super.onDestroy();
    }
}

/*
 * Lets the user draw lines on one call snapshot, found in the call service's snapshot list by the
 * file name extra that start puts in the intent. The image view reports each finished stroke to
 * onAnnotation. onAnnotation appends the stroke to the selected preview's LineSet, and
 * updateAnnotations then redraws the image and sends that LineSet over the web socket to this
 * device's own session. Changes to the snapshot's selected or current preview also cause a redraw,
 * but only while the snapshot keeps its original or is not yet complete. Saving runs on a private
 * background handler once write permission is granted, and the screen closes when the call's ICE
 * connection reaches CLOSED.
 */
package io.pristine.eyesight.presentation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.databinding.ObservableField;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.model.Line;
import io.pristine.eyesight.api.model.LineSet;
import io.pristine.eyesight.api.model.Snapshot;
import io.pristine.eyesight.api.presentation.AnnotatedImageView;
import io.pristine.eyesight.api.presentation.BaseAppCompatActivity;
import io.pristine.eyesight.api.presentation.StrokePath;
import io.pristine.eyesight.api.presentation.transformations.AnnotationsTransformation;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.databinding.ActivityEditAttachmentBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.PeerConnection;

/**
 * Activity for drawing annotations on a snapshot taken during a call.
 * The snapshot is looked up by the file name passed in the intent.
 * Changes to its previews redraw the image through the
 * {@link #attachmentChangedCallback} observable callback.
 */
public class EditAttachmentActivity extends BaseAppCompatActivity implements AnnotatedImageView.AnnotationListener {

    /**
     * Fit-centre transform, set once the first bitmap has loaded; the same instance is passed to
     * the view and also assigned by reference to its baseMatrix.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * Most methods use this without a null check, so the file name extra must match one of the
     * current call's snapshots.
     */
    private Snapshot snapshot;
    private ActivityEditAttachmentBinding binding;
    /**
     * Observable shared with the call's RTC client; iceStateCallback is added to it in onCreate
     * and removed in onDestroy.
     */
    private ObservableField<PeerConnection.IceConnectionState> iceConnectionState;
    /**
     * Handler on the background save thread created in onCreate; saveImage posts work to it.
     */
    private Handler saveHandler;
    /**
     * Added to both selectedPreview and currentPreview only after the first bitmap is shown, so a
     * preview change cannot redraw before the view has an image.
     */
    private Observable.OnPropertyChangedCallback attachmentChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            // Redraws only if the snapshot keeps its original or is still incomplete; for example,
            // keepOriginal false with complete true skips the redraw.
            if (snapshot != null && (snapshot.isKeepOriginal() || !snapshot.complete.get())) {
                // The preview may be changed from another thread, so the view work is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is already finishing when this runs, the callbacks are
                        // detached instead of starting another image load.
                        if (isFinishing()) {
                            unbindCallbacks();
                        } else {
                            refreshImage();
                        }
                    }
                });

            }
        }
    };
    /**
     * Closes the editor when the call's ICE connection reaches CLOSED; the isFinishing check keeps
     * finish from being called again while the activity is already closing.
     */
    private Observable.OnPropertyChangedCallback iceStateCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            PeerConnection.IceConnectionState state = iceConnectionState.get();
            if (state.equals(PeerConnection.IceConnectionState.CLOSED) && !isFinishing()) {
                finish();
            }
        }
    };

    /**
     * Stores the snapshot's file name under the same extra key that onCreate reads back, where the
     * match ignores case.
     */
    public static final void start(String fileName, Activity activity) {
        Intent intent = new Intent(activity, EditAttachmentActivity.class);
        intent.putExtra("image identifier", fileName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the editor show over the lock screen and turn the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Saving runs on this background looper so that writing the bitmap stays off the UI
        // thread. onDestroy quits it once the saves already posted have run.
        HandlerThread thread = new HandlerThread("Save Image Thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        saveHandler = new Handler(thread.getLooper());

        binding = DataBindingUtil.setContentView(this, R.layout.activity_edit_attachment);
        binding.setActivity(this);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The ICE state and the snapshot list both come from the running call's RTC client.
        CallService service = ((AbstractEyeSightApplication) getApplication()).getCallService();
        iceConnectionState = service.getRtcClient().getIceConnectionState();
        iceConnectionState.addOnPropertyChangedCallback(iceStateCallback);
        List<Snapshot> snapshots = service.getRtcClient().getSnapshots();
        String fileName = getIntent().getStringExtra("image identifier");
        // Linear search by file name, ignoring case; the first match wins, and snapshot stays null
        // when nothing matches.
        for (Snapshot s : snapshots) {
            if (s.getFileName().equalsIgnoreCase(fileName)) {
                snapshot = s;
                break;
            }
        }

        getSupportActionBar().setTitle(snapshot.getLabel());

        binding.snapshotView.snapshot = snapshot;
        // A copy of the shared default paint, so changes to the view's paint leave
        // StrokePath.defaultPaint untouched; the blueColorSelected call at the end of onCreate
        // replaces it with a blue copy.
        Paint paint = new Paint(StrokePath.defaultPaint);
        binding.snapshotView.strokePaint = paint;
        // Posted to the view so that it runs after layout, when the measured size read in the
        // callback has been set.
        binding.snapshotView.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(EditAttachmentActivity.this)
                        .load(snapshot.getFile())
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                // Draws the snapshot's saved lines onto the loaded bitmap before
                                // showing it.
                                Bitmap drawn = AnnotationsTransformation.drawAnnotations(bitmap, snapshot);
                                binding.snapshotView.setImageBitmap(drawn);
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                int targetWidth = binding.snapshotView.getMeasuredWidth();
                                int targetHeight = binding.snapshotView.getMeasuredHeight();
                                RectF image = new RectF(0, 0, width, height);
                                RectF target = new RectF(0, 0, targetWidth, targetHeight);

                                // CENTER keeps the aspect ratio and centres the image; for
                                // example, a 1000x500 bitmap in a 500x500 view is scaled by 0.5 to
                                // 500x250 and shifted down by 125.
                                imageMatrix.setRectToRect(image, target, Matrix.ScaleToFit.CENTER);
                                binding.snapshotView.setImageMatrix(imageMatrix);
                                binding.snapshotView.baseMatrix = imageMatrix;
                                // The redraw callbacks are attached only now, after the view holds
                                // an image.
                                snapshot.selectedPreview.addOnPropertyChangedCallback(attachmentChangedCallback);
                                snapshot.currentPreview.addOnPropertyChangedCallback(attachmentChangedCallback);
                            }
                        });
            }
        });
        // The view passes each finished stroke to onAnnotation through this listener.
        binding.snapshotView.listener = this;

        // Starts with blue strokes; like every colour choice, this also toggles the colour picker
        // once.
        blueColorSelected(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.attachment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch(menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            case R.id.undo:
                // Undo drops the last line by copying every element but the last; for example,
                // three lines become a new array of two holding lines[0] and lines[1]. With no
                // lines it returns at once, without redrawing or sending.
                if (snapshot.selectedPreview.get() != null) {
                    Line[] lines = snapshot.selectedPreview.get().lines;
                    if (lines.length == 0) {
                        return true;
                    }

                    Line[] newLines = new Line[lines.length - 1];
                    System.arraycopy(lines, 0, newLines, 0, newLines.length);
                    snapshot.selectedPreview.get().lines = newLines;
                    updateAnnotations();
                }
                handled = true;
                break;
            case R.id.download:
                // Saves now if write permission is held, otherwise asks for it first.
                checkStoragePermission();
                handled = true;
                break;
            case R.id.action_clear_annotations:
                // Clearing sets an empty array rather than null, so later code can still read
                // lines.length.
                if (snapshot.selectedPreview.get() != null) {
                    snapshot.selectedPreview.get().lines = new Line[0];
                    updateAnnotations();
                }
                handled = true;
                break;
            case R.id.action_delete:
                // Removes the snapshot from the call's shared list, deletes its file, then closes
                // the editor.
                CallService callService = ((AbstractEyeSightApplication) getApplication()).getCallService();
                callService.getRtcClient().getSnapshots().remove(snapshot);
                snapshot.getFile().delete();
                finish();
                handled = true;
                break;
        };

        return handled;
    }

    /**
     * Saves at once when write permission is held; otherwise it asks, and
     * onRequestPermissionsResult saves if the user grants it.
     */
    private void checkStoragePermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            saveImage();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Saves the bitmap the view is showing, with the annotations already drawn in, not the plain
     * file; the drawable is read on the save thread when the runnable runs.
     */
    private void saveImage() {
        saveHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = ((BitmapDrawable) binding.snapshotView.getDrawable()).getBitmap();
                snapshot.saveImage(EditAttachmentActivity.this, bitmap, false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is the one requestStoragePermission uses; a denial, or an empty result
        // array from a cancelled request, saves nothing.
        if (requestCode == 0 &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveImage();
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
    }

    /**
     * Detaches the preview callbacks and the stroke listener; it is called from the finishing
     * redraw path and from onDestroy.
     */
    public void unbindCallbacks() {
        snapshot.selectedPreview.removeOnPropertyChangedCallback(attachmentChangedCallback);
        snapshot.currentPreview.removeOnPropertyChangedCallback(attachmentChangedCallback);
        binding.snapshotView.listener = null;
    }

    /**
     * Undoes the registrations made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindCallbacks();
        iceConnectionState.removeOnPropertyChangedCallback(iceStateCallback);
        saveHandler.getLooper().quitSafely();
    }

    @Override
    public void onAnnotation(Line line) {
        if (snapshot.selectedPreview.get() != null) {
            Line[] lines = snapshot.selectedPreview.get().lines;
            Line[] newLines = new Line[lines.length + 1];
            System.arraycopy(lines, 0, newLines, 0, lines.length);
            newLines[lines.length] = line;
            snapshot.selectedPreview.get().lines = newLines;
        } else {
            Line[] newLines = new Line[] { line };
            snapshot.selectedPreview.set(new LineSet(snapshot, newLines));
        }
        updateAnnotations();
    }

    /**
     * Redraws locally first, then sends the whole selected LineSet, not just the latest change,
     * with a sessionIds query parameter that holds only this device's session id.
     */
    private void updateAnnotations() {
        refreshImage();

        // Send the current annotations to this session
        String myId = ((AbstractEyeSightApplication) getApplication()).getCallService().getSessionId();
        Map<String, List<String>> queryParams = new HashMap<>();
        List<String> myIds = new ArrayList<>();
        myIds.add(myId);
        queryParams.put("sessionIds", myIds);
        apiService.getWebSocketClient().sendAnnotations(queryParams, snapshot.selectedPreview.get());
    }

    /**
     * Reloads the file each time and draws all current lines on a fresh copy, so lines removed by
     * undo or clear disappear instead of staying painted.
     */
    private void refreshImage() {
        Glide.with(this)
                .load(snapshot.getFile())
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                        // The copy is mutable (the true argument), so the lines are drawn on it
                        // rather than on the bitmap Glide returned.
                        Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                        Bitmap drawn = AnnotationsTransformation.drawAnnotations(copy, snapshot);
                        binding.snapshotView.setImageBitmap(drawn);
                        binding.snapshotView.invalidate();
                    }
                });
    }

    /**
     * Each colour handler sets the stroke colour and picks a contrasting plus-button colour: white
     * on dark grey, red and blue, and dark grey on white and yellow; the View argument is not
     * used.
     */
    public void blackColorSelected(View v) {
        setAnnotationColor(R.color.pristine_dark_grey);
        binding.colorPicker.plusButton.setPlusColorResId(R.color.pristine_true_white);
    }

    public void whiteColorSelected(View v) {
        setAnnotationColor(R.color.pristine_true_white);
        binding.colorPicker.plusButton.setPlusColorResId(R.color.pristine_dark_grey);
    }

    public void redColorSelected(View v) {
        setAnnotationColor(R.color.pristine_red);
        binding.colorPicker.plusButton.setPlusColorResId(R.color.pristine_true_white);
    }

    public void yellowColorSelected(View v) {
        setAnnotationColor(R.color.pristine_yellow);
        binding.colorPicker.plusButton.setPlusColorResId(R.color.pristine_dark_grey);
    }

    public void blueColorSelected(View v) {
        setAnnotationColor(R.color.pristine_blue);
        binding.colorPicker.plusButton.setPlusColorResId(R.color.pristine_true_white);
    }

    /**
     * Sets the colour picker's background and a new stroke paint copied from the default paint, so
     * only the colour differs from the default; the picker is toggled on every choice.
     */
    private void setAnnotationColor(int colorRes) {
        binding.colorPicker.setBackgroundColor(ContextCompat.getColor(this, colorRes));

        Paint paint = new Paint(StrokePath.defaultPaint);
        paint.setColor(ContextCompat.getColor(this, colorRes));
        binding.snapshotView.strokePaint = paint;

        binding.colorPicker.toggle();
    }
}

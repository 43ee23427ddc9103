/*
 * Shows one Snapshot as an image in a RecyclerView row, loading it with Glide through an
 * AnnotationsTransformation and reloading it when the snapshot's preview fields change. bind
 * attaches listeners to the snapshot's observable fields, and unbind, which the adapter calls when
 * the row is recycled, removes them. A snapshot that is not keep-original and whose complete flag
 * is true at bind time has its load deferred until complete turns false; any other snapshot loads
 * at once. Loads started from listeners are posted to the UI thread with runOnUiThread.
 */
package io.pristine.eyesight.presentation;

import android.app.Activity;
import android.databinding.Observable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;

import io.pristine.eyesight.databinding.AttachmentLayoutBinding;
import io.pristine.eyesight.api.model.Snapshot;
import io.pristine.eyesight.api.presentation.transformations.AnnotationsTransformation;

public class AttachmentViewHolder extends RecyclerView.ViewHolder {

    private AttachmentLayoutBinding binding;
    private Activity activity;
    private Snapshot attachment;
    /**
     * Reloads the image when selectedPreview or currentPreview changes, but only for keep-original
     * snapshots or ones whose complete flag is false. If the activity is finishing, it detaches
     * this holder's listeners instead of starting a Glide load on a closing activity.
     */
    private Observable.OnPropertyChangedCallback updateCallback = new Observable.OnPropertyChangedCallback() {

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (attachment != null && (attachment.isKeepOriginal() || !attachment.complete.get())) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            unbind();
                        } else {
                            Glide.with(activity)
                                    .load(attachment.getFile())
                                    .transform(new AnnotationsTransformation(activity, attachment))
                                    .into(binding.attachmentImageView);
                        }
                    }

                });
            }
        }
    };

    /**
     * Fires at most once per bind: the first change that leaves complete false removes this
     * listener and loads the image.
     */
    private Observable.OnPropertyChangedCallback loadCallback = new Observable.OnPropertyChangedCallback() {

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (attachment != null && !attachment.complete.get()) {
                // Removed before the load is posted so a later change to complete cannot queue a
                // second load.
                attachment.complete.removeOnPropertyChangedCallback(loadCallback);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            Glide.with(activity)
                                    .load(attachment.getFile())
                                    .transform(new AnnotationsTransformation(activity, attachment))
                                    .into(binding.attachmentImageView);
                        }
                    }
                });
            }
        }
    };

    public AttachmentViewHolder(Activity activity, AttachmentLayoutBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        this.activity = activity;
    }

    public void bind(Snapshot attachment) {
        this.attachment = attachment;
        binding.setClickHandler(this);
        binding.setAttachment(attachment);

        // Example: keepOriginal false with complete true defers to loadCallback, while
        // keepOriginal true loads right away whatever complete holds.
        if (!attachment.isKeepOriginal() && attachment.complete.get()) {
            this.attachment = attachment;
            attachment.complete.addOnPropertyChangedCallback(loadCallback);
        } else {

            // Only this immediate load skips the memory cache, disables the animation and
            // center-crops; the listener reloads set none of these.
            Glide.with(activity)
                    .load(attachment.getFile())
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .centerCrop()
                    .transform(new AnnotationsTransformation(activity, attachment))
                    .into(binding.attachmentImageView);
        }
        // Both preview fields share one callback, and unbind removes exactly these two
        // registrations.
        attachment.selectedPreview.addOnPropertyChangedCallback(updateCallback);
        attachment.currentPreview.addOnPropertyChangedCallback(updateCallback);
    }

    /**
     * Reached through the binding, which got this holder as its click handler in bind; it opens
     * the editor for the bound snapshot's file name.
     */
    public void onEditClick(View view) {
        EditAttachmentActivity.start(this.attachment.getFileName(), activity);
    }

    /**
     * Requires an earlier bind, since it dereferences the bound snapshot. The preview listeners
     * and a load listener still waiting on the snapshot are removed here.
     */
    public void unbind() {
        attachment.selectedPreview.removeOnPropertyChangedCallback(updateCallback);
        attachment.currentPreview.removeOnPropertyChangedCallback(updateCallback);
        attachment.complete.removeOnPropertyChangedCallback(loadCallback);
    }
}

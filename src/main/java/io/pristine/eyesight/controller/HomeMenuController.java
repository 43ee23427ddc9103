/*
 * Sets up the home toolbar with a logo and no title, and uses the self client's picture as the
 * icon of a menu item that opens settings. attach must come before onCreateMenu, because
 * updateAvatar uses the service it stores. A change to the self client's picture calls
 * updateAvatar. That posts to the main thread, loads the picture URL through the service's image
 * loader and sets the icon from the AvatarTransform result. detach removes the picture callback
 * from the client it was added to.
 */
package io.pristine.eyesight.controller;

import android.app.Activity;
import android.content.Intent;
import android.databinding.Observable;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.settings.SettingsActivity;
import io.pristine.eyesight.presentation.view.AvatarTransform;

public class HomeMenuController implements MenuListener {
    /**
     * Null until onCreateMenu; updateAvatar does nothing while it is null.
     */
    private MenuItem avatarItem;
    private EyeSightApiService service;
    private Client selfClient;
    private Observable.OnPropertyChangedCallback propertyCallback = new Observable
            .OnPropertyChangedCallback() {
        @Override public void onPropertyChanged(Observable observable, int i) {
            updateAvatar();
        }
    };

    @Override
    public void attach(Activity activity, EyeSightApiService service) {
        this.service = service;
        Toolbar toolbar = activity.findViewById(R.id.app_bar);
        ( (AppCompatActivity)activity).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity)activity).getSupportActionBar();
        if ( ab != null) {
            // The title is hidden and the logo shown in its place.
            ab.setLogo(R.drawable.eyesight_path);
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }
        // Kept for detach, which must remove the callback from the client it was added to. The
        // client may not be loaded yet, and then there is no picture to follow.
        selfClient = service.getLiveClient().getSelfClient().get();
        if (selfClient != null) {
            selfClient.picture.addOnPropertyChangedCallback(propertyCallback);
        }
    }

    @Override
    public void detach(Activity activity, EyeSightApiService service) {
        if (selfClient != null) {
            selfClient.picture.removeOnPropertyChangedCallback(propertyCallback);
        }
    }

    @Override
    public boolean onCreateMenu(Activity activity, EyeSightApiService service, Menu menu) {
        activity.getMenuInflater().inflate(R.menu.home, menu);
        avatarItem = menu.findItem(R.id.action_user);
        // The default icon is set first, so it stays when the picture is still loading, absent or
        // fails.
        Drawable icon = AppCompatDrawableManager.get().getDrawable(activity, R.drawable.avatar_default);
        avatarItem.setIcon(icon);
        // Loads the picture at once, because changes before the menu existed were skipped while
        // avatarItem was null.
        updateAvatar();
        return true;
    }

    @Override
    public boolean onMenuItemSelected(Activity activity, EyeSightApiService service, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_user:
                // The avatar item opens SettingsActivity; other items are left to the caller.
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The client and URL are read inside the posted runnable, so they are the ones current when it
     * runs. A null client means no request is made.
     */
    private void updateAvatar() {
        if ( avatarItem != null ) {
            final ImageLoader imageLoader = service.getImageLoader();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Client client = service.getLiveClient().getSelfClient().get();
                    if ( client != null ) {
                        String pictureUrl = client.picture.get();
                        // Volley's ImageLoader can call onResponse first with no bitmap when the
                        // image is not cached, and then again once it is loaded. A null bitmap is
                        // skipped, so the icon is only replaced by a real picture.
                        imageLoader.get(pictureUrl, new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                Bitmap bitmap = response.getBitmap();
                                if (bitmap != null) {
                                    Drawable icon = new BitmapDrawable(service.getResources(), AvatarTransform.apply(bitmap));
                                    avatarItem.setIcon(icon);
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A load error is only logged, and the current icon stays.
                                FileLogger.error("[ MS ]", "ERROR", error);
                            }
                        });
                    }
                }
            });
        }
    }
}

/*
 * Shows the signed-in user's avatar, choosing among an offline image, a default online image and a
 * circular remote photo from the login state and the view's enabled flag. While attached to a
 * window the view listens to the shared LoginManager and calls refreshAvatar on login, logout,
 * user refresh and login errors. refreshAvatar reads the manager each time instead of caching
 * login state. Both image resource fields stay 0 until their setters run, so set them before the
 * view is attached.
 */
package com.garrotec.podcaster.lib.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.garrotec.podcaster.ImageUtils;
import com.garrotec.podcaster.lib.firebase.LoginManager;

import java.util.Map;

public class AvatarView extends SimpleDraweeView implements LoginManager.LoginListener {

    public static final String TAG = "AvatarView";

    private int _onlineDefaultImageResource;
    private int _offlineImageResource;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refresh first so the current state shows at once, then listen for later changes.
        refreshAvatar();
        LoginManager.sharedInstance(getContext()).addLoginListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregister so login events stop reaching a view that is off screen.
        LoginManager.sharedInstance(getContext()).removeLoginListener(this);
    }

    @Override
    public void onLoginException(Exception loginException, Map<String,Object> options) {
        refreshAvatar();
    }

    @Override
    public void onUserLoggedIn() {
        refreshAvatar();
    }

    @Override
    public void onUserLoggedOut() {
        refreshAvatar();
    }

    /**
     * Nothing changes when a login starts; the image updates once the attempt ends in a login or
     * an exception.
     */
    @Override
    public void onUserLoginStarted() {
    }

    @Override
    public void onUserRefreshed() {
        refreshAvatar();
    }

    public void refreshAvatar() {
        LoginManager manager = LoginManager.sharedInstance(getContext());
        Uri photoUri = manager.getUserPhotoUri();

        // The offline image wins when logged out or disabled, even if a photo URI exists.
        if (!manager.isUserLoggedIn() || !isEnabled()) {
            setImageResource(_offlineImageResource);
        } else if (photoUri == null) {
            setImageResource(_onlineDefaultImageResource);
        } else {
            int width = getWidth();
            int height = getHeight();
            // Before layout the size is 0, for example when onAttachedToWindow calls this before
            // measuring, so a 200x200 request size is used instead.
            if (width <= 0 || height <= 0) {
                width = 200;
                height = 200;
            }

            RoundingParams params = new RoundingParams();
            params.setRoundAsCircle(true);

            // The default online image shows while the photo loads and also if the load fails.
            getHierarchy().setPlaceholderImage(_onlineDefaultImageResource);
            getHierarchy().setFailureImage(_onlineDefaultImageResource);
            getHierarchy().setRoundingParams(params);
            ImageUtils.loadImage(photoUri, width, height, this);
        }
    }

    /**
     * Neither setter refreshes the view, so call refreshAvatar afterwards to see the change.
     */
    public void setOfflineImageResource(int offlineImageResource) {
        _offlineImageResource = offlineImageResource;
    }

    public void setOnlineImageResource(int onlineImageResource) {
        _onlineDefaultImageResource = onlineImageResource;
    }

}

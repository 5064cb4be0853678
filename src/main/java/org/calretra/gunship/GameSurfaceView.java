package org.calretra.gunship;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A view container where OpenGL ES graphics can be drawn on screen. This view
 * can also be used to capture touch events, such as a user interacting with
 * drawn objects.
 */
public final class GameSurfaceView extends GLSurfaceView {
    /**
     * A View class that interfaces with the OpenGLES graphics APIs and the underlying Android
     * framework.
     *
     * @param context A reference to an Activity object.
     */
    public GameSurfaceView(Context context) {
        super(context);

        /*
         * Determine if the device supports OpenGL ES 2.0. If it does, inform the View
         * that an OpenGL ES 2.0 context is preferred.
         */
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means ES 2.0.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2) {
            // Request an OpenGL ES 2.0 compatible context.
            setEGLContextClientVersion(2);
        }
        // Firstly, create the game, which also acts as the renderer.
        Game.instance = new Game(context);
        // Then, attach the renderer to the GLSurfaceView.

        setRenderer(Game.instance);
        // Lets the view receive key events through onKeyDown while it is in touch mode.
        setFocusableInTouchMode(true);
    }

    /**
     * Forward tilt values to the Game.
     *
     * @param xTilt The tilt value on the X axis.
     * @param yTilt The tilt value on the Y axis.
     */
    public static final void forwardTilt(float xTilt, float yTilt) {
            // Game.instance must already be set. This view's constructor assigns it.
            Game.instance.setTilt(xTilt, yTilt);
    }
    
    @Override 
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning false leaves the event unhandled, so default processing still happens.
    	if (Game.instance != null)
    		return Game.onKeyDown(keyCode);
    	return false;
    }
    


    /**
     * Pause the view and let the Game know about it.
     *
     * @see GLSurfaceView
     */
    @Override
    public final void onPause() {
        // The GL thread is paused first, and then the game is told to shut down.
        super.onPause();
        // Let the game know the view has been paused.
        Game.instance.shutdown();
    }

    
    @Override
    public final void onResume() {
        // The GL thread resumes before the game prepares itself again.
        super.onResume();
            // Let the game know the view has been resumed.
        Game.prepare();
    }
    
    @Override 
    public final boolean onTouchEvent(MotionEvent event) {
    	if (Game.instance != null)
    		return Game.onTouchEvent(event);
    	return false;
    }
}

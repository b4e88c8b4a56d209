/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine's Java half is not rebuilt here):
 * keeps the running activity as the static context and shows an empty GL surface view.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    public static Context getContext() {
        return sContext;
    }

    /** The engine's immersive mode (virtual buttons hidden) is not rebuilt. */
    public void setEnableVirtualButton(boolean value) {
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }
}

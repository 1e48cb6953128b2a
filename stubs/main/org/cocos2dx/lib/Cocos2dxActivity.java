package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the cocos2d-x engine's activity: it makes the game's surface and shows it. The
 * engine itself is not part of this project.
 */
public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the surface is made; no engine or native library is loaded.
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}

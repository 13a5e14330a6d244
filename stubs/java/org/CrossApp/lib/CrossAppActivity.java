// Stand-in for the CrossApp engine's activity (the engine is served by no registry): only what
// LockManager uses. As the engine does, onCreate sets the view that onCreateView() returns as the
// content.
package org.CrossApp.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class CrossAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public abstract CrossAppGLSurfaceView onCreateView();
}

// Stand-in for the CrossApp engine's GL view (the engine is served by no registry): a plain
// GLSurfaceView; the engine's C++ side would draw in it.
package org.CrossApp.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class CrossAppGLSurfaceView extends GLSurfaceView {

	public CrossAppGLSurfaceView(Context context) {
		super(context);
	}
}

// Stand-in for the CrossApp engine's native side (the engine is served by no registry): the
// native Device.connectStateCb prints each call on one line and keeps it with the others.
package org.CrossApp.lib;

import com.ralnera.lockmanager.Device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Device.class)
public class ShadowDevice {

	@Implementation
	protected void connectStateCb(String json) {
		ShadowLockManager.record("connectStateCb " + json);
	}
}

// Stand-in for the CrossApp engine's native side (the engine is served by no registry): the
// native LockManager.sendBleCommandCb prints each call on one line and keeps it, so that the start
// and the tests can read the answers that would go to the engine's C++ side.
package org.CrossApp.lib;

import com.ralnera.lockmanager.LockManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(LockManager.class)
public class ShadowLockManager extends ShadowActivity {

	/** Every call the app made to the engine's natives, one line each, oldest first. */
	public static final List<String> calls = new ArrayList<>();

	@Implementation
	protected static void sendBleCommandCb(String command, String tag, int status, String message) {
		record("sendBleCommandCb " + command + " " + tag + " " + status + " " + message);
	}

	static void record(String call) {
		System.out.println(call);
		calls.add(call);
	}
}

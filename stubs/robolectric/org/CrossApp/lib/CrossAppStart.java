// Stand-in for the CrossApp engine's start and C++ side (the engine is served by no registry):
// launches LockManager under Robolectric as Android does, then plays the session named by
// -Dsession, one call a line, as the engine calls Java methods by name through JNI. Lines
// `device`, `reply` and `serial` set up the stand-in lock (stubs/robolectric/device). Run it with
// mvn -q test -Dtest=CrossAppStart -Dsession=FILE; see README.md.
package org.CrossApp.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ralnera.lockmanager.Lock;
import com.ralnera.lockmanager.LockManager;

import device.StandInLock;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossAppStart {

	private final List<StandInLock> locks = new ArrayList<>();

	@Test
	public void start() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		LockManager activity = Robolectric.setupActivity(LockManager.class);
		System.out.println("LockManager started");
		String session = System.getProperty("session");
		if (session == null) {
			return;
		}
		for (String line : Files.readAllLines(Paths.get(session))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] words = line.split(" ", 2);
			String rest = words.length > 1 ? words[1] : "";
			if (words[0].equals("device")) {
				String[] lock = rest.split(" ", 3);
				locks.add(new StandInLock(lock[0], lock[1], lock.length > 2 ? lock[2] : null));
			} else if (words[0].equals("reply")) {
				for (StandInLock lock : locks) {
					if (lock.isConnected()) {
						lock.reply(frames(rest));
					}
				}
			} else if (words[0].equals("serial")) {
				LockManager.lock = new Lock(locks.get(locks.size() - 1).serial(frames(rest)));
			} else {
				call(activity, words[0], rest);
			}
			for (StandInLock lock : locks) {
				lock.advertise();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Calls the public method of that name on LockManager, else on LockManager.lock. */
	private static void call(LockManager activity, String name, String rest) throws Exception {
		Object target = activity;
		Method method = find(LockManager.class, name);
		if (method == null) {
			target = LockManager.lock;
			method = find(Lock.class, name);
		}
		Class<?>[] types = method.getParameterTypes();
		String[] words = types.length == 0 ? new String[0] : rest.split(" ", types.length);
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			String word = i < words.length ? words[i] : "";
			if (types[i] == int.class) {
				args[i] = Integer.parseInt(word);
			} else if (types[i] == byte.class) {
				args[i] = (byte) Integer.parseInt(word);
			} else if (types[i] == byte[].class) {
				args[i] = LockManager.HexString2Hex(word);
			} else {
				args[i] = word;
			}
		}
		Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : target, args);
		if (method.getReturnType() != void.class) {
			System.out.println(name + " returned " + (result instanceof byte[] ? LockManager.BytesToHexString((byte[]) result) : result));
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof byte[]) {
				System.out.println(name + " argument " + (i + 1) + " " + LockManager.BytesToHexString((byte[]) args[i]));
			}
		}
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("started " + started.getAction() + " " + started.getData() + " " + started.getType()
					+ " flags 0x" + Integer.toHexString(started.getFlags()));
		}
	}

	private static Method find(Class<?> type, String name) {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		return null;
	}

	private static byte[][] frames(String hex) {
		String[] words = hex.split(" ");
		byte[][] frames = new byte[words.length][];
		for (int i = 0; i < words.length; i++) {
			frames[i] = LockManager.HexString2Hex(words[i]);
		}
		return frames;
	}
}

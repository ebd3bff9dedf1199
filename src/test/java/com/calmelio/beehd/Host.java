/*
 * Test harness used by every test here. Its constructor must run first in each test: it resets the
 * non-final statics of the listed classes to the values seen when the first Host was built in this
 * JVM, empties GlobalStorage's activity-open times, and removes a leftover provider client. After
 * that, startService must come before launch so the activity's bind succeeds. startNext and
 * callScreen then build the activities the app asked to start.
 */
package com.calmelio.beehd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import com.calmelio.beehd.asf.RvAsfProvider;
import com.calmelio.beehd.gui.AppService;
import com.calmelio.beehd.gui.GlobalStorage;
import com.calmelio.beehd.gui.VideoAct;
import com.draratro.mobile.ep.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android host, as a phone would: creates AppService and hands its binder to bindService
 * (Robolectric does not create bound services), starts activities, and runs the main looper. Also
 * puts the app's static state back as it was when first loaded, since Robolectric keeps classes
 * loaded between tests.
 */
public class Host {
	/**
	 * Classes whose non-final static fields carry state from one test to the next; a class added
	 * here has its statics snapshotted and restored.
	 */
	private static final String[] STATEFUL = { "com.calmelio.beehd.gui.GlobalStorage",
			"com.calmelio.beehd.appl.BeehdServiceInt", "com.calmelio.beehd.appl.BeehdTransfer",
			"com.calmelio.beehd.api.RvV2oipClient" };
	/**
	 * Shared by every Host and filled only on the first construction, so values a later test
	 * changed are never recorded as initial.
	 */
	private static final Map<Field, Object> initial = new HashMap<Field, Object>();

	public final Application app = RuntimeEnvironment.getApplication();
	public ServiceController<AppService> service;
	/** The controller of the activity startNext built last. */
	public ActivityController<? extends Activity> last;

	public Host() {
		try {
			for (String name : STATEFUL) {
				for (Field f : Class.forName(name).getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						if (!initial.containsKey(f)) {
							initial.put(f, f.get(null));
						}
						f.set(null, initial.get(f));
					}
				}
			}
			// Restoring a static puts back the same object reference, so a mutable map that an
			// earlier test filled still has to be emptied here.
			Field dates = GlobalStorage.class.getDeclaredField("imActivityLastOpenedTime");
			dates.setAccessible(true);
			((Map<?, ?>) dates.get(null)).clear();
			RvAsfProvider provider = RvAsfProvider.getProvider(1);
			// Provider 1 can still hold a client from an earlier test; it is removed by its uid so
			// the new service starts with none.
			if (provider.getFirstClient() != null) {
				provider.removeClient(provider.getFirstClient().getUid());
			}
		} catch (Exception e) {
			// A reflection failure, such as a class name in STATEFUL that no longer resolves,
			// fails the test at construction.
			throw new IllegalStateException(e);
		}
	}

	/** Creates the service and makes bindService hand out its binder. */
	public AppService startService() {
		service = Robolectric.buildService(AppService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
				service.get().onBind(null));
		return service.get();
	}

	/** Starts the launcher activity of the manifest and runs the looper until the service settles. */
	public ActivityController<? extends Activity> launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(main, launcher).setup();
		// Idles the main looper while the state is still STARTED, for at most 20 rounds. If the
		// state stays at STARTED, the loop just ends without failing.
		for (int i = 0; i < 20 && new GlobalStorage().getServiceState() == GlobalStorage.SERVICE_STATE_STARTED; i++) {
			idle();
		}
		return c;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the app started last, built and resumed by the host. */
	public <T extends Activity> T startNext(Class<T> type) {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Skips earlier started intents of other classes. If none matches, next ends up null.
		while (next != null && !next.getComponent().getClassName().equals(type.getName())) {
			next = shadowOf(app).getNextStartedActivity();
		}
		ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
		last = c;
		idle();
		return c.get();
	}

	/** Opens the call screen the app started and plays the window system: both surfaces created. */
	public VideoAct callScreen() {
		VideoAct video = startNext(VideoAct.class);
		for (int id : new int[] { R.id.localvideosurface, R.id.remotevideosurface }) {
			video.surfaceCreated(((SurfaceView) video.findViewById(id)).getHolder());
		}
		idle();
		return video;
	}
}

/*
 * Shared harness for the test classes. It makes sure a local HTTP server is listening on port
 * 8765, then drives the app's activity chain by hand, because Robolectric only records the
 * activities that were started. launch builds IntroActivity, and follow takes each recorded intent
 * in turn and builds it, keeping a single WindowMain controller so that later intents reach it
 * through newIntent. idleUntil and settle pump the main looper and the app's serial AsyncTask
 * queue until asynchronous work has finished. plugin calls the Cordova plug-in and captures its
 * reply.
 */
package jp.cyletix.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import jp.cyletix.common.CommonApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for tests and the start: the content server stand-in on this machine,
 * and the activities that the app starts, followed as Android would.
 */
class App {
	/**
	 * Must match the port that ensureServer starts the script on and that answers probes.
	 */
	static final String BASE = "http://127.0.0.1:8765";

	/**
	 * main stays null until follow first builds WindowMain, and launch and title depend on it.
	 */
	final CommonApp app = (CommonApp) RuntimeEnvironment.getApplication();
	ActivityController<WindowMain> main;

	App() {
		ensureServer();
	}

	static synchronized void ensureServer() {
		// A server already listening, for example one started by an earlier test class in the same
		// JVM, is reused. synchronized stops two instances from starting two servers at once.
		if (answers()) return;
		try {
			Process server = new ProcessBuilder("python3", "stubs/server.py", "8765").inheritIO().start();
			// The shutdown hook kills the child process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Polls up to 100 times at 50 ms, about 5 s in all. If the server is still not up, the
			// method returns without error and the first request fails instead.
			for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(50);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static boolean answers() {
		// A successful TCP connect is the only readiness check, and try-with-resources closes the
		// socket at once.
		try (Socket s = new Socket("127.0.0.1", 8765)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Launches IntroActivity with the intent's extras and follows what it starts. */
	WindowMain launch(Intent intent) {
		// Replaces any component the caller set, so only the intent's extras matter.
		intent.setClass(app, IntroActivity.class);
		Robolectric.buildActivity(IntroActivity.class, intent).setup();
		// launch returns main.get(), so the chain has to reach WindowMain; otherwise main is null
		// and that call throws NullPointerException.
		follow();
		return main.get();
	}

	WindowMain launchAndLoad() {
		WindowMain w = launch(new Intent());
		// The menu adapter exists only after the menu has loaded asynchronously, so its presence
		// is the sign that the page is ready.
		idleUntil(() -> w.getMenuAdapter() != null);
		return w;
	}

	/** Starts the app's own activities that were asked for, as Android would; returns the last one. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	Activity follow() {
		Activity last = null;
		Intent next;
		// getNextStartedActivity consumes each recorded intent, so a later call to follow sees
		// only the activities started since the previous call.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) continue; // for other apps (the permission request)
			Class c;
			try {
				c = Class.forName(next.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// A second WindowMain start is delivered to the existing instance through newIntent
			// instead of building another one.
			if (c == WindowMain.class && main != null) {
				main.newIntent(next);
				last = main.get();
				continue;
			}
			ActivityController ctl = Robolectric.buildActivity(c, next).setup();
			if (c == CordovaApp.class) launchPageLoaded();
			if (c == WindowMain.class) main = ctl;
			last = (Activity) ctl.get();
		}
		return last;
	}

	/**
	 * The web view finishes the launch page, as a real one would; else Cordova's load timeout
	 * fires 20 s later, in whatever test runs then.
	 */
	void launchPageLoaded() {
		android.webkit.WebView view = shelfView();
		// Load callbacks are faked only for a real page load; if the last URL was a javascript:
		// call, nothing is reported.
		if (!shadowOf(view).getLastLoadedUrl().startsWith("javascript:")) {
			shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		}
	}

	/** Runs the main looper, and lets background tasks finish, until the condition holds. */
	static void idleUntil(BooleanSupplier condition) {
		// Gives up after 15 s of wall time. Each pass runs the main-looper tasks that are due,
		// then sleeps 20 ms so background threads can make progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app's AsyncTasks, which run one after another, and what they start, run out. */
	static void settle() {
		// An empty task on the serial executor finishes only after every task queued before it.
		// The second round also waits for tasks that those earlier tasks queued when they
		// finished.
		for (int i = 0; i < 2; i++) {
			// A one-element array lets the anonymous task set the flag from inside.
			boolean[] done = {false};
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... none) {
					return null;
				}

				@Override
				protected void onPostExecute(Void none) {
					done[0] = true;
				}
			}.execute();
			idleUntil(() -> done[0]);
		}
	}

	/** The first view of the type in the tree. */
	static <T> T find(android.view.View v, Class<T> type) {
		// Searches depth-first and checks the root first, so the root and earlier children win;
		// returns null when nothing matches.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}

	static String message(android.app.AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Calls the Cordova plug-in as the bookshelf page does; returns its answer, if any. */
	JSONObject plugin(String action, Object... args) throws Exception {
		// The callback may run at once or later, so settle waits for queued tasks first; the
		// result is null if no reply was ever sent.
		JSONObject[] answer = new JSONObject[1];
		app.getWebView().getPluginManager().getPlugin("AppCyletixController").execute(action,
				new JSONArray(args), new CallbackContext("1", app.getWebView()) {
					@Override
					public void sendPluginResult(PluginResult result) {
						try {
							// An OK reply is parsed from its message as a JSON object. Any other
							// status becomes {"error": message}, which tests detect with
							// has("error").
							answer[0] = result.getStatus() == PluginResult.Status.OK.ordinal()
									? new JSONObject(result.getMessage()) : new JSONObject().put("error", result.getStrMessage());
						} catch (Exception e) {
							throw new AssertionError(e);
						}
					}
				});
		settle();
		return answer[0];
	}

	/** The shared Cordova web view, which the bookshelf shows. */
	android.webkit.WebView shelfView() {
		return (android.webkit.WebView) app.getWebView().getView();
	}

	String title() {
		// Reads the action bar title of the current WindowMain, so main must already be set.
		return ((TextView) main.get().findViewById(R.id.bar_title)).getText().toString();
	}
}

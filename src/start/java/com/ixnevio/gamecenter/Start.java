/*
 * Drives the app inside Robolectric from a comma-separated list of steps. After each step it
 * prints the front activity and the Unity messages, toasts and dialogs that are new. It keeps its
 * own activity stack: settle idles the main looper until the log count, stack size and toast count
 * stop changing for 1.5 seconds, while moveStack launches activities the front started and pops
 * finished ones, handing back their result. step turns each entry into a back press, a reflective
 * call, text entry or a click. launch resets all static state, so it must run before any step.
 */
package com.ixnevio.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixnevio.standin.GameServer;
import com.ixnevio.standin.SdkServer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in servers.
 * mvn -B -q test -Dtest=Start -Dsteps=login,ig_sdk_button_playnow
 * A step presses a view by id name, types into one (id=text), calls a public method of
 * GameCenterActivity (name(args)), of SDK (SDK.name(args)) or of the page shown in the front
 * dialog (igsdk.name(args)), or goes back (back). -DupdateDir names the folder whose files the
 * game server offers for dynamic update (files under TYPE/, a zip as TYPE.zip); -DappLink the
 * Facebook deferred app link.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * The front activity is at the head. requestCodes holds one entry for each activity pushed by
	 * open (-1 when no result is wanted); the launcher has none, so popping happens only while
	 * more than one activity remains.
	 */
	public static final Deque<Activity> stack = new ArrayDeque<>();
	private static final Deque<Integer> requestCodes = new ArrayDeque<>();
	/**
	 * Intent-sender requests already matched to a started activity, so each request code is
	 * delivered once.
	 */
	private static final Set<IntentSenderRequest> senders = new HashSet<>();
	/**
	 * How many Unity messages, toasts and dialogs report has printed so far, so each report shows
	 * only new ones.
	 */
	private static int seenUnity, seenToasts, seenDialogs;

	@Test
	public void run() throws Exception {
		launch();
		if (!System.getProperty("updateDir", "").isEmpty()) {
			GameServer.setUpdateDir(new java.io.File(System.getProperty("updateDir")));
		}
		report("start");
		String steps = System.getProperty("steps", "");
		// The lookahead keeps commas inside parentheses: login,SDK.pay(a,b),back splits into
		// login, SDK.pay(a,b) and back.
		for (String step : steps.split(",(?![^()]*\\))")) {
			if (!step.trim().isEmpty()) {
				step(step.trim());
				report(step.trim());
			}
		}
	}

	@After
	public void stopServers() {
		GameServer.stop();
		SdkServer.stop();
	}

	/** Starts the servers and the launcher activity (the application is already created). */
	public static GameCenterActivity launch() {
		GameServer.start();
		SdkServer.start();
		// Static state lives for the whole JVM, so it is cleared before each launch.
		stack.clear();
		requestCodes.clear();
		senders.clear();
		seenUnity = seenToasts = seenDialogs = 0;
		ShadowLog.clear();
		// Settling first lets work queued while the application was created finish before the
		// activity starts.
		settle();
		GameCenterActivity activity = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
		stack.push(activity);
		settle();
		return activity;
	}

	public static Activity front() {
		return stack.peek();
	}

	public static void step(String step) throws Exception {
		Activity front = front();
		int open = step.indexOf('(');
		if (step.equals("back")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A showing dialog takes the back press before the activity does.
			if (dialog != null && dialog.isShowing()) {
				dialog.onBackPressed();
			} else {
				front.onBackPressed();
			}
		} else if (open > 0 && step.endsWith(")")) {
			String name = step.substring(0, open);
			// A limit of -1 keeps empty arguments: f(a,) gives a and an empty string, while f()
			// gives none.
			String[] args = step.substring(open + 1, step.length() - 1).isEmpty() ? new String[0]
					: step.substring(open + 1, step.length() - 1).split(",", -1);
			Object target = front;
			Class<?> type = front.getClass();
			if (name.startsWith("SDK.")) {
				// SDK methods are called on a null target, so only its static methods can be
				// invoked.
				target = null;
				type = com.beltania.sdk.SDK.class;
				name = name.substring(4);
			} else if (name.startsWith("igsdk.")) {
				// Takes the object registered as the JavaScript interface igsdk on the first
				// WebView inside the latest dialog.
				target = shadowOf(findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getJavascriptInterface("igsdk");
				type = target.getClass();
				name = name.substring(6);
			}
			call(target, type, name, args);
		} else {
			int eq = step.indexOf('=');
			View view = find(eq > 0 ? step.substring(0, eq) : step);
			if (eq > 0) {
				((EditText) view).setText(step.substring(eq + 1));
			} else {
				view.performClick();
			}
		}
		settle();
	}

	private static void call(Object target, Class<?> type, String name, String[] args) throws Exception {
		// The first public method with the right name and argument count is used; getMethods gives
		// no fixed order, so overloads with the same count are not told apart.
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				Class<?>[] params = method.getParameterTypes();
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					values[i] = value(params[i], args[i].trim());
				}
				Object result = method.invoke(target, values);
				if (method.getReturnType() != void.class) {
					System.out.println("  returned: " + result);
				}
				return;
			}
		}
		throw new IllegalArgumentException("no method " + name + " with " + args.length + " arguments");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object value(Class<?> type, String arg) {
		// An Activity parameter gets the front activity and any other Context the application.
		// Numbers are parsed, so "3" for an int gives 3. Boolean.valueOf gives false for anything
		// but true. The literal null passes null, and anything else is a string.
		if (Activity.class.isAssignableFrom(type)) return front();
		if (Context.class.isAssignableFrom(type)) return RuntimeEnvironment.getApplication();
		if (type == int.class || type == Integer.class) return Integer.valueOf(arg);
		if (type == long.class || type == Long.class) return Long.valueOf(arg);
		if (type == double.class || type == Double.class) return Double.valueOf(arg);
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(arg);
		if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, arg);
		return arg.equals("null") ? null : arg;
	}

	private static View find(String idName) {
		Context app = RuntimeEnvironment.getApplication();
		// Looks in the app package first, then in the android package.
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest showing dialog is searched before the front activity.
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		if (view == null) view = front().findViewById(id);
		if (view == null) throw new IllegalArgumentException("no view " + idName + " on " + front());
		return view;
	}

	private static WebView findWebView(View view) {
		// Depth-first; the first WebView found wins.
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper until the app is quiet: background calls answered, started
	 * activities launched and finished ones popped with their result handed back.
	 */
	public static void settle() {
		// The quiet window is wall-clock time. Each pass advances looper time by 100 ms and sleeps
		// 20 ms so background threads can answer.
		long quietSince = System.nanoTime();
		String last = "";
		while (System.nanoTime() - quietSince < 1_500_000_000L) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			moveStack();
			// Any change in this signature of log count, stack size and toast count restarts the
			// 1.5-second window.
			String now = ShadowLog.getLogs().size() + "/" + stack.size() + "/" + ShadowToast.shownToastCount();
			if (!now.equals(last)) {
				last = now;
				quietSince = System.nanoTime();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends settling early.
				return;
			}
		}
	}

	private static void moveStack() {
		Activity front = front();
		if (front == null) return;
		Application app = RuntimeEnvironment.getApplication();
		// Each call makes at most one move, and starts for a result are handled first.
		IntentForResult forResult = shadowOf(front).getNextStartedActivityForResult();
		if (forResult != null) {
			// The same start also sits in the plain started queue; draining it here keeps it from
			// being opened a second time.
			shadowOf(front).getNextStartedActivity();
			open(forResult.intent, forResult.requestCode);
			return;
		}
		Intent started = shadowOf(front).getNextStartedActivity();
		// Activities started from the application context are picked up too.
		if (started == null) started = shadowOf(app).getNextStartedActivity();
		IntentSenderRequest sender = shadowOf(front).getLastIntentSenderRequest();
		if (started != null) {
			// an activity started through startIntentSenderForResult answers its request code
			open(started, sender != null && senders.add(sender) ? sender.requestCode : -1);
			return;
		}
		if (front.isFinishing() && stack.size() > 1) {
			stack.pop();
			int requestCode = requestCodes.pop();
			if (requestCode >= 0) {
				// The result goes to the activity that is now in front, under the request code
				// saved when the finished one was opened.
				shadowOf(front()).callOnActivityResult(requestCode, shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());
			}
			System.out.println("  finished: " + front.getClass().getSimpleName());
		}
	}

	private static void open(Intent intent, int requestCode) {
		Application app = RuntimeEnvironment.getApplication();
		// Intents with no component or for another package are only printed, not launched.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			System.out.println("  opened outside the app: " + intent);
			return;
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// Built with the intent so the activity sees its extras; setup runs create, start and
			// resume.
			stack.push(Robolectric.buildActivity(type, intent).setup().get());
			requestCodes.push(requestCode);
			System.out.println("  launched: " + type.getSimpleName() + (requestCode >= 0 ? " for result " + requestCode : ""));
		} catch (ClassNotFoundException e) {
			System.out.println("  opened outside the app: " + intent);
		}
	}

	/** Every Unity message heard so far, "object.method: message". */
	public static List<String> unity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Keeps entries tagged Unity in the order they were logged.
			if ("Unity".equals(item.tag)) messages.add(item.msg);
		}
		return messages;
	}

	private static void report(String step) {
		System.out.println("== " + step + " -> front: " + (front() == null ? "none" : front().getClass().getName()));
		List<String> messages = unity();
		// Only messages after the last printed count are shown.
		for (String message : messages.subList(seenUnity, messages.size())) {
			System.out.println("  unity: " + message);
		}
		seenUnity = messages.size();
		if (seenToasts < ShadowToast.shownToastCount()) {
			// When several toasts appeared, only the latest text is printed.
			seenToasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; seenDialogs < dialogs.size(); seenDialogs++) {
			Dialog dialog = dialogs.get(seenDialogs);
			String text = dialog.getClass().getSimpleName();
			if (dialog instanceof AlertDialog) {
				text += ": " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage();
			}
			// Each new dialog is printed once, marked closed if it is already gone.
			System.out.println("  dialog: " + text + (dialog.isShowing() ? "" : " (closed)"));
		}
	}
}

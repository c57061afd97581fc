/*
 * Helpers the Robolectric tests share to play the world around the app: a Node server process
 * started once per JVM, a bound SocketIOService, GCM delivery of queued pushes, taps and dialog
 * answers, and a second member with its own socket. The static initializer sets up the socket.io
 * client before any socket here is created. Tests call startServer first, then create members with
 * login or Other, drive screens with press and answerDialog, and wait with waitFor. The main
 * looper is the shared state: most helpers idle it after acting, so work the app posted has run
 * before the next assertion.
 */
package com.fenrinia.ranchatplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gcm.GCMBaseIntentService;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part in the tests: the chat-server replacement, Android's binding and GCM's delivery. */
final class Host {
	private Host() {
	}

	static {
		// One test run opens more sockets than the library's shared client allows at once by default.
		okhttp3.Dispatcher dispatcher = new okhttp3.Dispatcher();
		// Integer.MAX_VALUE lifts both the overall and the per-host cap, which matters because
		// every socket here goes to the same host.
		dispatcher.setMaxRequests(Integer.MAX_VALUE);
		dispatcher.setMaxRequestsPerHost(Integer.MAX_VALUE);
		// One client serves both polling calls and websockets, so these limits and the one-minute
		// read timeout apply to both transports.
		okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder().dispatcher(dispatcher)
				.readTimeout(1, TimeUnit.MINUTES).build();
		// Set once when Host is first used, so they are in place before Other's first IO.socket
		// call.
		IO.setDefaultOkHttpCallFactory(client);
		IO.setDefaultOkHttpWebSocketFactory(client);
	}

	/** Starts the server replacement once per test JVM; it is killed by its pid when the JVM ends. */
	static synchronized void startServer() throws Exception {
		// The server.pid property doubles as the once-per-JVM flag; synchronized keeps two callers
		// from starting two processes. A later call returns at once even if the process has since
		// died.
		if (System.getProperty("server.pid") != null) return;
		// server.dir defaults to target/server and only decides where the certificate and key
		// paths point.
		String dir = System.getProperty("server.dir", "target/server");
		ProcessBuilder pb = new ProcessBuilder("node", "server.js").directory(new File("stubs/server")).inheritIO();
		pb.environment().put("TLS_CERT", dir + "/cert.pem");
		pb.environment().put("TLS_KEY", dir + "/key.pem");
		final Process server = pb.start();
		// Recorded before the wait, so a start that times out is still not repeated later in the
		// same JVM.
		System.setProperty("server.pid", Long.toString(server.pid()));
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroyForcibly));
		// Polls a plain TCP connect with a 200 ms timeout until the port accepts; after waitFor's
		// 10 s it throws, leaving the process running until the shutdown hook kills it.
		waitFor(() -> {
			try (java.net.Socket s = new java.net.Socket()) {
				// 4863 is the same port that Other's socket URL uses.
				s.connect(new InetSocketAddress("127.0.0.1", 4863), 200);
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) {
		// Deadline of 10000 ms from the first check.
		long end = System.currentTimeMillis() + 10000;
		// Idling is done only on the main looper's own thread; called from another thread this
		// just sleeps and polls.
		boolean onMain = Looper.getMainLooper() != null && Looper.myLooper() == Looper.getMainLooper();
		// The condition is checked before any idling, so one that already holds costs only the
		// final idle.
		while (!condition.getAsBoolean()) {
			// The deadline is tested after the condition, so a condition that turns true at the
			// last moment still passes.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			if (onMain) shadowOf(Looper.getMainLooper()).idle();
			try {
				// 20 ms between checks gives about 500 checks in the 10 s.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure rather than a silent early return.
				throw new AssertionError(e);
			}
		}
		// One more idle runs whatever was posted by the work that made the condition true.
		if (onMain) shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets bindService reach the real SocketIOService, as Android would. */
	static SocketIOService bindSocketService() {
		Application app = RuntimeEnvironment.getApplication();
		// setupService creates the service through onCreate, so its binder is ready to hand out.
		SocketIOService service = Robolectric.setupService(SocketIOService.class);
		// Registers the binder for this component, so later bindService calls for SocketIOService
		// receive it; each call builds a new service and replaces the registered binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocketIOService.class),
				service.onBind(new Intent(app, SocketIOService.class)));
		return service;
	}

	/** Hands the pushes that the server queued for a gcm id to GCMIntentService, as GCM would. */
	static int deliverPushes(String gcmId) throws Exception {
		// The push endpoint answers with a JSON object whose "pushes" array holds one object per
		// queued push.
		JSONArray pushes = new JSONObject(JdHelper.getRemoteContent(
				"http://chat-server.example/push?gcm_id=" + URLEncoder.encode(gcmId, "utf8"))).getJSONArray("pushes");
		for (int i = 0; i < pushes.length(); i++) {
			Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
			JSONObject push = pushes.getJSONObject(i);
			// Each key of a push becomes a string extra of the same name, as the receiving service
			// reads a GCM message.
			for (Iterator<String> keys = push.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, push.getString(key));
			}
			deliver(intent);
		}
		// Returns how many were delivered; an empty queue delivers nothing and gives 0.
		return pushes.length();
	}

	/** Starts GCMIntentService with an intent, as Android does for a push or a registration. */
	static void deliver(Intent intent) {
		// setClass replaces any component the intent had, so a registration intent taken from
		// getNextStartedService also lands in GCMIntentService.
		intent.setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class);
		// A fresh service instance per delivery, created through onCreate.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
		// Flags 0 and start id 1, as for a first start.
		service.onStartCommand(intent, 0, 1);
		// Lets the handlers the service posted run before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button the way the screens listen: ACTION_DOWN, then ACTION_UP. */
	static void press(View v) {
		// Both events sit at (1,1) inside the view and are 10 ms apart, so they form a short tap
		// on the view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the latest alert dialog. */
	static void answerDialog(int which) {
		// which is a DialogInterface.BUTTON_* constant; the button's click runs the dialog's
		// listener, and the idle runs what that listener posted.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs a member in at the server (do_login.php) and gives its member JSON. */
	static Member login(String fbId, int gender, String gcmId) throws Exception {
		// Locale is always KR and version 1.0; gender is the Member.GENDER_* value.
		JSONObject param = new JSONObject().put("fbid", fbId).put("gender", gender).put("gcmid", gcmId)
				.put("locale", "KR").put("version", "1.0");
		JSONObject res = new JSONObject(JdHelper.getRemoteContent("https://chat-server.example/~app/do_login.php?json="
				+ URLEncoder.encode(param.toString(), "utf8")));
		// Only the id comes from the server's answer; the other fields are copied from the
		// arguments, so the Member stays in step with what was sent.
		Member m = new Member();
		m.setId(res.getInt("id"));
		m.setFacebookId(fbId);
		m.setGcmId(gcmId);
		m.setGender(gender);
		m.setCountryCode("KR");
		return m;
	}

	/** The other end of a chat or a mail thread, played through the server with its own socket. */
	static final class Other {
		/**
		 * The member this end plays, as signed in at construction.
		 */
		final Member member;
		private final Socket mSocket;
		/**
		 * Every incoming event, in arrival order, as the argument array socket.io hands the
		 * listener: event name first, then its payload.
		 */
		private final BlockingQueue<Object[]> mReplies = new LinkedBlockingQueue<Object[]>();

		Other(String fbId, int gender) throws Exception {
			// The gcm id is "gcm-" plus the fbId, e.g. "gcm-login-reported", which pushes() later
			// looks up.
			member = login(fbId, gender, "gcm-" + fbId);
			IO.Options options = new IO.Options();
			// forceNew gives each Other its own connection instead of sharing one with other
			// sockets to the same URL.
			options.forceNew = true;
			mSocket = IO.socket("http://chat-server.example:4863", options);
			// The listener is attached before connect, so no early event is missed.
			mSocket.onAnyIncoming(args -> mReplies.add(args));
			mSocket.connect();
		}

		/** Emits a request and waits for its answer. */
		JSONObject ask(String event, String returnEvent, JSONObject param) throws Exception {
			// Emitted at once; the client holds emits until the connection is up.
			mSocket.emit(event, param);
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				// Replies for other events are taken off the queue and dropped; the first queued
				// reply named returnEvent wins, even one left from an earlier request.
				Object[] reply = mReplies.poll(100, TimeUnit.MILLISECONDS);
				if (reply != null && reply[0].equals(returnEvent)) return (JSONObject) reply[1];
			}
			// Reached after 10 s with no matching reply.
			throw new AssertionError("no " + returnEvent);
		}

		/**
		 * Re-parsed from the member's serialized form on each call, so callers may add to the
		 * result freely.
		 */
		JSONObject json() throws Exception {
			return new JSONObject(member.getSerialized());
		}

		/** The pushes queued for this member. */
		JSONArray pushes() throws Exception {
			// Same endpoint that Host.deliverPushes reads, but nothing is handed to the app.
			return new JSONObject(JdHelper.getRemoteContent("http://chat-server.example/push?gcm_id="
					+ URLEncoder.encode(member.getGcmId(), "utf8"))).getJSONArray("pushes");
		}

		void close() {
			mSocket.close();
		}
	}
}

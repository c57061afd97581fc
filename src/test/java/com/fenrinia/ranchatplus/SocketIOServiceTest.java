/*
 * Tests the app's socket service end to end under Robolectric. Each test binds to the service
 * through AIDL, registers a callback that records every successful reply as "event json", and asks
 * for a chat list as soon as it is connected. bind returns only after the first reply arrives, so
 * every test starts with the socket open. From there the tests check the reply itself,
 * reconnection after the server drops the socket, closing on destroy, and stopping when the main
 * and mail screens go back.
 */
package com.fenrinia.ranchatplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocketIOServiceTest {
	/**
	 * Set in onServiceConnected and used afterwards to send further requests.
	 */
	private ISocketIOService binder;
	/**
	 * Filled from the binder callback while the test thread polls it; CopyOnWriteArrayList lets
	 * both happen without locking.
	 */
	private final List<String> replies = new CopyOnWriteArrayList<String>();
	private final ISocketIOCallback callback = new ISocketIOCallback.Stub() {
		@Override
		public void onSuccess(String returnEvent, String jsonExpr) {
			// Event, a space, then the JSON, so that readers split on the first space only:
			// "res_req_chat_list {...}" gives the event and the JSON.
			replies.add(returnEvent + " " + jsonExpr);
		}

		@Override
		public void onFail(String errExpr) {
		}
	};

	@BeforeClass
	public static void server() throws Exception {
		Host.startServer();
	}

	private SocketIOService bind(String request) {
		SocketIOService service = Host.bindSocketService();
		Application app = RuntimeEnvironment.getApplication();
		app.bindService(new Intent(app, SocketIOService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				SocketIOServiceTest.this.binder = ISocketIOService.Stub.asInterface(binder);
				try {
					// The callback is registered before the emit, so the reply to that emit cannot
					// go unseen.
					SocketIOServiceTest.this.binder.registerCallback(callback);
					SocketIOServiceTest.this.binder.requestEmit("req_req_chat_list", "res_req_chat_list", request);
				} catch (Exception e) {
					// Wrapped so that a remote failure fails the test instead of being lost inside
					// the connection callback.
					throw new AssertionError(e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Returns only after the first reply, so callers can read replies.get(0) at once.
		Host.waitFor(() -> replies.size() > 0);
		return service;
	}

	/** The service connects, sends the request a screen makes on binding, and hands the reply to its callback. */
	@Test
	public void boundScreenGetsTheReplyToItsRequest() throws Exception {
		Host.Other me = new Host.Other("SocketIOServiceTest-early", 1);
		// Registering with req_act first gives me one chat, which the listed reply must then hold.
		me.ask("req_act", "res_act", new JSONObject().put("memberObj", me.json()).put("device_type", 0).put("match_type", 1));
		String request = new JSONObject().put("memberPk", me.member.getId()).toString();
		bind(request);
		String[] reply = replies.get(0).split(" ", 2);
		assertEquals("res_req_chat_list", reply[0]);
		JSONArray chats = new JSONObject(reply[1]).getJSONArray("chatList");
		// The reply that came through the service must equal the same request asked of the server
		// directly.
		assertEquals(me.ask("req_req_chat_list", "res_req_chat_list", new JSONObject(request)).getJSONArray("chatList").toString(),
				chats.toString());
		assertEquals(1, chats.length());
		me.ask("req_cancel_chat_req", "res_cancel_chat_req", new JSONObject().put("chatId", chats.getJSONObject(0).getInt("id")));
		me.close();
	}

	/** The server drops the socket (oversized request); told so, the service reconnects and sends what was asked meanwhile. */
	@Test
	public void reconnectsAndSendsWhatWasAskedMeanwhile() throws Exception {
		String request = new JSONObject().put("memberPk", 0).toString();
		SocketIOService service = bind(request);
		// A message of 1,100,000 'x' characters, sent through the service like any other request.
		char[] big = new char[1100000];
		Arrays.fill(big, 'x');
		binder.requestEmit("req_msg", "res_msg", new JSONObject().put("wordObj", new JSONObject().put("msg", new String(big))).toString());
		// The service is told of the drop directly, rather than waiting for the socket to report
		// it.
		service.onDisconnect();
		// Cleared so that the wait below only counts replies that came after reconnection.
		replies.clear();
		binder.requestEmit("req_req_chat_list", "res_req_chat_list", request);
		Host.waitFor(() -> replies.size() > 0);
		assertTrue(replies.get(0).startsWith("res_req_chat_list "));
	}

	/** When Android destroys the service, its socket closes and stays closed. */
	@Test
	public void destroyClosesTheSocketForGood() throws Exception {
		SocketIOService service = bind(new JSONObject().put("memberPk", 0).toString());
		// Count of connections taken while this service's socket is open; destroying the service
		// must lower it by exactly one.
		int open = clients();
		service.onDestroy();
		Host.waitFor(() -> clients() < open);
		// The extra second checks that the count does not rise again, meaning the socket did not
		// reconnect.
		Thread.sleep(1000);
		assertEquals(open - 1, clients());
	}

	private static int clients() {
		try {
			// Reads the server's count of connected clients over HTTP; any failure fails the test.
			return new JSONObject(JdHelper.getRemoteContent("http://chat-server.example/clients")).getInt("count");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Back on the main and the mail screens stops the socket service. */
	@Test
	public void backStopsTheService() throws Exception {
		Member m = Host.login("SocketIOServiceTest-back", 1, "gcm-SocketIOServiceTest-back");
		// ACTION_FAST_LOGIN with the serialized member opens both screens as a logged-in user.
		Intent intent = new Intent("ACTION_FAST_LOGIN").putExtra("memberExpr", m.getSerialized());
		for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, MailActivity.class)) {
			// A fresh service is bound for each screen so that the stop is checked per screen; the
			// screen's name labels a failing assertion.
			SocketIOService service = Host.bindSocketService();
			Activity a = Robolectric.buildActivity(screen, intent).setup().get();
			a.onBackPressed();
			assertTrue(screen.getName(), shadowOf(service).isStoppedBySelf());
			assertTrue(a.isFinishing());
		}
	}
}

/*
 * Bound service that owns one socket.io connection and relays it to clients through a binder.
 * Clients register ISocketIOCallback objects and ask for emits, which go into mQueue and are sent
 * over mSocket. Socket callbacks arrive off the main thread, so on and onError pack their data
 * into a Message for mHandler, which broadcasts onSuccess or onFail to every registered callback.
 * onBind creates and connects the socket on first bind, onDisconnect replaces it to reconnect, and
 * onDestroy clears it to stop that loop.
 */
package com.fenrinia.ranchatplus;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import org.json.JSONObject;

public class SocketIOService extends Service implements IOCallback {

	public static final int MSG_SUCCESS = 0;
	public static final int MSG_FAIL = 1;
	
	private SocketIO mSocket = null;
	private RequestQueue mQueue = new RequestQueue();
	private final RemoteCallbackList<ISocketIOCallback> mCallbacks = new RemoteCallbackList<ISocketIOCallback>();
	/**
	 * Created without a Looper argument, so it runs on the thread that builds the service, the
	 * main thread; the broadcasts and the onConnect send run there.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			int nType = msg.what;
			Bundle b = msg.getData();
			
			if(nType == MSG_SUCCESS) {
				int N = mCallbacks.beginBroadcast();
				String jsonExpr = b.getString("jsonExpr");
				String returnEvent = b.getString("returnEvent");
				// The reply's event name is handed to mQueue.popRequest before clients are told.
				mQueue.popRequest(returnEvent);
				
				try {
					Log.i("SocketIOService", Integer.toString(N) + " / " + jsonExpr);
					for(int i=0; i<N; i++) {
						mCallbacks.getBroadcastItem(i).onSuccess(returnEvent, jsonExpr);
					}
					mCallbacks.finishBroadcast();
				}
				catch(Exception e)
				{
					// finishBroadcast must follow every beginBroadcast, so it is called here as
					// well; a client that throws ends the loop for the clients after it.
					mCallbacks.finishBroadcast();
					Log.i("SocketIOService", "REMOTE EXCEPTION! 1");
					String ret = "";
					for(int i=0; i<e.getStackTrace().length; i++)
					{
						ret += e.getStackTrace()[i];
					}
					Log.i("SocketIOService", ret);
				}
			}
			else if(nType == MSG_FAIL) {
				
				String errorMsg = b.getString("msg");
				int N = mCallbacks.beginBroadcast();
				try {
					for(int i=0; i<N; i++) {
						mCallbacks.getBroadcastItem(i).onFail(errorMsg);
					}
					mCallbacks.finishBroadcast();
				}
				catch(Exception e)
				{
					mCallbacks.finishBroadcast();
					Log.i("SocketIOService", "REMOTE EXCEPTION 2");
				}
			}
		}
	};
	
	private final ISocketIOService.Stub mBinder = new ISocketIOService.Stub() {
		
		@Override
		public boolean unregisterCallback(ISocketIOCallback callback)
				throws RemoteException {

			mCallbacks.unregister(callback);
			return false;
		}
		
		@Override
		public void requestEmit(String event, String returnEvent, String paramJsonExpr) throws RemoteException {
			
			mQueue.pushRequest(new Request(event, returnEvent, paramJsonExpr));
			// Every emit is queued before sending; onConnect calls sendRequest again on the same
			// queue once the socket connects.
			mQueue.sendRequest(mSocket);
		}

		@Override
		public boolean registerCallback(ISocketIOCallback callback)
				throws RemoteException {

			mCallbacks.register(callback);
			return false;
		}

		@Override
		public void killService() {
			stopSelf();
		}
	}; 
	
	@Override
	public IBinder onBind(Intent intent) {
		try {
			// Created only once per service instance and connected only if not already connected,
			// so later binds reuse the same socket; a failure is only logged, and the binder is
			// still returned.
			if(mSocket == null) mSocket = new SocketIO("http://chat-server.example:4863");
			if(!mSocket.isConnected())
			{
				mSocket.connect(this);
			}
			
		} catch (Exception e) {
			Log.i("SocketIOService", "SOCKETIO_EXCEPTION");
		}
		
		return mBinder;
	}

	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {
		if(args.length != 0)
		{
			// Only the first argument is used, and it is expected to be a JSONObject; events
			// carrying no arguments are dropped.
			JSONObject jsonObj = (JSONObject)args[0];
			Log.i("SocketIOService", event + " " + jsonObj.toString());
			
			Message message = Message.obtain(mHandler, MSG_SUCCESS);
			Bundle b = new Bundle();
			b.putString("jsonExpr", jsonObj.toString());
			b.putString("returnEvent", event);
			message.setData(b);
			mHandler.sendMessage(message);
		}
	}

	@Override
	public void onConnect() {
		// Sends what was asked before the socket connected, on the thread that queues requests.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mQueue.sendRequest(mSocket);
			}
		});
	}

	// Closes the socket for good when the service is destroyed: with mSocket cleared first,
	// onDisconnect does not reconnect.
	@Override
	public void onDestroy() {
		super.onDestroy();
		SocketIO socket = mSocket;
		mSocket = null;
		if(socket != null) socket.disconnect();
	}

	// Reconnects with a fresh socket whenever the connection drops, until the service is destroyed
	@Override
	public void onDisconnect() {
		if(mSocket == null) return;
		try
		{
			mSocket = new SocketIO("http://chat-server.example:4863");
			mSocket.connect(this);
		}
		catch(Exception e)
		{ }
	}

	@Override
	public void onError(SocketIOException excp) {
		
		// The exception message travels under "msg", which handleMessage reads back for onFail.
		Message message = Message.obtain(mHandler, MSG_FAIL);
		Bundle b = new Bundle();
		b.putString("msg", excp.getMessage());
		message.setData(b);
		mHandler.sendMessage(message);
		
	}

	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
	}
	
	@Override
	public void onMessage(String data, IOAcknowledge ack) {
	}
}

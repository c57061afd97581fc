/*
 * Keeps pending Request objects in the order they were added until their response arrives.
 * sendRequest emits each unsent entry over a connected SocketIO and marks it sent, and popRequest
 * removes an entry once its response name is seen. An entry therefore stays queued between being
 * emitted and being answered.
 */
package com.fenrinia.ranchatplus;

import android.util.Log;

import io.socket.SocketIO;

import java.util.ArrayList;

import org.json.JSONObject;

/*
 * 1. 요청정보 구성 (REQ, RES, PARAM)
 * 2. JSON 래핑
 * 3. 요청 추가
 * 4. 요청 수신
 * 5. 요청 삭제
 * 6. 전송
 * 
 * 요청정보란?
 * Request(요청명) - Response(요청에 대한 응답)로 구성
 * 
 */
public class RequestQueue {
	private ArrayList<Request> mQueue = null;
	
	public RequestQueue() {
		mQueue = new ArrayList<Request>();
	}
	
	public void pushRequest(Request req) {
		mQueue.add(req);
	}
	
	/**
	 * Scans the whole list and removes only the last entry whose response name equals res, so
	 * earlier duplicates stay queued. With no match the queue is unchanged.
	 */
	public void popRequest(String res) {
		int idx = -1;
		for(int i = 0 ; i < mQueue.size() ; i++) {
			if(mQueue.get(i).getRes().compareTo(res) == 0) {
				idx = i;
			}
		}
		if(idx != -1) {
			mQueue.remove(idx);
		}
	}
	
	public void flushRequest() {
		mQueue.clear();
	}

	/**
	 * Does nothing when the socket is null or not connected. If parsing the parameter text as JSON
	 * or emitting throws, the entry stays unsent and is tried again on the next call.
	 */
	public void sendRequest(SocketIO socket) {
		if(socket != null && socket.isConnected()) {
			for(int i = 0 ; i < mQueue.size() ; i++) {
				Request r = mQueue.get(i);
				if(!r.isSent()) {
					try {
						socket.emit(r.getReq(), new JSONObject(r.getParamExpr()));
						r.setIsSent(true);
					} catch(Exception e) {
						Log.i("REQUEST_QUEUE", "emit EXCEPTION");
					}
				}
			}
		}
	}
}

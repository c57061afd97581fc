package com.fenrinia.ranchatplus;

import com.fenrinia.ranchatplus.ISocketIOCallback;

interface ISocketIOService {
	boolean registerCallback(ISocketIOCallback callback);
	boolean unregisterCallback(ISocketIOCallback callback);
	void requestEmit(String event, String returnEvent, String paramJsonExpr);
	void killService();
}

package com.fenrinia.ranchatplus;

interface ISocketIOCallback {
	void onSuccess(String returnEvent, String jsonExpr);
	void onFail(String cause);
}

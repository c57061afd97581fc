/*
 * Holds one socket request: the event name to emit, the response name that settles it and its
 * parameters as JSON text, plus a flag saying whether it has been emitted. RequestQueue matches on
 * the response name to remove it and checks the flag so it is not sent twice.
 */
package com.fenrinia.ranchatplus;

public class Request {
	private String mReq;
	private String mRes;
	
	private String mParamExpr;
	
	private boolean mIsSent;
	
	public Request() {
		
	}
	
	public Request(String req, String res, String paramExpr) {
		mReq = req;
		mRes = res;
		mParamExpr = paramExpr;
		mIsSent = false;
	}
	
	public String getReq() {
		return mReq;
	}

	public void setReq(String req) {
		this.mReq = req;
	}

	public String getRes() {
		return mRes;
	}

	public void setRes(String res) {
		this.mRes = res;
	}

	public String getParamExpr() {
		return mParamExpr;
	}

	public void setParamExpr(String paramExpr) {
		this.mParamExpr = paramExpr;
	}

	public boolean isSent() {
		return mIsSent;
	}

	public void setIsSent(boolean isSent) {
		this.mIsSent = isSent;
	}
}

/*
 * Stand-in for Samsung's S Pen canvas listener (see com.samsung.sdraw.SDrawLibrary).
 */
package com.samsung.spensdk.applistener;

public interface SCanvasInitializeListener {
	void onInitialized();
}

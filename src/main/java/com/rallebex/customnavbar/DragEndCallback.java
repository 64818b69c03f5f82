/*
 * Called by NavWidgetHostView when a long-press drag ends; true means the finger was lifted.
 */
package com.rallebex.customnavbar;

public interface DragEndCallback {
	void onDragEnd(boolean changeConfig);
}

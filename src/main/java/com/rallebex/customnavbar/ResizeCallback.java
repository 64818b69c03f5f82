/*
 * Told when a widget view's size, position or scale may have changed.
 */
package com.rallebex.customnavbar;

import android.view.View;

public interface ResizeCallback {
	void onResize(View view);
}

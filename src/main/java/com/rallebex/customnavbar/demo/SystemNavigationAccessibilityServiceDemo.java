package com.rallebex.customnavbar.demo;

import com.rallebex.customnavbar.VolumeKeyService;

/**
 * Accessibility Service of the demo app.
 */
public class SystemNavigationAccessibilityServiceDemo extends VolumeKeyService {
	/**
	 * All behaviour is inherited from VolumeKeyService; this class adds only a tag.
	 */
	private static final String TAG = SystemNavigationAccessibilityServiceDemo.class.getName();
}

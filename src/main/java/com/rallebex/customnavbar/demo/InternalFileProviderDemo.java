/*
 * Content provider for internal files that only passes its fixed authority string to
 * FileProviderBase.
 */
package com.rallebex.customnavbar.demo;

import com.rallebex.utilities.FileProviderBase;

public class InternalFileProviderDemo extends FileProviderBase {

	public InternalFileProviderDemo() {
		super("com.rallebex.customnavbar.demo.internalfile.provider");
	}

}

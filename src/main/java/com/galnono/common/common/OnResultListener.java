/*
 * Callback reporting whether an operation succeeded, along with an untyped result object.
 */
package com.galnono.common.common;

public interface OnResultListener {
	
	public void onResult(boolean success, Object resObj);
	
}

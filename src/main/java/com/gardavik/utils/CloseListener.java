/*
 * Callback that USBCameraPreview.onDestroy invokes on every registered listener when the preview
 * is torn down.
 */
package com.gardavik.utils;

public interface CloseListener {
	
	public void onClose();
}

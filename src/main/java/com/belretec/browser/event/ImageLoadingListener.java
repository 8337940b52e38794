/*
 * Callback that receives how many images are still waiting to load.
 */
package com.belretec.browser.event;

public interface ImageLoadingListener {
	public abstract void setRemainingImages(int cnt);
}

package ice.storm;

import java.awt.Container;

/**
 * Adapts a StormCallback to CallbackAdapter. prompt, confirm and message stand in for
 * scriptPrompt, scriptConfirm and scriptAlert. Other methods keep the adapter defaults.
 */
class CallbackAdapter$OldCallbackWrap extends CallbackAdapter {
	StormCallback callback;

	CallbackAdapter$OldCallbackWrap(StormCallback callback) {
	    this.callback = callback;
	}
	public void init(StormBase storm) {
	    callback.init(storm);
	}
	public Container createTopLevelContainer(Viewport vp) {
	    return callback.createTopLevelContainer(vp);
	}
	public void disposeTopLevelContainer(Viewport vp) {
	    callback.disposeTopLevelContainer(vp);
	}
	public String scriptPrompt(Viewport vp, String message, 
				   String defaultValue)
	{
	    return callback.prompt(vp, message, defaultValue);
	}
	public boolean scriptConfirm(Viewport vp, String message) {
	    return callback.confirm(vp, message);
	}
	public void scriptAlert(Viewport vp, String message) {
	    callback.message(vp, message);
	}
    }

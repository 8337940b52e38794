/*
 * Runnable that calls submit(false) on its form; submitLater queues it.
 */
package ice.pilots.html4;

final class SubmitAction implements Runnable {
	
	private final DFormElement form;
	
	public void run() {
		form.submit(false);
	}

	SubmitAction(DFormElement form) {
		this.form = form;
	}
}

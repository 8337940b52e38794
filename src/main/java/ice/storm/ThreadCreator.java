/*
 * Privileged action that builds, without starting, a thread running the given pilot context under
 * the given name.
 */
package ice.storm;

import ice.util.security.BoxedCode;

final class ThreadCreator implements BoxedCode
{
    private final String threadName;
    private final DefaultPilotContext owner;

    public Object run() {
	return new Thread(owner, threadName);
    }

    ThreadCreator(DefaultPilotContext owner, String threadName) {
	this.owner = owner;
	this.threadName = threadName;
    }
}

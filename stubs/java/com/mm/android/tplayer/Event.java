// Stand-in for the event flag of the outside TCP client library (tplayer): a flag that a thread
// waits for with wait/notify on the Event itself.
package com.mm.android.tplayer;

public class Event {
	public boolean bSet = false;

	/** Sets the flag and wakes the threads that wait on this Event. */
	public synchronized void setEvent() {
		bSet = true;
		notifyAll();
	}
}

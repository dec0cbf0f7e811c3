/*
 * Doubly linked FIFO of idle entries sharing one interval, with first the earliest idle so the
 * oldest expires first. Inside the list the end links are null, and a removed entry links to
 * itself.
 */
package com.fensalor.util.timeout;

public class TimeoutQueue {
    TimeoutQueue nextQueue = null;
    TimeoutEntry first = null;
    TimeoutEntry last = null;

    final long timeoutInterval;

	TimeoutQueue(long timeoutInterval) {
		this.timeoutInterval = timeoutInterval;
	}

	void remove(TimeoutEntry ent) {
		if (ent.isFree())
			return;

		// Removing the only entry leaves both first and last null.
		if (ent == first) {
			first = ent.next;
			if (first != null)
				first.prev = null;
			else
				last = null;
		} else if (ent == last) {
			last = ent.prev;
			last.next = null;
		} else {
			ent.prev.next = ent.next;
			ent.next.prev = ent.prev;
		}

		ent.next = ent;
		ent.prev = ent;
	}

	void removeAndAppend(TimeoutEntry ent) {
		// An entry already at the tail is already in order; a free entry is simply appended.
		if (ent == last)
			return;
		if (ent.isFree()) {
			append(ent);
			return;
		}
		if (ent == first) {
			first = ent.next;
			first.prev = null;
		} else {
			ent.prev.next = ent.next;
			ent.next.prev = ent.prev;
		}
		last.next = ent;
		ent.prev = last;
		last = ent;
		ent.next = null;
	}

	void append(TimeoutEntry ent) {
		assert ent.isFree();

		if (last == null) {
			assert first == null;
			last = ent;
			first = ent;
			ent.prev = null;
			ent.next = null;
		} else {
			last.next = ent;
			ent.prev = last;
			ent.next = null;
			last = ent;
		}

		assert timeoutInterval == ent.timeoutInterval;
	}
}

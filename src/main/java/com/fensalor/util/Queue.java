package com.fensalor.util;

import java.util.Collection;

/**
 * A queue interface similar to java.util.Queue.
 */
public interface Queue<E> extends Collection<E> {
	/**
	 * Mirrors java.util.Queue without extending it.
	 */
	boolean offer(E e);

	E poll();

	E remove();

	E peek();

	E element();
}

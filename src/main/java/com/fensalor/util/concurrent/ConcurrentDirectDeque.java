package com.fensalor.util.concurrent;

/**
 * A thread-safe queue whose insertions return a token, the queue node itself, through which
 * that very entry can later be removed in constant time without searching. Removing a token
 * twice, or a token whose entry was already taken, does nothing.
 */
public class ConcurrentDirectDeque<E> {

	private static final class Node<E> {
		final E item;
		Node<E> prev;
		Node<E> next;
		/**
		 * linked is what tells an entry still in the queue apart from a removed one. A lone entry
		 * also has null prev and next, so the links alone cannot tell.
		 */
		boolean linked;

		Node(E item) {
			this.item = item;
		}
	}

	private Node<E> head;
	private Node<E> tail;

	public static <E> ConcurrentDirectDeque<E> newInstance() {
		return new ConcurrentDirectDeque<E>();
	}

	/**
	 * Returns the first element without removing it, or null when the queue is empty.
	 */
	public synchronized E peek() {
		return head == null ? null : head.item;
	}

	/**
	 * Adds the element at the tail and returns the token for removeToken.
	 */
	public synchronized Object offerLastAndReturnToken(E e) {
		// Null is rejected so that a null from peek can only mean the queue is empty.
		if (e == null)
			throw new NullPointerException();
		Node<E> node = new Node<E>(e);
		node.prev = tail;
		if (tail == null)
			head = node;
		else
			tail.next = node;
		tail = node;
		node.linked = true;
		return node;
	}

	@SuppressWarnings("unchecked")
	public synchronized void removeToken(Object token) {
		if (!(token instanceof Node))
			throw new IllegalArgumentException("Not a token of this queue");
		Node<E> node = (Node<E>) token;
		if (!node.linked)
			return;
		if (node.prev == null)
			head = node.next;
		else
			node.prev.next = node.next;
		if (node.next == null)
			tail = node.prev;
		else
			node.next.prev = node.prev;
		// Clearing the links keeps a removed node, which callers may still hold as a token, from
		// keeping its old neighbours reachable.
		node.prev = node.next = null;
		node.linked = false;
	}
}

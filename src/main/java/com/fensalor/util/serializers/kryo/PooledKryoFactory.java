/*
 * Pools Kryo instances in a bounded queue: getKryo takes one, or creates one when the queue is
 * empty, and returnKryo puts it back for reuse.
 */
package com.fensalor.util.serializers.kryo;

import com.fensalor.kryo.com.esotericsoftware.kryo.Kryo;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PooledKryoFactory extends KryoFactory {

	private BlockingQueue<Kryo> dataQueue;
	private static final Integer DEFAULT_INIT_SIZE = 2;
	private static final Integer DEFAULT_MAX_SIZE = 500;

	public PooledKryoFactory() {
		this(DEFAULT_INIT_SIZE, DEFAULT_MAX_SIZE);
	}

	public PooledKryoFactory(int initSize, int maxSize) {
		// Rejects a negative initSize or one above maxSize; a maxSize below 1 then makes
		// ArrayBlockingQueue throw.
		if (initSize > maxSize || initSize < 0)
			throw new IllegalArgumentException("the PooledKryoFactory initSize must <= maxSize and initSize must > 0");

		dataQueue = new ArrayBlockingQueue<Kryo>(maxSize);
		for (int i = 0; i < initSize; i++) {
			Kryo kryo = createKryo();
			dataQueue.add(kryo);
		}
	}

	public Kryo getKryo() {
		// poll never blocks, so an empty pool costs a new instance rather than a wait.
		Kryo kryo = dataQueue.poll();
		if(kryo != null) {
			return kryo;
		}
		
		return createKryo();
	}

	public void returnKryo(Kryo kryo) {
		if (null != kryo) {
			try {
				// add throws IllegalStateException when the queue is full; the instance is then
				// dropped, so the pool never holds more than maxSize.
				dataQueue.add(kryo);
			} catch(IllegalStateException ex) {
				//not throws exception to client process
			}
		}
	}
}

/*
 * Carries log records from any thread to the console through a queue. publish only enqueues; a
 * daemon pump thread, started from configure during construction, takes records, writes them
 * through the StreamHandler superclass in batches and flushes once per batch. Level, filter,
 * formatter, encoding and batch size come from LogManager properties keyed by the class name, and
 * close writes whatever is still queued on the closing thread.
 */
package com.fensalor.logging;

import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.StreamHandler;

public class ConsoleHandler extends StreamHandler {
	
	/**
	 * Records wait here between publish and the pump thread; the capacity comes from the
	 * fensalor.log.blocking.queueSize system property, 5000 when unset.
	 */
	private BlockingQueue<java.util.logging.LogRecord> pendingRecords =
		Utils.newBlockingQueue(Integer.getInteger("fensalor.log.blocking.queueSize", 5000));
	/**
	 * Most records written after each blocking take before the single flush; overridden by the
	 * flushFrequency property.
	 */
	private int flushFrequency = 100;
	private Thread pump;
	
	private void configure() {
		LogManager manager = LogManager.getLogManager();
		String cname = getClass().getName();

		setLevel(manager.getLevelProperty(cname + ".level", Level.INFO));
		setFilter(manager.getFilterProperty(cname + ".filter", null));
		setFormatter(manager.getFormatterProperty(cname + ".formatter", new SimpleFormatter()));
		try {
			setEncoding(manager.getStringProperty(cname + ".encoding", null));
		} catch (Exception ex) {
			try {
				setEncoding(null);
			} catch (Exception ex2) {
				// doing a setEncoding with null should always work.
			}
		}
		flushFrequency = manager.getIntProperty(cname +".flushFrequency", 100);
		
		initializePump();
	}
	
	void initializePump () {
		pump = new Thread() {

			@Override
			public void run () {
				try {
					// Each log call returns after one flushed batch or an interrupted take, so the
					// loop keeps waiting for work; only a runtime exception escaping log ends the
					// loop and the thread.
					while (true) {
						log ();
					}
				} catch (Exception e) {
					return;
				}
			}
		};
		
		pump.setName("ConsoleHandler-Log");
		pump.setDaemon(true);
		pump.start();
	}
	
	/**
	 * Blocks for the first record, then drains up to flushFrequency more without waiting: with
	 * flushFrequency 100 and 250 queued, one call writes 1 + 100 records and flushes once. An
	 * interrupted take returns before any flush.
	 */
	public void log() {
		try {
			java.util.logging.LogRecord record = pendingRecords.take();
			super.publish(record);	
		} catch (InterruptedException ex) {
			return;
		}
		Vector<java.util.logging.LogRecord> v = new Vector<java.util.logging.LogRecord>();
		int msgs = pendingRecords.drainTo(v, flushFrequency);
		for (int j = 0; j < msgs; j++) {
			super.publish (v.get(j));
		}
		flush ();
	}

	public ConsoleHandler () {
		configure();
		if (!logToWindow) {
			errHandler = new StreamHandler(Config.err, getFormatter());
			setOutputStream(Config.out);
		}
	}

	@Override
	public void publish(java.util.logging.LogRecord record) {
		if (!isLoggable(record))
			return;
		try {

			if (VMOptions.blockingQueue()) {
				pendingRecords.put(record);
			} else {
				// offer adds nothing when the queue has no room and its result is ignored, so the
				// record is dropped instead of stalling the caller as put would.
				pendingRecords.offer(record);
			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag that put cleared, so the caller still sees it.
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public void close () {
		pump.interrupt();
		
		int size = pendingRecords.size();
		if (size > 0) {
			Collection<java.util.logging.LogRecord> records = new ArrayList<java.util.logging.LogRecord> (size);
			pendingRecords.drainTo(records, size);
			
			for (java.util.logging.LogRecord record : records) {
				super.publish(record);
			}
		}
		
		if (!logToWindow) {
			flush ();
		}
	}
	
	static boolean logToWindow = false;

	private native void publish0(int level, long time_millis, byte[] text, byte[] name, byte[] extra);
	private StreamHandler errHandler;
}

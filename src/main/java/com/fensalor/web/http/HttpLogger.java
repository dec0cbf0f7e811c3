/*
 * Writes HTTP log records on a low-priority background thread so request threads only enqueue
 * them. log appends to a bounded FIFO queue under the object's monitor, and run takes records
 * through getNextRecord and passes them to a private logger writing files via HttpLogFormatter.
 * startup must come before records are accepted; shutdown drops what is queued and lets the thread
 * close the handler.
 */
package com.fensalor.web.http;

import com.fensalor.logging.DateFileHandler;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;

import java.util.LinkedList;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;

final class HttpLogger extends Thread
{
    private Handler handler;

    private Logger logger;

    private LinkedList<HttpLogRecord> queue = Utils.newLinkedList();

    /**
     * Threads blocked in log or flush; while above zero, each removal notifies so one of them can
     * recheck the queue.
     */
    private int producers = 0;

    private boolean started = false;
    private static final int MAX_QUEUE_SIZE = 1000;

    public HttpLogger(String handlerClazzName, String format, String fname,
                      int limit, int count) throws Exception {
        super("HttpLogger");
        setPriority(Thread.MIN_PRIORITY);

        fname = Config.getFile(fname).getPath();

        // A missing name or the FileHandler name gives a FileHandler rotating over count files of
        // limit bytes in append mode; DateFileHandler takes only name and limit; any other name
        // throws NotSupportedException.
        if (handlerClazzName == null || handlerClazzName.length() == 0) {
            handler = new FileHandler(fname, limit, count, true);
        } else {
            if ("com.fensalor.logging.DateFileHandler".equals(handlerClazzName)) {
                handler = new DateFileHandler(fname, limit);
            } else if ("java.util.logging.FileHandler"
                    .equals(handlerClazzName)) {
                handler = new FileHandler(fname, limit, count, true);
            } else {
                throw new NotSupportedException("only support " +
                        "com.fensalor.logging.DateFileHandler and " +
                        "java.util.logging.FileHander");
            }
        }
        //must call this method to set format
        handler.setFormatter(new HttpLogFormatter(format));

        handler.setLevel(Level.ALL);

        logger = Logger.getAnonymousLogger();
        logger.setLevel(Level.ALL);
        // Keeps records away from the root logger's handlers, so they reach only the file handler.
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
    }

    synchronized void startup() {
        started = true;
        if (!isAlive()) {
            start();
        }
    }

    synchronized void shutdown() {
        started = false;
        queue.clear();
        // Wakes the writer if it is waiting, so getNextRecord sees started false, returns null and
        // run closes the handler.
        this.notify();
    }

    boolean isStarted() {
        return started;
    }

    synchronized void log(HttpLogRecord record) {
        if (!started) {
            return;
        }
        //队列已满时阻塞等待，防止内存溢出
        if (queue.size() >= MAX_QUEUE_SIZE) {
            do {
                producers++;
                try {
                    // Interrupts are ignored; the loop only ends once the queue has dropped below
                    // the limit.
                    wait();
                } catch (InterruptedException ex) {
                }
                producers--;
            } while (queue.size() >= MAX_QUEUE_SIZE);
        }
        queue.addLast(record);
        notify();
    }

    private synchronized HttpLogRecord getNextRecord() {
        while (started) {
            if (queue.size() > 0) {
                HttpLogRecord record = queue.removeFirst();
                if (producers > 0) {
                    notify();
                }
                return record;
            }
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        //reach here means started is false
        return null;
    }

    synchronized void flush() {
        if (!started) {
            return;
        }
        // Returning on an empty queue means the writer has taken the last record, not necessarily
        // written it.
        while (queue.size() > 0) {
            ++producers;
            try {
                wait();
            } catch (InterruptedException ex) {
            }
            --producers;
        }
    }

    public void run() {
        HttpLogRecord record;
        while ((record = getNextRecord()) != null) {
            try {
                logger.log(record);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        handler.close();
    }

}

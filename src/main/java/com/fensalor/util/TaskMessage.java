package com.fensalor.util;

/**
 * A task being run by a pool thread, kept by StuckTracerService to find tasks that run too long.
 * The start time is taken when the message is created.
 */
public class TaskMessage {
    /**
     * Wall-clock time at creation; toString measures the running time from here on each call.
     */
    private final long start = System.currentTimeMillis();
    private Thread thread;
    private String threadName;
    /**
     * 0 until setThreadId is called.
     */
    private long threadId;
    private StackTraceElement[] stackTraceElements;

    public long getStart() {
        return start;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void setStackTraceElements(StackTraceElement[] stackTraceElements) {
        this.stackTraceElements = stackTraceElements;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("thread ").append(threadName).append(" (id ").append(threadId)
          .append("), running for ").append(System.currentTimeMillis() - start).append(" ms");
        // Without a stack trace only the one-line header is printed; otherwise each frame follows
        // on its own line.
        if (stackTraceElements != null) {
            for (StackTraceElement e : stackTraceElements)
                sb.append("\n\tat ").append(e);
        }
        return sb.toString();
    }
}

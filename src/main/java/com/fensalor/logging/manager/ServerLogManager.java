/*
 * Replaces the JDK log manager with one that reads an XML configuration of handler and logger
 * definitions and dispatches records on a background thread. readConfiguration parses into local
 * structures first and tears down the old setup only after a successful parse. It then turns each
 * logger's level into a properties stream for the base manager, creates the global handlers, and
 * attaches per-logger handlers. Every registered logger is swapped for a LazyLogger, whose log()
 * walks the parent chain and calls publish; SEVERE records are written on the caller's thread and
 * the rest go through a bounded queue. That queue is drained by PushThread between start() and
 * stop(), while handlerProps is set only while a handler is being constructed.
 */
package com.fensalor.logging.manager;

import com.fensalor.server.VMOptions;
import com.fensalor.util.Utils;
import com.fensalor.web.container.Request;
import com.fensalor.web.http.AbstractConnection;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 读取XML日志配置并异步分发日志记录的日志管理器.
 */
public class ServerLogManager extends LogManager {
    /**
     * Global handlers.
     */
    private List<Handler> globalHandlers = Utils.newCopyOnWriteList();

    /**
     * Logger definations.
     */
    private Map<String, LoggerDef> loggerDefs = new Hashtable<String, LoggerDef>();

    /**
     * Handler properties.
     */
    private Properties handlerProps = null;

    /**
     * Create a new ServerLogManager.
     */
    public ServerLogManager() {
        // The drain thread gets the lowest priority here but is not started; only start() calls
        // PushThread.startup.
        pushThread.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Add the named logger.
     * <p/>
     * The logger is replaced by a LazyLogger and receives the handlers
     * of its configured logger definition, if any.
     *
     * @param logger the logger to add.
     * @return result false if logger is already added.
     */
    public synchronized boolean addLogger(Logger logger) {
        // The caller's logger object is discarded and a LazyLogger with the same name and bundle
        // is registered instead, so records go through this manager. Handlers already set on the
        // passed-in object are not carried over.
        logger = new LazyLogger(logger.getName(), logger.getResourceBundleName());
        // super.addLogger returns false when the name is already registered; in that case no
        // handlers are attached again.
        boolean isNew = super.addLogger(logger);
        if (isNew) {
            // Lookup is by exact name; a logger without a definition gets no handlers and keeps
            // its default useParentHandlers.
            LoggerDef ldef = loggerDefs.get(logger.getName());
            if (ldef != null)
                doAddHandlers(logger, ldef);
        }
        return isNew;
    }

    /**
     * Add a log Handler.
     *
     * @throws SecurityException if a security manager exists,
     *                           and the caller does not have LogManager control permission.
     */
    public void addGlobalHandler(Handler handler) throws SecurityException {
        if (handler == null)
            throw new NullPointerException();
        checkAccess();
        // Global handlers receive every record that passes a LazyLogger's level and filter checks,
        // whatever the logger chain contains.
        globalHandlers.add(handler);
    }

    /**
     * Remove a log Handler.
     * <P>
     * Returns silently if the given Handler is not found.
     *
     * @throws SecurityException if a security manager exists,
     *                           and the caller does not have LogManager control permission.
     */
    public void removeGlobalHandler(Handler handler) throws SecurityException {
        checkAccess();
        globalHandlers.remove(handler);
    }

    /**
     * Get an array of all of the global handlers.
     *
     * @return an array of all of the global handlers.
     * @throws SecurityException if a security manager exists,
     *                           and the caller does not have LogManager control permission.
     */
    public Handler[] getGlobalHandlers() throws SecurityException {
        checkAccess();
        return getGlobalHandlersNoCheck();
    }

    /**
     * Get an array of all of the global handlers.
     * No permission check required.
     *
     * @return an array of all of the global handlers.
     */
    Handler[] getGlobalHandlersNoCheck() {
        // Per the List.toArray contract, an empty list returns the shared empty constant itself,
        // and a non-empty one returns a new array sized to the contents.
        return globalHandlers.toArray(ZERO_LENGTH_HANDLERS);
    }

    /**
     * The empty handler array.
     */
    private final static Handler[] ZERO_LENGTH_HANDLERS = new Handler[0];

    /**
     * The system id of logging.dtd.
     */
    private final static String LOGGING_DTD_URI = "http://www.fensalor.com/dtds/logging.dtd";

    /**
     * An embedded copy of logging.dtd so that the XML files can be
     * read without downloading the DTD.
     */
    private final static String LOGGING_DTD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<!ELEMENT logging (handler*, logger*)>" +
            "<!ELEMENT handler (property*, filter?, formatter?)>" +
            "<!ATTLIST handler " +
            "          class CDATA #REQUIRED " +
            ">" +
            "<!ELEMENT filter EMPTY>" +
            "<!ATTLIST filter " +
            "          class CDATA #REQUIRED " +
            ">" +
            "<!ELEMENT formatter EMPTY>" +
            "<!ATTLIST formatter " +
            "          class CDATA #REQUIRED " +
            ">" +
            "<!ELEMENT property EMPTY>" +
            "<!ATTLIST property " +
            "          name CDATA #REQUIRED " +
            "          value CDATA #REQUIRED " +
            ">" +
            "<!ELEMENT logger (handler*)>" +
            "<!ATTLIST logger " +
            "          name CDATA #REQUIRED " +
            "          level CDATA #REQUIRED " +
            "          useParentHandlers (true|false) \"true\" " +
            ">";

    /**
     * The log file path key.
     */
    private final static String PATTERN_KEY = "java.util.logging.FileHandler.pattern";

    /**
     * 域的启动目录.
     */
    private final static String DOMAIN_HOME_KEY = "com.fensalor.domain.home";

    /**
     * 服务器启动目录.
     */
    private final static String HOME_KEY = "com.fensalor.home";

    /**
     * Returns the properties of the handler being initialized, if any.
     *{@inheritDoc}
     */
    public String getProperty(String name) {
        // During initializeHandler, handlerProps holds the definition's properties, so a handler
        // constructor that asks the LogManager for keys like "<class>.limit" sees them. The base
        // properties are not consulted at that point. Otherwise the base properties hold only the
        // ".level" entries written by readConfiguration.
        if (handlerProps != null)
            return handlerProps.getProperty(name);
        return super.getProperty(name);
    }

    /**
     * Ignored; resetting is done by stop() and readConfiguration(InputStream).
     */
    public void reset() throws SecurityException {
    }

    /**
     * Reset.
     */
    private synchronized void doReset() throws SecurityException {
        super.reset();
        // Global handlers are not attached to any logger, so super.reset does not reach them and
        // they are closed here. A failing close is ignored so the remaining handlers still close.
        for (Handler h : globalHandlers) {
            try {
                h.close();
            } catch (Exception ex) {
            }
        }
        globalHandlers.clear();
        // After clearing, loggers added later get no handlers until the next readConfiguration.
        loggerDefs.clear();
    }

    /**
     * Map system id for the public DTD.
     */
    private static class Resolver implements EntityResolver {
        public InputSource resolveEntity(String pid, String sid) throws SAXException {
            // Only the embedded logging DTD resolves; any other external entity fails the parse
            // with a SAXException.
            if (sid.equals(LOGGING_DTD_URI)) {
                InputSource is = new InputSource(new StringReader(LOGGING_DTD));
                is.setSystemId(LOGGING_DTD_URI);
                return is;
            }
            throw new SAXException("Invalid system identifier: " + sid);
        }
    }

    /**
     * Structure holding handler definations.
     */
    private static class HandlerDef {
        /**
         * The handler class name, which also prefixes every key in props.
         */
        public String name;
        public Properties props;
    }

    /**
     * Structure holding logger definations.
     */
    private static class LoggerDef {
        public String name;
        public String level;
        public List<HandlerDef> handlerDefs;
        /**
         * Created on the first doAddHandlers for this definition and reused afterwards; an entry
         * is null where the handler could not be created.
         */
        public Handler handlers[];
        public boolean useParentHandlers;
    }

    /**
     * Ignore the default configuration.
     */
    public void readConfiguration() throws IOException, SecurityException {
    }

    /**
     * Read an XML logging configuration; non-XML input is ignored.
     */
    public void readConfiguration(InputStream ins) throws IOException, SecurityException {
        // Everything is parsed into locals first, so a malformed document throws before doReset
        // and leaves the current configuration in place.
        checkAccess();
        List<HandlerDef> handlerDefs = new Vector<HandlerDef>();
        Map<String, LoggerDef> loggerDefs = new Hashtable<String, LoggerDef>();
        InputStream markedIns = ins;
        // The stream is sniffed and then rewound, which needs mark/reset; a BufferedInputStream
        // provides it when the caller's stream does not.
        if (!ins.markSupported()) {
            markedIns = new BufferedInputStream(ins);
        }
        // The readers below consume from markedIns; the reset afterwards rewinds to this mark so
        // the XML parser starts from the first byte.
        markedIns.mark(1024);
        BufferedReader br = new BufferedReader(new InputStreamReader(markedIns));
        String line = null;
        // The first non-blank line decides the format. If it does not start with '<' (for example
        // a properties line "handlers=..."), the method returns with nothing changed. An empty
        // stream falls through to the parser.
        while ((line = br.readLine()) != null) {
            String trimed = line.trim();
            if (trimed.length() == 0)
                continue;
            if (!trimed.startsWith("<"))
                return;
            break;
        }
        markedIns.reset();
        try {
            Resolver r = new Resolver();
            XmlReader in = XmlReader.open(new InputSource(markedIns), r);
            try {
                readXml(in, handlerDefs, loggerDefs);
            } finally {
                in.close();
            }
        } catch (ScanException ex) {
            // Parse errors surface as IOException, and the existing configuration is still intact
            // at this point.
            throw new IOException("Error loading logging configuration: " + ex);
        }
        doReset();
        // The field is replaced, not merged, so addLogger consults only the new definitions.
        this.loggerDefs = loggerDefs;
        Properties props = new Properties();
        // Each logger level becomes one properties entry. For example, <logger name="com.x"
        // level="FINE"/> yields "com.x.level=FINE", which the base manager then applies to loggers
        // by name.
        for (LoggerDef ldef : loggerDefs.values()) {
            props.put(ldef.name + ".level", ldef.level);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        props.store(bos, null);
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        super.readConfiguration(bis);
        // Global handlers are created in document order; any that fail to load come back null and
        // are skipped.
        for (HandlerDef hdef : handlerDefs) {
            Handler h = initializeHandler(hdef);
            if (h != null)
                addGlobalHandler(h);
        }
        // This holds the same lock as addLogger while attaching. getLogger returns null for names
        // not created yet; those receive their handlers later through addLogger.
        synchronized (this) {
            for (LoggerDef ldef : loggerDefs.values()) {
                Logger l = getLogger(ldef.name);
                if (l != null)
                    doAddHandlers(l, ldef);
            }
        }
    }

    /**
     * Read handlers and loggers.
     */
    private void readXml(XmlReader in, List<HandlerDef> handlerDefs,
                         Map<String, LoggerDef> loggerDefs)
            throws ScanException, IOException {
        // Elements are consumed in DTD order: all handlers, then all loggers. A handler appearing
        // after a logger is taken by neither loop. A repeated logger name replaces the earlier
        // definition in the map.
        in.takeStart("logging");
        while (in.atStart("handler")) {
            HandlerDef hdef = readHandlerDef(in);
            handlerDefs.add(hdef);
        }
        while (in.atStart("logger")) {
            LoggerDef ldef = readLoggerDef(in);
            loggerDefs.put(ldef.name, ldef);
        }
        in.takeEnd("logging");
    }

    /**
     * Reading handler definations.
     */
    private HandlerDef readHandlerDef(XmlReader in) throws ScanException, IOException {
        HandlerDef hdef = new HandlerDef();
        in.takeStart("handler");
        hdef.name = in.takeAttribute("class");
        hdef.props = new Properties();
        while (in.atStart("property")) {
            in.takeStart();
            String name = in.takeAttribute("name");
            String value = in.takeAttribute("value");
            // Keys are prefixed with the class name so they match what JDK handlers look up. For
            // example, class java.util.logging.FileHandler with property "limit" stores
            // "java.util.logging.FileHandler.limit".
            hdef.props.put(hdef.name + "." + name, value);
            in.takeEnd();
        }
        if (in.atStart("filter")) {
            in.takeStart();
            String cname = in.takeAttribute("class");
            // The filter and formatter are only recorded as "<class>.filter" and
            // "<class>.formatter" properties; instantiating them is left to the handler.
            hdef.props.put(hdef.name + ".filter", cname);
            in.takeEnd();
        }
        if (in.atStart("formatter")) {
            in.takeStart();
            String cname = in.takeAttribute("class");
            hdef.props.put(hdef.name + ".formatter", cname);
            in.takeEnd();
        }
        in.takeEnd("handler");
        // fixup runs after every property is collected, so the pattern key is present when it
        // looks.
        fixup(hdef);
        return hdef;
    }

    /**
     * Read a logger defination.
     */
    private LoggerDef readLoggerDef(XmlReader in) throws ScanException, IOException {
        LoggerDef ldef = new LoggerDef();
        in.takeStart("logger");
        ldef.name = in.takeAttribute("name");
        ldef.level = in.takeAttribute("level");
        // The attribute is optional; any value other than a case-insensitive "false", including
        // its absence, gives true.
        String p = in.peekAttribute("useParentHandlers");
        if (p != null && p.equalsIgnoreCase("false"))
            ldef.useParentHandlers = false;
        else
            ldef.useParentHandlers = true;
        // Nested handlers belong only to this logger and are not instantiated until the logger is
        // attached.
        while (in.atStart("handler")) {
            HandlerDef hdef = readHandlerDef(in);
            if (ldef.handlerDefs == null)
                ldef.handlerDefs = new Vector<HandlerDef>();
            ldef.handlerDefs.add(hdef);
        }
        in.takeEnd("logger");
        return ldef;
    }

    /**
     * Add handlers to the logger.
     */
    private void doAddHandlers(Logger logger, LoggerDef ldef) {
        // The early return skips setUseParentHandlers, so useParentHandlers is applied only to
        // loggers that declare at least one handler.
        if (ldef.handlerDefs == null)
            return;
        if (ldef.handlers == null) {
            // The array keeps the definition order, and the same instances are handed to every
            // logger attached through this definition.
            ldef.handlers = new Handler[ldef.handlerDefs.size()];
            for (int i = 0; i < ldef.handlers.length; i++) {
                HandlerDef hdef = ldef.handlerDefs.get(i);
                ldef.handlers[i] = initializeHandler(hdef);
            }
        }
        for (int i = 0; i < ldef.handlers.length; i++) {
            if (ldef.handlers[i] != null)
                logger.addHandler(ldef.handlers[i]);
        }
        logger.setUseParentHandlers(ldef.useParentHandlers);
    }

    /**
     * Initialize a handler.
     */
    private Handler initializeHandler(HandlerDef hdef) {
        // The finally block clears handlerProps again, even when loading or construction fails.
        handlerProps = hdef.props;
        Class clz = null;
        try {
            try {
                try {
                    // The system class loader is tried first, and the calling thread's context
                    // loader only when that fails.
                    clz = ClassLoader.getSystemClassLoader().loadClass(hdef.name);
                } catch (ClassNotFoundException ex) {
                    clz = Thread.currentThread().getContextClassLoader().loadClass(hdef.name);
                }
                // This needs an accessible no-arg constructor. Any failure to load, instantiate or
                // cast is printed, and null is returned for the caller to skip.
                Handler h = (Handler) clz.newInstance();
                try {
                    // An unparsable "<class>.level" value is reported on stderr, and the handler
                    // is still returned with its default level.
                    String levs = hdef.props.getProperty(hdef.name + ".level");
                    if (levs != null) {
                        h.setLevel(Level.parse(levs));
                    }
                } catch (Exception ex) {
                    System.err.println("Can't set level for " + hdef.name);
                }
                return h;
            } catch (Exception ex) {
                System.err.println("Can't load log handlers \"" + hdef.name + "\"");
                System.err.println("" + ex);
                ex.printStackTrace();
                return null;
            }
        } finally {
            this.handlerProps = null;
        }
    }

    /**
     * 将FileHandler路径模式中第一个%h替换为域启动目录,
     * 未设置时使用服务器启动目录.
     */
    private void fixup(HandlerDef hand) {
        // Only the exact JDK FileHandler class name is rewritten, and only the first %h or %H.
        if (hand.name.equals("java.util.logging.FileHandler")) {
            String pattern = hand.props.getProperty(PATTERN_KEY);
            String home = java.lang.System.getProperty(DOMAIN_HOME_KEY);
            // A blank domain home falls back to the server home. When both are unset the pattern
            // stays unchanged and FileHandler expands %h itself.
            if (home == null || home.trim().length() == 0) {
                home = java.lang.System.getProperty(HOME_KEY);
            }
            if (pattern != null && home != null) {
                int ix = 0;
                scan:
                while (ix < pattern.length()) {
                    char ch = pattern.charAt(ix);
                    ix++;
                    // Every '%' consumes the following character, so "%%h" is read as "%%" then a
                    // literal "h" and is not replaced. A trailing lone '%' leaves ch2 at 0 and
                    // matches nothing.
                    if (ch == '%') {
                        char ch2 = 0;
                        if (ix < pattern.length()) {
                            ch2 = Character.toLowerCase(pattern.charAt(ix));
                            ix++;
                        }
                        switch (ch2) {
                            case 'h':
                                // With pattern "%h/logs/s%g.log" and home "/opt/d", ix is 2 after
                                // "%h", so the result is "" + "/opt/d" + "/logs/s%g.log". The
                                // trailing %g is left for FileHandler.
                                pattern = pattern.substring(0, ix - 2) + home + pattern.substring(ix);
                                hand.props.setProperty(PATTERN_KEY, pattern);
                                break scan;
                        }
                    }
                }
            }
        }
    }

    public void start() {
        // Until this runs, enqueue drops every record below SEVERE, because started is false.
        checkAccess();
        pushThread.startup();
    }

    public void stop() {
        checkAccess();
        // shutdown discards messages still queued and interrupts the drain thread. join waits for
        // run() to return before doReset closes the handlers.
        pushThread.shutdown();
        try {
            pushThread.join();
        } catch (InterruptedException ex) {
        }
        doReset();
    }

    /** Default size of the pending queue. */
    private static final int MAX_QUEUE_SIZE = 2048;
    private PushThread pushThread = new PushThread();

    /**
     * The wrapper carries the remote address of the request bound to the current thread, if any.
     * Failures while reading it are ignored so the record is still logged.
     */
    void publish(LogRecord record, Handler[] targets) {
        // Wrap the java.util.logging.LogRecord to support remoteAddr.
        com.fensalor.logging.LogRecord wrapper = new com.fensalor.logging.LogRecord(record);
        Request request = AbstractConnection.getCurrentRequest();
        if (request != null) {
            try {
                String remoteAddr = request.getRemoteAddr();
                if (remoteAddr != null) {
                    wrapper.setRemoteAddr(remoteAddr);
                }
            } catch (Exception ex) {
                // 通过获取request获得的RemoteAddr可能会出现异常，不能中断日志的输出
            }
        }

        // SEVERE is 1000 and WARNING is 900, so a SEVERE record is written before log() returns
        // while a WARNING is queued. Their output order may therefore differ from call order.
        if (wrapper.getLevel().intValue() >= Level.SEVERE.intValue()) {
            // Synchronous handling of fatal messages.
            push(wrapper, targets);
        } else {
            // Asynchronous buffering of other messages.
            pushThread.enqueue(new LogMessage(wrapper, targets));
        }
    }

    /**
     * Handlers are called in array order. An exception from one propagates to the synchronous
     * caller, or to run(), and the targets after it miss that record.
     */
    void push(LogRecord record, Handler[] targets) {
        for (int i = 0; i < targets.length; i++) {
            targets[i].publish(record);
        }
    }

    public void flush() {
        // The method polls until the queue is empty, then flushes global handlers only; handlers
        // attached to individual loggers are not flushed here.
        pushThread.flush();
        for (Handler h : globalHandlers) {
            h.flush();
        }
    }

    /**
     * A wrapper class for logging a log message.
     */
    private static class LogMessage {
        /**
         * Related log record.
         */
        public LogRecord record;

        /**
         * Log targets.
         */
        public Handler[] targets;

        /**
         * Create a new Message.
         */
        public LogMessage(LogRecord record, Handler[] targets) {
            // targets is the array obtained at publish time, so handlers added later do not affect
            // an already queued message.
            this.record = record;
            this.targets = targets;
        }
    }

    private class PushThread extends Thread {
        /**
         * The capacity can be overridden with the fensalor.log.blocking.queueSize system property
         * and defaults to 2048.
         */
        private BlockingQueue<LogMessage> queue = Utils.newBlockingQueue(Integer.getInteger("fensalor.log.blocking.queueSize", MAX_QUEUE_SIZE));
        /**
         * This flag is written by start/stop callers and read by logging threads and the drain
         * thread, hence volatile.
         */
        private volatile boolean started = false;

        PushThread() {
            super("LogManager");
        }

        void startup() {
            // started is set before the thread starts, so records logged right after startup are
            // already accepted.
            started = true;
            if (!isAlive())
                start();
        }

        void shutdown() {
            started = false;
            // The interrupt wakes a take() blocked in dequeue; with started now false, dequeue
            // returns null and run() exits.
            queue.clear();
            interrupt();
        }

        boolean isStarted() {
            return started;
        }

        void enqueue(LogMessage msg) {
            if (started) {
                try {
                    // In blocking mode the logging thread waits for space. Otherwise offer returns
                    // false on a full queue and the record is lost. An interrupt while waiting
                    // restores the flag and drops that record.
                    if (VMOptions.blockingQueue()) {
                        queue.put(msg);
                    } else {
                        queue.offer(msg); // Drops the message when the queue is full.
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        LogMessage dequeue() {
            // An interrupt while still started just retries take(); once stopped the loop ends and
            // null signals run() to finish.
            while (started) {
                try {
                    return queue.take();
                } catch (InterruptedException ex) {
                }
            }
            return null;
        }

        void flush() {
            while (queue.size() > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
            }
        }

        /**
         * Throwable is caught so a failing handler cannot end the drain thread; the loop ends only
         * on a null message.
         */
        public void run() {
            while (true) {
                try {
                    LogMessage msg = dequeue();
                    if (msg == null)
                        break;
                    push(msg.record, msg.targets);
                } catch (Throwable ex) {
                }
            }
        }
    }

    /**
     * The Logger subclass that passes its records to this ServerLogManager,
     * which dispatches them to the handlers of the logger chain and to the
     * global handlers.
     */
    private class LazyLogger extends Logger {
        private LazyLogger(String name, String resourceBundleName) {
            super(name, resourceBundleName);
        }

        /**
         * The level and filter checks repeat Logger.log's own, after which the handler walk is
         * done here so that all output goes through publish.
         */
        public void log(LogRecord record) {
            if (!isLoggable(record.getLevel()))
                return;
            Filter filter = getFilter();
            if (filter != null && !filter.isLoggable(record))
                return;
            // Each logger in the chain that has handlers gets its own publish call, and the walk
            // stops after a logger with useParentHandlers false. For example, "a.b" with its own
            // handlers under a root with handlers gives two publish calls, then one for the global
            // handlers.
            for (Logger logger = this; logger != null; logger = logger.getParent()) {
                Handler targets[] = logger.getHandlers();
                // A root logger whose first handler is an SLF4JBridgeHandler is skipped unless the
                // system property fensalor.SLF4JBridgeHandler.enabled is true. Only targets[0] is
                // checked.
                if (targets != null && targets.length > 0
                            // 未开启apusic.SLF4JBridgeHandler.enabled时, 跳过根logger上的SLF4JBridgeHandler.
                            && (Boolean.getBoolean("fensalor.SLF4JBridgeHandler.enabled")
                            || !"".equals(logger.getName())
                            || !targets[0].getClass().getName().equals("org.slf4j.bridge.SLF4JBridgeHandler"))) {
                    // Each publish call wraps the record anew, so a record below SEVERE becomes
                    // one queued message per logger that has handlers.
                    publish(record, targets);
                }
                if (!logger.getUseParentHandlers())
                    break;
            }
            // This runs after the chain walk whether or not it broke early, so global handlers see
            // every record that passed the checks above.
            publish(record, getGlobalHandlersNoCheck());
        }
    }
}

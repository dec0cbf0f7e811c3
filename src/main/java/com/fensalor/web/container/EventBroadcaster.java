/*
 * Keeps the web application's listeners in registration order, sorted into one list per servlet
 * listener interface, and calls them when the container reports context, request, session and
 * attribute events. Listeners come from the deployment descriptor at construction and later from
 * addListener; a listener implementing several interfaces lands in several lists. Context
 * initialization, context destruction and session destruction run inside a module invocation set
 * up by inModule, while the other events call listeners directly. After the context listeners are
 * destroyed, the pre-destroy callbacks of every listener run, last registered first.
 */
package com.fensalor.web.container;

import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;
import javax.servlet.http.HttpSessionListener;

/**
 * The event listeners of a web application and the sending of their events. A failing listener
 * is logged and the others still get the event. "Destroyed" events go to the listeners in reverse
 * order.
 */
public class EventBroadcaster {
    /**
     * Also the ServletContext used as the source of context and request events.
     */
    private final WebContainer container;
    private final Logger log;
    /**
     * Holds every listener once, in registration order, and is used only for the pre-destroy
     * callbacks. The copy-on-write lists let events iterate a snapshot while listeners are being
     * added.
     */
    private final List<EventListener> all = new CopyOnWriteArrayList<EventListener>();
    /**
     * This and the other per-interface lists are filled only by add, each in registration order.
     */
    private final List<ServletContextListener> contextListeners = new CopyOnWriteArrayList<ServletContextListener>();
    private final List<ServletContextAttributeListener> contextAttributeListeners = new CopyOnWriteArrayList<ServletContextAttributeListener>();
    private final List<ServletRequestListener> requestListeners = new CopyOnWriteArrayList<ServletRequestListener>();
    private final List<ServletRequestAttributeListener> requestAttributeListeners = new CopyOnWriteArrayList<ServletRequestAttributeListener>();
    private final List<HttpSessionListener> sessionListeners = new CopyOnWriteArrayList<HttpSessionListener>();
    private final List<HttpSessionAttributeListener> sessionAttributeListeners = new CopyOnWriteArrayList<HttpSessionAttributeListener>();
    private final List<HttpSessionIdListener> sessionIdListeners = new CopyOnWriteArrayList<HttpSessionIdListener>();

    /**
     * Creates the listeners of the given classes (descriptor order) through the container, so
     * they get injection and post-construct callbacks. A listener that cannot be created is
     * logged and skipped.
     */
    public EventBroadcaster(WebContainer container, String[] listeners) {
        this.container = container;
        this.log = container.getLogger();
        if (listeners != null) {
            for (String className : listeners) {
                try {
                    // Loaded through the application's class loader; asSubclass throws
                    // ClassCastException for a class that is not an EventListener, which is caught
                    // below like any other creation failure.
                    Class<?> c = container.getClassLoader().loadClass(className);
                    add(container.createListener(c.asSubclass(EventListener.class)));
                } catch (Throwable ex) {
                    log.error("Unable to create listener " + className, ex);
                }
            }
        }
    }

    /**
     * afterSci: the listener is added after the ServletContainerInitializers ran, when a
     * ServletContextListener may no longer be added.
     */
    public void addListener(Class<? extends EventListener> listenerClass, boolean afterSci) {
        // Checked before creation, so a rejected class is never instantiated.
        checkListener(listenerClass, afterSci);
        try {
            add(container.createListener(listenerClass));
        } catch (Exception ex) {
            // Creation failures surface to the caller as IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
    }

    public <T extends EventListener> void addListener(T listener, boolean afterSci, boolean programmatic) {
        checkListener(listener.getClass(), afterSci);
        // The given instance itself is added, without going through container.createListener.
        add(listener);
    }

    private static void checkListener(Class<?> c, boolean afterSci) {
        // A class is accepted if it implements any of these six interfaces, or if it is a
        // ServletContextListener added before the initializers ran. For example, a class
        // implementing only ServletContextListener is rejected when afterSci is true, while one
        // also implementing HttpSessionListener is accepted and still receives context events.
        boolean known = ServletContextAttributeListener.class.isAssignableFrom(c)
                || ServletRequestListener.class.isAssignableFrom(c)
                || ServletRequestAttributeListener.class.isAssignableFrom(c)
                || HttpSessionListener.class.isAssignableFrom(c)
                || HttpSessionAttributeListener.class.isAssignableFrom(c)
                || HttpSessionIdListener.class.isAssignableFrom(c);
        boolean contextListener = ServletContextListener.class.isAssignableFrom(c);
        if (!known && (!contextListener || afterSci)) {
            throw new IllegalArgumentException("Unsupported listener type: " + c.getName());
        }
    }

    private void add(EventListener l) {
        // The checks are independent rather than else-if, so one listener can join several lists.
        all.add(l);
        if (l instanceof ServletContextListener)
            contextListeners.add((ServletContextListener) l);
        if (l instanceof ServletContextAttributeListener)
            contextAttributeListeners.add((ServletContextAttributeListener) l);
        if (l instanceof ServletRequestListener)
            requestListeners.add((ServletRequestListener) l);
        if (l instanceof ServletRequestAttributeListener)
            requestAttributeListeners.add((ServletRequestAttributeListener) l);
        if (l instanceof HttpSessionListener)
            sessionListeners.add((HttpSessionListener) l);
        if (l instanceof HttpSessionAttributeListener)
            sessionAttributeListeners.add((HttpSessionAttributeListener) l);
        if (l instanceof HttpSessionIdListener)
            sessionIdListeners.add((HttpSessionIdListener) l);
    }

    /**
     * Logs and swallows the failure, so dispatch goes on to the next listener.
     */
    private void failed(EventListener l, Throwable t) {
        log.error("Listener " + l.getClass().getName() + " failed", t);
    }

    /**
     * Runs the events in an invocation of the web module, so that listeners see its java:comp
     * (env entries, the CDI BeanManager) and its context class loader, as servlets do.
     */
    private void inModule(Runnable events) {
        Throwable error = null;
        try {
            InvocationContext.enter(new ServletInvocation(container));
            events.run();
        } catch (Exception ex) {
            error = ex;
        } finally {
            // leave runs in finally, so the context is left even when enter or the events throw;
            // the error that leave returns is the one logged.
            error = InvocationContext.leave(error);
        }
        if (error != null)
            log.error("Listener invocation failed", error);
    }

    public void fireContextInitializedEvent() {
        // The container itself is the event source.
        ServletContextEvent e = new ServletContextEvent(container);
        // Listeners see the module's naming context and class loader while they initialize.
        inModule(() -> {
            for (ServletContextListener l : contextListeners) {
                try {
                    l.contextInitialized(e);
                } catch (Throwable t) {
                    failed(l, t);
                }
            }
        });
    }

    /**
     * Also runs the pre-destroy callbacks of all listeners.
     */
    public void fireContextDestroyedEvent() {
        ServletContextEvent e = new ServletContextEvent(container);
        inModule(() -> {
            for (int i = contextListeners.size() - 1; i >= 0; i--) {
                ServletContextListener l = contextListeners.get(i);
                try {
                    l.contextDestroyed(e);
                } catch (Throwable t) {
                    failed(l, t);
                }
            }
        });
        // Runs after every contextDestroyed call, outside the module invocation, last registered
        // listener first; a failing callback is logged and the loop goes on.
        for (int i = all.size() - 1; i >= 0; i--) {
            try {
                container.invokeCallbackMethods(all.get(i), 1);
            } catch (Throwable t) {
                failed(all.get(i), t);
            }
        }
    }

    public void fireContextAttributeAddedEvent(String name, Object value) {
        ServletContextAttributeEvent e = new ServletContextAttributeEvent(container, name, value);
        // Context attribute events are sent without the module invocation, and the event is built
        // even when no listener is registered.
        for (ServletContextAttributeListener l : contextAttributeListeners) {
            try {
                l.attributeAdded(e);
            } catch (Throwable t) {
                failed(l, t);
            }
        }
    }

    public void fireContextAttributeRemovedEvent(String name, Object value) {
        ServletContextAttributeEvent e = new ServletContextAttributeEvent(container, name, value);
        for (ServletContextAttributeListener l : contextAttributeListeners) {
            try {
                l.attributeRemoved(e);
            } catch (Throwable t) {
                failed(l, t);
            }
        }
    }

    public void fireContextAttributeReplacedEvent(String name, Object value) {
        ServletContextAttributeEvent e = new ServletContextAttributeEvent(container, name, value);
        for (ServletContextAttributeListener l : contextAttributeListeners) {
            try {
                l.attributeReplaced(e);
            } catch (Throwable t) {
                failed(l, t);
            }
        }
    }

    public void fireRequestInitializedEvent(ServletRequest request) {
        // Skips building an event for each request when no listener is registered.
        if (requestListeners.isEmpty())
            return;
        ServletRequestEvent e = new ServletRequestEvent(container, request);
        for (ServletRequestListener l : requestListeners) {
            try {
                l.requestInitialized(e);
            } catch (Throwable t) {
                failed(l, t);
            }
        }
    }

    public void fireRequestDestroyedEvent(ServletRequest request) {
        if (requestListeners.isEmpty())
            return;
        ServletRequestEvent e = new ServletRequestEvent(container, request);
        // Last registered listener first.
        for (int i = requestListeners.size() - 1; i >= 0; i--) {
            ServletRequestListener l = requestListeners.get(i);
            try {
                l.requestDestroyed(e);
            } catch (Throwable t) {
                failed(l, t);
            }
        }
    }

    /**
     * type: 0 added, 1 removed, 2 replaced (value is then the old value).
     */
    public void fireRequestAttributeEvent(ServletRequest request, int type, String name, Object value) {
        if (requestAttributeListeners.isEmpty())
            return;
        ServletRequestAttributeEvent e = new ServletRequestAttributeEvent(container, request, name, value);
        for (ServletRequestAttributeListener l : requestAttributeListeners) {
            try {
                // Any type other than 0 or 1 is treated as replaced.
                if (type == 0)
                    l.attributeAdded(e);
                else if (type == 1)
                    l.attributeRemoved(e);
                else
                    l.attributeReplaced(e);
            } catch (Throwable t) {
                failed(l, t);
            }
        }
    }

    public void fireSessionCreatedEvent(HttpSession session) {
        HttpSessionEvent e = new HttpSessionEvent(session);
        // Sent directly, not inside inModule, in registration order.
        for (HttpSessionListener l : sessionListeners) {
            try {
                l.sessionCreated(e);
            } catch (Throwable t) {
                failed(l, t);
            }
        }
    }

    public void fireSessionDestroyedEvent(HttpSession session) {
        HttpSessionEvent e = new HttpSessionEvent(session);
        // Unlike creation, destruction runs inside the module invocation.
        inModule(() -> {
            for (int i = sessionListeners.size() - 1; i >= 0; i--) {
                HttpSessionListener l = sessionListeners.get(i);
                try {
                    l.sessionDestroyed(e);
                } catch (Throwable t) {
                    failed(l, t);
                }
            }
        });
    }

    /**
     * type: 0 added, 1 removed, 2 replaced (value is then the old value).
     */
    public void fireSessionAttributeEvent(HttpSession session, int type, String name, Object value) {
        if (sessionAttributeListeners.isEmpty())
            return;
        HttpSessionBindingEvent e = new HttpSessionBindingEvent(session, name, value);
        for (HttpSessionAttributeListener l : sessionAttributeListeners) {
            try {
                // Uses the same type coding as request attributes; values other than 0 and 1 mean
                // replaced.
                if (type == 0)
                    l.attributeAdded(e);
                else if (type == 1)
                    l.attributeRemoved(e);
                else
                    l.attributeReplaced(e);
            } catch (Throwable t) {
                failed(l, t);
            }
        }
    }

    public void fireSessionIdChangedEvent(HttpSession session, String oldId) {
        HttpSessionEvent e = new HttpSessionEvent(session);
        for (HttpSessionIdListener l : sessionIdListeners) {
            try {
                // The event carries the session as it is now; the previous id is passed
                // separately.
                l.sessionIdChanged(e, oldId);
            } catch (Throwable t) {
                failed(l, t);
            }
        }
    }
}

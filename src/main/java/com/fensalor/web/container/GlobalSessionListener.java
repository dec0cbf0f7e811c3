package com.fensalor.web.container;

import java.util.EventListener;

/**
 * A context sharing sessions with the other contexts of the same base context (global session);
 * registered with the virtual host under its listening context.
 */
public interface GlobalSessionListener extends EventListener {
    void handleEvent(GlobalSessionEvent event);

    /**
     * The key under which the virtual host registers this listener.
     */
    String getListeningContext();
}

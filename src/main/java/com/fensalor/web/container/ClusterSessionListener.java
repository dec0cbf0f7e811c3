/*
 * Receives ClusterSessionEvent notifications through a single handleEvent call.
 */
package com.fensalor.web.container;

import java.util.EventListener;

public interface ClusterSessionListener extends EventListener {
	public void handleEvent(ClusterSessionEvent action);

}

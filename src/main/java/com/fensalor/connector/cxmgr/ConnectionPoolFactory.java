/*
 * Picks the pool implementation for a named resource. When the VM option for the old pool is set,
 * it returns ConnectionPoolImpl and ignores the name and the match flag. Otherwise it creates a
 * concurrent pool, with matching or without matching according to enableMatch. The one-argument
 * overload always asks for the no-match variant.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;

/**
 * Factory to create connectino pool for the resource with resource 
 * name indicated. 
 */
public class ConnectionPoolFactory {
    private static final Logger log = Logger.getLogger("connector.ConnnectionPoolFactory");
    
    public static ConnectionPool createConnectionPool(String resName, 
    boolean enableMatch) {
        ConnectionPool cxPool;
        if (VMOptions.useOldCP() == true) {
            cxPool = new ConnectionPoolImpl();
        } else {
            log.debug("Create concurrent connection pool for resource " +
            		resName);
            if (enableMatch) {
                cxPool = new ConnectionPoolV2MatchImpl(resName);
            } else {
                cxPool = new ConnectionPoolV2NoMatchImpl(resName);
            }
        }
        
        return cxPool;
    }
    
    public static ConnectionPool createConnectionPool(String resName) {
        return createConnectionPool(resName, false);
    }
}

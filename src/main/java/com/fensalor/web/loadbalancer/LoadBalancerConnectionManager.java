/*
 * Connection manager for the load balancer: it reports the balancer as its server configuration
 * and gives each accepted connection a LoadBalancerConnectionHandler bound to that same balancer.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.web.http.Connection;
import com.fensalor.web.http.ConnectionHandler;
import com.fensalor.web.http.ConnectionManager;
import com.fensalor.web.http.ServerConfig;

public final class LoadBalancerConnectionManager extends ConnectionManager {
    private LoadBalancer balancer;

    public LoadBalancerConnectionManager(LoadBalancer balancer) {
        this.balancer = balancer;
    }

    protected ServerConfig getServerConfig() {
        return balancer;
    }

    protected ConnectionHandler newConnectionHandler(Connection con) {
        return new LoadBalancerConnectionHandler(this, con, balancer);
    }
}

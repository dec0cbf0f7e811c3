package com.fensalor.servlet.http.loadbalancer;

/**
 * @deprecated replaced by {@link com.fensalor.web.loadbalancer.LoadBalancer}.
 */
@Deprecated

public class LoadBalancer extends com.fensalor.web.loadbalancer.LoadBalancer {
}

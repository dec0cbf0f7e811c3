/*
 * Local component interface of the counter bean, exposing next().
 */
package com.fensalor.tools.appctl.beans;

import javax.ejb.EJBLocalObject;

public interface CounterLocal extends EJBLocalObject {
    int next();
}

/*
 * Dispatches remote method calls to a target object by reflection. Results that are
 * non-serializable interface types are wrapped in child dispatchers, forming a tree that a "close"
 * call tears down recursively before the target itself is closed.
 */
package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.Dispatcher;
import com.fensalor.util.Utils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.List;

import javax.rmi.PortableRemoteObject;

public class SQLDispatcher extends Dispatcher {
  private List<SQLDispatcher> relatedObjects;

  public SQLDispatcher(Object target) throws RemoteException {
    super(target);
  }

  public synchronized Object dispatch(Method method, Object[] args) throws
      Throwable {
    // Teardown runs before the target's close is invoked, so children are unexported even if close
    // throws.
    if (method.getName().equals("close")) {
      destroy();
    }
    Object result;
    try {
      result = method.invoke(target, args);
    } catch (InvocationTargetException ex) {
      // Unwraps the reflection wrapper so the caller sees the target's own exception.
      throw ex.getTargetException();
    }
    // Such results cannot be returned by value, so they are wrapped in a dispatcher and recorded
    // so that closing this object also destroys them.
    if (result != null && method.getReturnType().isInterface() &&
        !(result instanceof Serializable)) {
      result = new SQLDispatcher(result);
      if (relatedObjects == null) {
        relatedObjects = Utils.newList();
      }
      relatedObjects.add( (SQLDispatcher) result);
    }

    return result;
  }

  /**
   * Depth-first: children are destroyed and the list cleared before this object is unexported.
   * Unexport failures are ignored.
   */
  protected void destroy() {
    if (relatedObjects != null && relatedObjects.size() > 0) {
      for (SQLDispatcher disp:relatedObjects) {
        disp.destroy();
      }
      relatedObjects.clear();
    }
    try {
      PortableRemoteObject.unexportObject(this);
    } catch (Exception e) {

    }
  }
}

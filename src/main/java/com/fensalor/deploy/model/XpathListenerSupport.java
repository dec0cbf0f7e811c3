/*
 * Keeps XPath listeners in a tree. A node holds plain listeners and child nodes keyed by
 * expression text, and each child filters events through its compiled expression. fireXpathEvent
 * notifies a node's listeners and then its children when the bean passes that node's filter; a
 * node built without an expression passes every bean. Children are created on first use and
 * dropped once they hold neither listeners nor children. Public methods are synchronized on the
 * node, so concurrent add, remove and fire calls on one node are serialized.
 */
package com.fensalor.deploy.model;

import com.fensalor.org.jaxen.XPath;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.XpathEvent;
import javax.enterprise.deploy.model.XpathListener;

/**
 * standard xpath listener implementation.
 */

public class XpathListenerSupport
{
    //
    // constructors

    public XpathListenerSupport () {}

    /**
     * Compilation goes through the shared DDBeanXPath cache, so nodes with the same expression
     * text reuse one compiled XPath.
     */
    public XpathListenerSupport (String xpathExpr) {
        xpath = DDBeanXPath.newInstance(xpathExpr) ;
    }

    //
    // methods

    public synchronized void
    addXpathListener (XpathListener xpl) {
        // The list is created lazily; a node with no listeners keeps a null list.
        if (listeners == null)
            listeners = new Vector<XpathListener>() ;

        listeners.addElement(xpl) ;
    }

    public synchronized void
    removeXpathListener (XpathListener xpl) {
        if (listeners == null)
            return ;

        listeners.removeElement(xpl) ;
    }

    /**
     * A repeated expression reuses its existing child, so several listeners can share one filter.
     */
    public synchronized void
    addXpathListener (String xpathExpr, XpathListener xpl) {
        if (children == null)
            children = new Hashtable<String, XpathListenerSupport>() ;

        XpathListenerSupport child = children.get(xpathExpr) ;
        if (child == null) {
            child = new XpathListenerSupport(xpathExpr) ;
            children.put(xpathExpr, child) ;
        }

        child.addXpathListener(xpl) ;
    }

    public synchronized void
    removeXpathListener (String xpathExpr, XpathListener xpl) {
        if (children == null)
            return ;

        XpathListenerSupport child = children.get(xpathExpr) ;
        if (child == null)
            return ;

        child.removeXpathListener(xpl) ;

        // reduce memory usage if possible
        if (!child.hasListeners()) {
            // The child is dropped only once it has neither listeners nor children of its own.
            children.remove(xpathExpr) ;
        }
    }

    public synchronized boolean
    hasListeners () {
        if (listeners != null && !listeners.isEmpty()) {
            return true ;
        }

        if (children != null && !children.isEmpty()) {
            return true ;
        }

        return false ;
    }

    public synchronized void
    fireXpathEvent (DDBean bean, Object type) {
        // A bean that fails this node's filter reaches neither its listeners nor any child below
        // it.
        if (xpath != null && !matches(bean))
            return ;

        if (listeners != null && listeners.size() > 0) {
            // All listeners on the node receive the same event object.
            XpathEvent evt = new XpathEvent(bean, type) ;
            for (XpathListener xpl : listeners) {
                xpl.fireXpathEvent(evt) ;
            }
        }

        if (children != null) {
            for (XpathListenerSupport child : children.values()) {
                child.fireXpathEvent(bean, type) ;
            }
        }
    }

    //
    // private methods

    private boolean
    matches (DDBean bean) {
        try {
            // The bean is the evaluation context: a boolean result is returned as it is, and a
            // node-set matches only if it contains the bean itself.
            List answer = xpath.selectNodes(bean) ;
            if (answer != null) {
                if (answer.size() > 0) {
                    Object item = answer.get(0) ;
                    if (item instanceof Boolean) {
                        return(((Boolean) item).booleanValue()) ;
                    } else {
                        return(answer.contains(bean)) ;
                    }
                } else {
                    return false ;      // node set is empty, no match
                }
            }
        } catch (Exception ex) {
            // An evaluation error counts as no match, so the event is silently skipped for this
            // node and everything under it.
            return false ;
        }

        return false ;
    }

    //
    // data members

    private XPath xpath ;
    /**
     * The three fields are null until first use: xpath stays null on the root node, and both
     * collections are created lazily.
     */
    private Vector<XpathListener> listeners ;

    // child listener supports, keyed by xpath expression
    private Hashtable<String, XpathListenerSupport> children ;
}

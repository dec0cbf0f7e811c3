package com.fensalor.web.jsp.tree;

import java.io.IOException;

/**
 * This class implements a scanner for the Node tree. It scans
 * the tree in a depth-first order, and calls the visitor method
 * for each node.
 *
 * When writing a compiler, subclass this and implement the
 * desired methods. When this scanner class's methods is
 * called, they continue scanning the body of the node.
 *
 */
public class Scanner extends Node.Visitor {

    /**
     * Any IOException thrown by a visitor becomes an InternalError, so callers never see a checked
     * exception.
     */
    public void scan(Node n) {
        try {
            scanNode(n);
        } catch (IOException ex) {
            throw new InternalError();
        }
    }

    /**
     * Each node is visited before its attributes and children, then the walk moves on to the next
     * sibling, so the order is depth-first pre-order.
     */
    protected void scanNode(Node n) throws IOException {
        while (n != null) {
            n.accept(this);
            for (Node.Attribute att: n.getAttributes()) {
                scan(att);
            }
            scan(n.getFirstChild());
            n = n.getNextSibling();
        }
    }
}

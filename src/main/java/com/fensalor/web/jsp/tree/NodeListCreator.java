/*
 * Collects tree nodes in the depth-first order that Scanner's scan walk reaches them, with
 * attribute subtrees before children, appending each to the caller's list. An expected type of -1
 * accepts every node; any other value keeps only nodes whose getType equals it.
 */
package com.fensalor.web.jsp.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NodeListCreator extends Scanner {

    private List<Node> nodeList;
    private int expectedType;

    public NodeListCreator(List<Node> nodeList, int expectedType) {
        this.nodeList = nodeList;
        this.expectedType = expectedType;
    }

    /**
     * Return a list of nodes sorted as per occurrence in the parsed page.
     */
    public static List<Node> makeNodeList(Node n) {
        List<Node> nodeList = new ArrayList<Node>();
        NodeListCreator creator = new NodeListCreator(nodeList, -1);
        creator.scan(n);
        return nodeList;
    }

    public void visitNode(Node n) throws IOException {
        if (expectedType == -1 || expectedType == n.getType()) {
            nodeList.add(n);
        }
    }
}

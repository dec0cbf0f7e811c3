package com.fensalor.ejb.ejbql;

class QueryNode implements Node
{
    protected Node parent;
    protected Node[] children;
    protected int id;
    protected String text;
    protected QueryParser parser;

    /**
     * Text is empty until jjtOpen runs.
     */
    QueryNode(QueryParser p, int i)
    {
	parser = p;
	id = i;
    }

    /**
     * This method is called after the node has been made the current
     * node.  It indicates that child nodes can now be added to it.
     */
    public void jjtOpen()
    {
	// Records the image of the next token, which is the first token of this node.
	text = parser.getToken(1).image;
    }

    /**
     * This method is called after all the child nodes have been
     * added.
     */
    public void jjtClose()
    {
    }

    /**
     * This pair of methods are used to inform the node of its
     * parent.
     */
    public void jjtSetParent(Node n)
    {
	parent = n;
    }

    /**
     * Gets the parent node.
     */
    public Node jjtGetParent()
    { 
	return parent; 
    }

    /**
     * This method tells the node to add its argument to the node's
     * list of children.  
     */
    public void jjtAddChild(Node n, int i)
    {
	// The child array grows to index i + 1, so children added out of order leave null slots until
	// they are filled.
	if (children == null) {
	    children = new Node[i + 1];
	} else if (i >= children.length) {
	    Node[] c = new Node[i + 1];
	    System.arraycopy(children, 0, c, 0, children.length);
	    children = c;
	} 
	children[i] = n;
    }

    /**
     * Gets the specified child of this node. Children are indexed
     * from zero.
     */
    public Node jjtGetChild(int i) 
    { 
	return children[i]; 
    }

    /**
     * Return the number of children the node has. 
     */
    public int jjtGetNumChildren()
    { 
	// The count is the array length, so it includes any unfilled slots.
	return (children == null) ? 0 : children.length; 
    }
	  
    public void setParent(QueryNode n) { jjtSetParent(n); }
    public QueryNode getParent() { return (QueryNode)jjtGetParent(); }
    public void addChild(QueryNode n, int i) { jjtAddChild(n, i); }
    public QueryNode getChild(int i) { return (QueryNode)jjtGetChild(i); }
    public int getNumChildren() { return jjtGetNumChildren(); }
    public String getText() { return text; }
    public int getId() { return id; }
    
    public String toString()
    {
	return QueryParserTreeConstants.jjtNodeName[id] + 
	    "(" + text + ")";
    }
    
    public void dump(String prefix)
    {
	System.out.println(prefix + toString());
	if (children != null) {
	    for (int i = 0; i < children.length; ++i) {
		QueryNode n = (QueryNode)children[i];
		if (n != null) {
		    n.dump(prefix + " ");
		}
	    }
	}
    }

    /**
     * By default children are accepted in order; subclasses override this where an order or extra
     * checks are needed.
     */
    public void accept()
	throws ParseException
    {
	int n = getNumChildren();
	for (int i = 0; i < n; i++)
	    getChild(i).accept();
    }
    
    public void toSQL(StringBuffer buf)
    {
	int n = getNumChildren();
	for (int i = 0; i < n; i++)
	    getChild(i).toSQL(buf);
    }

    /**
     * The separator goes only between children; one child gives no separator, and no children give
     * an empty string.
     */
    public final void toSQL(StringBuffer buf, String separator)
    {
	int n = getNumChildren();
	for (int i = 0; i < n; i++) {
	    getChild(i).toSQL(buf);
	    if (i != n - 1)
		buf.append(separator);
	}
    }
    
    public final String toSQL()
    {
	StringBuffer buf = new StringBuffer();
	toSQL(buf);
	return buf.toString();
    }
}

/*
 * Carries one cluster session event: its type, the session id, and either an attribute name and
 * value or, for an id change, the new id. Fields a constructor does not set stay null, and only
 * the attribute name and value can change after construction.
 */
package com.fensalor.web.container;

public class ClusterSessionEvent {
	public enum CLUSTER_SESSION_EVENT_TYPE {
		CREATING,
		CREATED,
		DESTROYING,
		DESTROYED,
		ATTRIBUTE_CHANGED,
		ACCESS,
		SYNC,
		ID_CHANGED
	}
	
	private String id;
	private String newID;
	private String attributeName;
	private Object attributeValue;
	private CLUSTER_SESSION_EVENT_TYPE type;
	
	public ClusterSessionEvent(CLUSTER_SESSION_EVENT_TYPE type, String id) {
		this(type, id, null, null);
	}
	
	/**
	 * Attribute name and value may be null, as they are when the two-argument constructor
	 * delegates here.
	 */
	public ClusterSessionEvent(CLUSTER_SESSION_EVENT_TYPE type, String id, String name, Object value) {
		this.type = type;
		this.id = id;
		this.attributeName = name;
		this.attributeValue = value;
	}
	
	/**
	 * Used for id changes; the attribute fields stay null.
	 */
	public ClusterSessionEvent(CLUSTER_SESSION_EVENT_TYPE eventType, String id, String newID) {
		this.id = id;
		this.newID = newID;
		this.type = eventType;
	}

	public CLUSTER_SESSION_EVENT_TYPE getType() {
		return this.type;
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getAttributeName() {
		return this.attributeName;
	}
	
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	
	public String getNewID() {
		return this.newID;
	}
	
	public Object getAttributeValue() {
		return this.attributeValue;
	}
	
	public void setAttributeValue(Object attributeValue) {
		this.attributeValue = attributeValue;
	}
}

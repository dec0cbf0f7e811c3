package com.fensalor.web.container;

/**
 * A change to a global session, sent to the other contexts of the same base context.
 */
public class GlobalSessionEvent {
    public enum GLOBAL_SESSION_EVENT_TYPE {
        CREATING, CREATED, DESTROYING, DESTROYED, ATTRIBUTE_CHANGED, ACCESS, ID_CHANGED
    }

    /**
     * id is the session id before any change.
     */
    private final GLOBAL_SESSION_EVENT_TYPE type;
    private final String id;
    /**
     * Set only by the id-change constructor; null otherwise.
     */
    private String newID;
    /**
     * name and value are set only by the attribute constructor; null otherwise.
     */
    private String name;
    private Object value;

    public GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE type, String id) {
        this.type = type;
        this.id = id;
    }

    /** An attribute change; a null value means the attribute was removed. */
    public GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE type, String id, String name, Object value) {
        this(type, id);
        this.name = name;
        this.value = value;
    }

    /** An id change from id to newID. */
    public GlobalSessionEvent(GLOBAL_SESSION_EVENT_TYPE type, String id, String newID) {
        this(type, id);
        this.newID = newID;
    }

    public GLOBAL_SESSION_EVENT_TYPE getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getNewID() {
        return newID;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

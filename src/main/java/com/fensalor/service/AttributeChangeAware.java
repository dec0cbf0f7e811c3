package com.fensalor.service;

/**
 * Tracks a Boolean change flag per attribute name. A null result from the query or compare methods
 * means the name was never set, which is distinct from false.
 */
public interface AttributeChangeAware {

    /**
     * Returns the value of the change status of the specified <tt>attribute</tt>, if any. Returns null if no attribute
     * was found with the given name.
     *
     * @param attribute
     *            Name of attribute
     * @return Value of attribute's change status, or <code>null</code> if no attribute exists with the given name.
     */
    Boolean isAttributeChanged(String attribute);

    /**
     * [Internal] Sets the change status of the specified <tt>attribute</tt> to true or false. If the attribute is not existing, it
     * will be created.
     *
     * @param attribute
     *            Name of attribute
     * @param changed
     *            The change status of target attribute
     */
    void setAttributeChanged(String attribute, Boolean changed);

    /**
     * Atomically sets the change status of the specified <tt>attribute</tt> to the given updated value if the current value ==
     * the expected value.
     *
     * @param attribute
     *            Name of attribute
     * @param expect
     *            The expected status
     * @param update
     *            The update status
     *
     * @return true if successful. False return indicates that the actual status was not equal to the expected status,
     *         <code>null</code> that the status was not created.
     */
    Boolean compareAndSetAttributeChanged(String attribute, Boolean expect, Boolean update);
}

package com.fensalor.security.jaspic.config.delegate;

import java.util.Map;

import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.MessagePolicy;

/**
 * MessagePolicyDelegate is a delegate that encapsulates implementation specific
 * details of policy evaluation.
 */
public interface MessagePolicyDelegate {
    /**
     * Returns the policy applied to request messages.
     *
     * @param layer        a string representing the message layer.
     * @param properties   a collection of properties (String keys and values) used by the
     *                     provider.
     * @return the request MessagePolicy
     */
    MessagePolicy getRequestPolicy(String layer, Map properties);

    /**
     * Returns the policy applied to response messages.
     *
     * @param layer        a string representing the message layer.
     * @param properties   a collection of properties (String keys and values) used by the
     *                     provider.
     * @return the response MessagePolicy
     */
    MessagePolicy getResponsePolicy(String layer, Map properties);

    /**
     * The implementation must return an array of Class objects corresponding to the message types specified
     * in its policy-based configuration.
     *
     * @return an array of Class objects.
     */
    Class[] getMessageTypes();

    /**
     * Derives the authContextId associated with a MessageInfo.
     * Not all messages have an authContextId associated with them.
     *
     * @param messageInfo
     * @return an authContextId, or null if there is no information with which to derive it.
     */
    String getAuthContextID(MessageInfo messageInfo);

    /**
     * This method isProtected allows interrogation of the protection of
     * all resources in the config.
     *
     * @return true if all resources in this configuration are protected.
     */
    boolean isProtected();
}

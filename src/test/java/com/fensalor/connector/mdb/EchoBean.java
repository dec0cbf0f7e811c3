package com.fensalor.connector.mdb;

import com.fensalor.connector.testra.TestRA;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;

/** A message-driven bean on the inbound side of TestRA (JCAServiceTest). */
@MessageDriven(messageListenerInterface = TestRA.Listener.class, activationConfig =
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "testQueue"))
public class EchoBean implements TestRA.Listener {
    /**
     * For "hi" this returns "echo:hi", the value the inbound test asserts.
     */
    public String onMessage(String message) {
        return "echo:" + message;
    }
}

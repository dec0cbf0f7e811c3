/*
 * Models a message-driven bean from two sources: readXml takes the listener type, transaction type
 * and activation properties from the EJB descriptor, and readConfig takes the resource adapter and
 * destination from the server configuration, which writeConfig writes back. EJB 2.0 selector,
 * acknowledge and destination elements go into the same activation property map as
 * activation-config entries. The configured destination joins that map only when
 * getActivationConfigProperties is called.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A message-driven bean: its listener interface, activation properties and, from the
 * configuration, the resource adapter that delivers its messages.
 */
public class MessageDrivenBeanModel extends EJBModel {
    String messagingType;
    String destination;
    boolean isBMT;
    Map<String, String> activationConfigProperties = new HashMap<String, String>();
    private String resourceAdapterModule;

    public MessageDrivenBeanModel(EJBModule module) {
        super(module);
    }

    public String getJ2eeType() {
        return "MessageDrivenBean";
    }

    public String getType() {
        return "MessageDriven";
    }

    /** Listener interface name; null means javax.jms.MessageListener. */
    public String getMessagingType() {
        return messagingType;
    }

    @Override
    public boolean isBeanManagedTx() {
        return isBMT;
    }

    /**
     * The activation properties; the mapped destination is given as "destination" when no such
     * property is set.
     */
    public Map<String, String> getActivationConfigProperties() {
        // Puts the configured destination into the map itself on the first call that finds no
        // destination key; an activation-config destination always wins, so a property "q1" with
        // configured "q2" returns q1.
        if (destination != null && !activationConfigProperties.containsKey("destination"))
            activationConfigProperties.put("destination", destination);
        return activationConfigProperties;
    }

    /** Id of the resource adapter module, from the configuration; null to choose one. */
    public String getResourceAdapterModule() {
        return resourceAdapterModule;
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        readXml_1(in);
        String s = in.peekLeaf("messaging-type");
        if (s != null)
            messagingType = s;
        readTimeoutMethod(in);
        readTimers(in);
        s = in.peekLeaf("transaction-type");
        if (s != null)
            isBMT = s.equalsIgnoreCase("Bean");
        // EJB 2.0 elements, kept as the activation properties of a JMS listener
        if ((s = in.peekLeaf("message-selector")) != null)
            activationConfigProperties.put("messageSelector", s);
        if ((s = in.peekLeaf("acknowledge-mode")) != null)
            activationConfigProperties.put("acknowledgeMode", s);
        if (in.atStart("message-driven-destination")) {
            in.takeStart("message-driven-destination");
            // destination-type is required inside the EJB 2.0 element, subscription-durability
            // optional.
            activationConfigProperties.put("destinationType", in.takeLeaf("destination-type"));
            if ((s = in.peekLeaf("subscription-durability")) != null)
                activationConfigProperties.put("subscriptionDurability", s);
            in.takeEnd("message-driven-destination");
        }
        // Put after the EJB 2.0 value, so message-destination-type replaces a destinationType read
        // from message-driven-destination.
        if ((s = in.peekLeaf("message-destination-type")) != null)
            activationConfigProperties.put("destinationType", s);
        // Read only to move past the element; its value is not kept.
        in.peekLeaf("message-destination-link");
        if (in.atStart("activation-config")) {
            in.takeStart("activation-config");
            Descriptor.skipDescription(in);
            while (in.atStart("activation-config-property")) {
                in.takeStart("activation-config-property");
                String name = in.takeLeaf("activation-config-property-name");
                String value = in.takeLeaf("activation-config-property-value");
                in.takeEnd("activation-config-property");
                // Put last, so an activation-config-property overwrites a value of the same name
                // from the older elements, such as messageSelector.
                activationConfigProperties.put(name, value);
            }
            in.takeEnd("activation-config");
        }
        readXml_2(in);
    }

    public void readConfig(XmlReader in) throws IOException, ScanException {
        readConfig_1(in);
        String s = in.peekLeaf("resource-adapter");
        if (s != null)
            resourceAdapterModule = s;
        if ((s = in.peekLeaf("destination")) != null)
            destination = s;
        readConfig_2(in);
    }

    public void writeConfig(XmlWriter out) throws IOException {
        out.writeStartTag("message-driven");
        writeConfig_1(out);
        // Null values are left out, matching readConfig, where an absent element keeps the field
        // unchanged.
        if (resourceAdapterModule != null)
            out.writeTaggedText("resource-adapter", resourceAdapterModule);
        if (destination != null)
            out.writeTaggedText("destination", destination);
        writeConfig_2(out);
        out.writeEndTag("message-driven");
    }
}

package com.fensalor.embed;

import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;
import javax.ejb.spi.EJBContainerProvider;

/**
 * The javax.ejb.embeddable provider (META-INF/services/javax.ejb.spi.EJBContainerProvider):
 * starts the embedded server if needed and deploys the EJB modules into it. It stands aside
 * (returns null) when javax.ejb.embeddable.provider names another provider.
 */
public class EmbedEJBContainerProvider implements EJBContainerProvider {

    public EJBContainer createEJBContainer(Map<?, ?> properties) throws EJBException {
        Object provider = (properties == null) ? null : properties.get(EJBContainer.PROVIDER);
        if (provider != null && !provider.equals(getClass().getName()))
            return null;
        return FensalorEmbedServer.getInstance(properties).createEJBContainer(properties);
    }
}

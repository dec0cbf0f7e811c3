/*
 * Records a bean remove method and its optional retain-if-exception flag, read from a
 * remove-method element.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

public class RemoveMethod {
    private EJBMethod beanMethod;
    /**
     * A Boolean, so that an element that was never given (null) can be told apart from an explicit
     * false.
     */
    private Boolean retainIfException;

    public RemoveMethod() {
    }

    public RemoveMethod(EJBMethod beanMethod) {
        this.beanMethod = beanMethod;
    }

    public EJBMethod getBeanMethod() {
        return beanMethod;
    }

    public Boolean getRetainIfException() {
        return retainIfException;
    }
    
    public void setRetainIfException(Boolean retain){
    	this.retainIfException = retain;
    }
    
    public boolean isRetainIfException(){
    	// A null flag is treated as false.
    	return retainIfException == null?false:retainIfException;
    }

    public void readXml(XmlReader in) throws ScanException, IOException {
        in.takeStart("remove-method");
        in.takeStart("bean-method");
        beanMethod = new EJBMethod();
        beanMethod.readNamedMethod(in);
        in.takeEnd("bean-method");
        // The element is optional. When it is absent, the field keeps its previous value.
        if (in.atStart("retain-if-exception"))
            retainIfException = in.takeBoolean("retain-if-exception");
        in.takeEnd("remove-method");
    }
}

/*
 * Holds a timeout as an amount plus a TimeUnit, either passed to the constructor or read from a
 * descriptor's timeout and unit children.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Timeout {
    public long value;
    public TimeUnit unit;

    public Timeout() {
    }

    public Timeout(long timeout, TimeUnit unit) {
        this.value = timeout;
        this.unit = unit;
    }

    public void readXml(XmlReader in) throws ScanException, IOException {
        this.value = in.takeLong(Tags.TIMEOUT);
        // valueOf needs the exact enum constant name, such as SECONDS. Any other text throws,
        // after value has already been overwritten.
        this.unit = TimeUnit.valueOf(in.takeLeaf(Tags.UNIT));
    }
}

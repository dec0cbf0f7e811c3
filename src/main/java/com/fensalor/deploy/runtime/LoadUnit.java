/*
 * Reads and writes one load-unit element of an entity bean configuration: a name attribute plus
 * cmp-field and cmr-field leaves, kept as two arrays. writeConfig emits the same element shape the
 * constructor reads, so a unit can be read back from its own output.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.List;

/**
 * A group of CMP and CMR fields of an entity bean loaded together; configured as
 * load-unit name="..." with cmp-field and cmr-field children.
 */
public class LoadUnit {
    private String name;
    private String[] cmpFields;
    private String[] cmrFields;

    public LoadUnit(XmlReader in) throws IOException, ScanException {
        in.takeStart("load-unit");
        name = in.takeAttribute("name");
        List<String> cmp = Utils.newList();
        List<String> cmr = Utils.newList();
        // cmp-field and cmr-field children may be interleaved; each list keeps document order, and
        // the loop ends at the first child with another name.
        while (in.atStart()) {
            if (in.atStart("cmp-field"))
                cmp.add(in.takeLeaf("cmp-field"));
            else if (in.atStart("cmr-field"))
                cmr.add(in.takeLeaf("cmr-field"));
            else
                break;
        }
        in.takeEnd("load-unit");
        cmpFields = cmp.toArray(new String[cmp.size()]);
        cmrFields = cmr.toArray(new String[cmr.size()]);
    }

    public String getName() {
        return name;
    }

    public String[] getCmpFields() {
        return cmpFields;
    }

    public String[] getCmrFields() {
        return cmrFields;
    }

    public void writeConfig(XmlWriter out) throws IOException {
        out.writeStartTag("load-unit");
        out.writeAttribute("name", name);
        for (String f : cmpFields)
            out.writeTaggedText("cmp-field", f);
        // All cmp-fields are written before any cmr-field, so interleaved input such as cmp a, cmr
        // r, cmp b comes back as a, b, r.
        for (String f : cmrFields)
            out.writeTaggedText("cmr-field", f);
        out.writeEndTag("load-unit");
    }
}

/*
 * A mutable PROCESSING_INSTRUCTION event holding a target and data, both null until set;
 * XMLEventWriterImpl passes them to writeProcessingInstruction.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.ProcessingInstruction;

public class ProcessingInstructionImpl extends XMLEventImpl implements ProcessingInstruction {
    private String target;
    private String data;

    public ProcessingInstructionImpl() {
        super(PROCESSING_INSTRUCTION);
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

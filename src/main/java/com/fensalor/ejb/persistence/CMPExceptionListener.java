package com.fensalor.ejb.persistence;

/**
 * Returning lets analysis continue and collect more errors; throwing stops it.
 */
public interface CMPExceptionListener {
    /**
     * Indicates the specific exception encounted during CMP deploy time.
     */
    public void descriptionErrorOccurred(CMPException ex)
        throws CMPException;
}

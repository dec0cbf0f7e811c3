/*
 * Passes SAX parse warnings, errors and fatal errors to a StAX XMLReporter, labelled "warning",
 * "error" or "fatal", with a Location built from the exception's public id, system id, line and
 * column. An XMLStreamException thrown by the reporter is wrapped in a SAXException. Otherwise the
 * handler methods return normally.
 */
package com.fensalor.xml.stream;

import javax.xml.stream.Location;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Special class which makes it possible to use a StAX XMLReporter
 * as a SAX 2 ErrorHandler 
 */
public class ErrorHandlerXMLReporterAdapter implements ErrorHandler
{
    /**
     * Receives every report; it is set once at construction.
     */
    private XMLReporter reporter;

    /**
     * Creates a new adapter that reports to the specified
     * StAX XMLReporter.
     */
    public ErrorHandlerXMLReporterAdapter(XMLReporter reporter)
    {
        this.reporter = reporter;
    }

    /**
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    @Override
    public void warning(SAXParseException exception) throws SAXException
    {
        reportError("warning", exception);
    }

    /**
     * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
     */
    @Override
    public void error(SAXParseException exception) throws SAXException
    {
        reportError("error", exception);
    }

    /**
     * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
     */
    @Override
    public void fatalError(SAXParseException exception) throws SAXException
    {
        reportError("fatal", exception);
    }

    private void reportError(String errorType, SAXParseException exception)
        throws SAXException
    {
        try {
            // The line and column are passed as the parse exception gives them.
            Location location = new LocationImpl(exception.getPublicId(),
                exception.getSystemId(), exception.getLineNumber(),
                exception.getColumnNumber());
            // The exception itself goes as the related information, so the reporter can reach its
            // cause.
            reporter.report(exception.getMessage(), errorType, exception, location);
        } catch (XMLStreamException ex) {
            // The SAX ErrorHandler methods may only throw SAXException, so the reporter's
            // exception is wrapped to pass it on to the parser.
            throw new SAXException(ex);
        }
    }

}

package com.fensalor.ssl.proxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * It's the implementation of Filter,intercept and process the request. Used to extract client certificate
 * from the request protected by the SSLPROXY protocol.
 *
 */

public class SSLProxyFilter implements Filter {

    private String header;

    private boolean debug;

    private int begin_pos;

    private int end_pos;

    public SSLProxyFilter(){
        header = "FENSALOR_CLIENT_CERT";
        debug = false;
        // Index 10 is the space in "-----BEGIN CERTIFICATE-----" because "-----BEGIN" is 10
        // characters long. In "END CERTIFICATE-----", "CERTIFICATE-----" is 16 characters, so that
        // space sits at length - 17.
        begin_pos = 10; //-----BEGIN CERTIFICATE-----
        end_pos = 17; //-----END CERTIFICATE-----


    }

    public void destroy() {

    }

    /**
     * If a client certificate is present,rebuild it as an attribute in the {@link ServletRequest} object.
     *
     * @param req the servlet request
     * @param resp the servlet response
     * @param fc the filter chain
     * @exception IOException a I/O error occurred
     * @exception ServletException a servlet error occurred
     */
    public void doFilter(ServletRequest req,ServletResponse resp,FilterChain fc) throws IOException,ServletException {
        HttpServletRequest request = (HttpServletRequest)req;
        String certString = request.getHeader(header);
        // A missing or blank header falls back to the certificate saved in the session. If neither
        // is present, the request passes through without the certificate attribute.
        if (null == certString || certString.trim().length() == 0 ) {
            certString = (String) request.getSession().getAttribute("certString");
            if (null == certString || certString.trim().length() == 0 ) {
                fc.doFilter(req, resp);
                return;
            }
        } else {
            // This is saved so that later requests in the same session still get the certificate
            // when the header is absent.
            request.getSession().setAttribute("certString",certString);
        }

        // ISO8859-1 maps each character to exactly one byte, so the byte indexes used by
        // decodeX509Certificate match the character positions.
        byte[] certData = certString.getBytes("ISO8859-1");
        if (debug) {
            writeX509Certificate("client.cer", certData);
        }
        // The header carries PEM text with its line breaks sent as spaces, which are turned back
        // into newlines here.
        certData = decodeX509Certificate(certData);
        ByteArrayInputStream bais = new ByteArrayInputStream(certData);
        X509Certificate[] jsseCerts = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate)cf.generateCertificate(bais);
            jsseCerts = new X509Certificate[1];
            jsseCerts[0] = cert;
        } catch (CertificateException e) {
            // A parse failure becomes an IOException, and the rest of the chain is not run.
            throw new IOException("Certificate convertion failed" + e);
        }
        // Only the single parsed certificate is placed in the array under the standard servlet
        // attribute name.
        req.setAttribute("javax.servlet.request.X509Certificate",jsseCerts);
        fc.doFilter(req, resp);
    }

    /**
     * Initialize this filter.
     *
     * @param filterconfig a context
     * @exception ServletException a servlet error occurred
     */
    public void init(FilterConfig filterconfig) throws ServletException {
        String value = filterconfig.getInitParameter("certificate_header_name");
        if (value != null){
            header = value;
        }
        value = filterconfig.getInitParameter("certificate_begin_position");
        if (value != null){
            // Integer.valueOf throws NumberFormatException for a non-numeric value, which fails
            // init.
            begin_pos = Integer.valueOf(value);
        }
        value = filterconfig.getInitParameter("certificate_end_position");
        if (value != null){
            end_pos = Integer.valueOf(value);
        }

        value = filterconfig.getInitParameter("debug");
        if (value != null){
            // Boolean.valueOf yields true only for "true", ignoring case.
            debug = Boolean.valueOf(value); 
        }
    }

    /**
     * Decode a X509 Certificate.
     *
     * @param input the X509 Certificate in a line
     */
    private byte[] decodeX509Certificate(byte[] input) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int length = input.length;
        // Every space becomes a newline except the two inside the BEGIN and END marker lines. This
        // relies on the first marker starting at index 0.
        for(int i = 0;i < length;i++){
            if(input[i] != ' ')
                baos.write(input[i]);
            else if(i == begin_pos || i == length - end_pos)
                baos.write(input[i]);
            else
                baos.write('\n');
        }
        return baos.toByteArray();
    }

    /**
     * Write X509 Certificate to a file.
     *
     * @param filename the the filename of the certificate
     * @param data the X509 Certificate present as a byte array
     */
    private void writeX509Certificate(String filename, byte[] data) {
        FileOutputStream file = null;
        try {
            // The relative filename resolves against the process working directory.
            file = new FileOutputStream(filename);
            file.write(data);
            file.close();
        } catch (Exception e) {
            System.out.println("Failed to write certificate " + e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {}
            }
        }
    }


}

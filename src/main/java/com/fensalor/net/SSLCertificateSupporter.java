/*
 * Loads a server RSA private key and its certificate chain from files into a KeyStore, loads
 * trusted CA certificates into a trust store, and builds PKIX parameters whose path checker
 * rejects certificates listed in CRL files. Every file list is a semicolon-separated set of paths
 * resolved through Config.getFile, and blank entries are skipped. The nested checker loads every
 * CRL when it is constructed. It then schedules a task on Config's timer that reloads any file
 * whose modification time has changed, while certificate checks read the per-path CRL map.
 */
package com.fensalor.net;

import com.fensalor.server.Config;
import com.fensalor.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

/**
 * Handle certificate and key files.
 * If a server certificate is specified, the key and server certificate files are parsed;
 * if trust certificates are specified, the certificate files are parsed.
 */
public class SSLCertificateSupporter 
{
	/**
	 * Cached X.509 factory shared by initKeystore and initTruststore; it stays null until
	 * getCertificateFactory first runs.
	 */
	private static CertificateFactory jdkX509CF = null;
	                
	/**
	 * Synchronized so that concurrent first callers create and publish a single factory instance.
	 */
	private static synchronized CertificateFactory getCertificateFactory() throws Exception
	{
        if(jdkX509CF==null) {
        	
            jdkX509CF = CertificateFactory.getInstance("X.509");
        }
        return jdkX509CF;
	}	
	
	/**
	 * All four arguments must be non-null. The private key is stored under alias "server" with the
	 * chain in list order. Chain files after the first also become certificate entries named "CA"
	 * plus their list index.
	 */
	public static void initKeystore(KeyStore keyStore, char[] passwd, String serverCertificateKey,
				String serverCertificateChain) throws Exception
	{
		if (keyStore==null || passwd == null || serverCertificateKey == null 
					|| serverCertificateChain == null){
			throw new IllegalArgumentException("All parameters are not allowed to be null");
		}
		
		CertificateFactory cf =  getCertificateFactory();
		
		// import certificates
		List certs = new ArrayList();
		// Example: "server.pem; ;ca.pem" splits into three entries. The blank middle one is
		// skipped, and ca.pem is stored as "CA2" because the alias uses the array index, not a
		// count of loaded files.
		String[] certArray = serverCertificateChain.split(";");
		FileInputStream stream = null;
		for(int i=0; i<certArray.length; i++){
			String file = certArray[i].trim();
			if(file.length()==0)
				continue;
			stream = new FileInputStream(Config.getFile(file));
			Certificate cert = cf.generateCertificate(stream);
			stream.close();
			certs.add(cert);
			// Index 0 is the server's own certificate, so it only goes into the chain and gets no
			// separate entry.
			if (i != 0)
			{
				keyStore.setCertificateEntry("CA" + i, cert);
			}
		}
		// The first listed file becomes the leaf of the chain handed to setKeyEntry.
		Certificate[] chain = (Certificate[]) certs.toArray(new Certificate[0]);
		
		// import private key
		stream = new FileInputStream(Config.getFile(serverCertificateKey));
		// readKey yields the Base64 body of a PEM "RSA PRIVATE KEY" block, which is decoded on the
		// next line into DER bytes.
		byte[] key = readKey(stream);
		stream.close();
		byte[] asn1PrivateKeyBytes = Base64.decodeBase64(key);
		
		// use ASN1Sequence.fromByteArray() to init a org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure
		Method  m = ASN1Sequence.class.getMethod("fromByteArray", byte[].class);          
		// fromByteArray is static, so the target is null; the result is the ASN.1 sequence holding
		// the PKCS#1 key fields.
		Object asn = m.invoke(null, asn1PrivateKeyBytes);
		
		RSAPrivateKeyStructure asn1PrivKey = new RSAPrivateKeyStructure( (ASN1Sequence) asn );
		// Copies the CRT fields into a JCA spec so that a standard RSA KeyFactory can build the
		// PrivateKey.
		RSAPrivateCrtKeySpec rsaPrivCrtKeySpec = new RSAPrivateCrtKeySpec(  
		        asn1PrivKey.getModulus(),  
		        asn1PrivKey.getPublicExponent(),  
		        asn1PrivKey.getPrivateExponent(),  
		        asn1PrivKey.getPrime1(),  
		        asn1PrivKey.getPrime2(),  
		        asn1PrivKey.getExponent1(),  
		        asn1PrivKey.getExponent2(),  
		        asn1PrivKey.getCoefficient()); 
		KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = rsaKeyFactory.generatePrivate(rsaPrivCrtKeySpec);
		
		// Any existing entry under "server" is replaced.
		keyStore.setKeyEntry("server", privateKey, passwd, chain);
	}
	
	/**
	 * Collects the lines between the BEGIN and END markers, dropping blank lines and the BEGIN
	 * line, and stops at the END marker. The lines are joined with no separators, so the result is
	 * one continuous Base64 string, encoded in the platform default charset.
	 */
	private static byte[] readKey(InputStream stream) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuffer buffer = new StringBuffer();
		String line = null;
		while((line=reader.readLine())!=null){
			if(line.indexOf("BEGIN RSA PRIVATE KEY")!=-1 || 
					line.trim().length()==0)
					continue;
			if(line.indexOf("END RSA PRIVATE KEY")!=-1)
				break;
			buffer.append(line);
		}
		return buffer.toString().getBytes();
	}
	
	/**
	 * Uses the same path splitting as initKeystore. Each certificate gets alias "CA" plus its list
	 * index, so any entry the store already holds under that alias is replaced.
	 */
	public static void initTruststore(KeyStore trustStore, String trustCertificates) 
				throws Exception
	{
		if ( trustStore == null || trustCertificates == null)
		{
			throw new IllegalArgumentException("All parameters are not allowed to be null");
		}
		
		CertificateFactory cf = getCertificateFactory();		
		// import trusted certificates into trustStore
		String[] certArray = trustCertificates.split(";");
		FileInputStream stream = null;
		try
		{
			for(int i=0; i<certArray.length; i++){
				String file = certArray[i].trim();
				if(file.length()==0)
					continue;
				stream = new FileInputStream(Config.getFile(file));
				Certificate cert = cf.generateCertificate(stream);
				stream.close();
				trustStore.setCertificateEntry("CA" + i, cert);
			}
		}
		finally
		{
			// Closes the last opened stream. If the loop already closed it, the Closeable contract
			// makes this second close have no effect.
			if (stream != null)
			{
				stream.close();
			}
		}
	}
	
	/**
	 * Only "PKIX" is accepted, in any letter case; any other algorithm throws CRLException. Trust
	 * anchors come from trustStore, and the empty X509CertSelector puts no constraint on the
	 * target certificate. Built-in revocation is turned off, and revocation is checked by
	 * SSLCRLChecker over crlf, a semicolon-separated list of CRL paths. Each call creates a new
	 * checker, and each checker schedules its own reload task.
	 */
	public static CertPathParameters getParameters(String algorithm, String crlf, 
				KeyStore trustStore, int crlCheckInterval) throws Exception
	{
	    //generate some crl parameters
	    CertPathParameters params = null;
	    if ("PKIX".equalsIgnoreCase(algorithm)) 
	    {
	        PKIXBuilderParameters xparams = new PKIXBuilderParameters(trustStore, new X509CertSelector());
	        xparams.setRevocationEnabled(false);
	        //Always enable crl check
           	xparams.addCertPathChecker(new SSLCRLChecker(crlf, crlCheckInterval));
	        params = xparams;
	    } 
	    else 
	    {
	        throw new CRLException("CRLs not supported for type: " + algorithm);
	    }
	
	    return params;
	}

    /**
     * Merges the CRLs from every listed file into one collection, or returns null when no file
     * produced any. Each file gets its own factory and stream, and errors while closing a stream
     * are ignored.
     */
    private static Collection<? extends CRL> getCRLs(String crlFiles) 
    		throws IOException, CRLException, CertificateException
    {
		String[] crlArray = crlFiles.split(";");
		Collection allCrls = null;
    	for(int i=0; i<crlArray.length; i++){
			String file = crlArray[i].trim();
			if(file.length()==0)
				continue;
    		InputStream is = null;
	    	try {
	    		is = new BufferedInputStream(new FileInputStream(Config.getFile(file)));
	    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    		Collection<? extends CRL> crls = cf.generateCRLs(is);
	    		if(crls != null){
	    			if(allCrls==null)
	    				allCrls = new ArrayList();
	    			allCrls.addAll(crls);
	    		}
	    	} finally {
	    		if (is != null) {
	    			try { is.close(); } catch (Exception ex) {}
	    		}
	    	}
    	}
        return allCrls;
    }
	
	/**
	 * Checker of SSL CRL
	 */
	static class SSLCRLChecker extends PKIXCertPathChecker {
	    //paths for the CRLs
	    private String [] crlLists = null;
	    //last modified time of each loaded CRL file
	    private Map<String, Long> initTimeMap = new HashMap<String, Long>();
	    //the loaded crls per path
	    private Map<String, Collection<? extends CRL>> crlsMap =
           		new HashMap<String, Collection<? extends CRL>>();
	    private boolean shouldCheck;
	
	    //direction passed to init()
	    boolean forward; 
	    
	    /**
	     * CRLs are loaded synchronously, and any failure while loading or scheduling is rethrown
	     * as IllegalStateException.
	     */
	    public SSLCRLChecker(String crllist, int checkCRLInterval) 
	    {
	    	crlLists = crllist.split(";");
	        try 
            {
	        	getCRLs();
		        Runnable checkRunner = new Runnable() 
		        {
					@Override
					public void run() 
						{
					    checkUpdate();
					}
				};
				// The first run starts with no delay, then repeats every checkCRLInterval seconds.
				// Because every file was just loaded, the first run reloads only files changed
				// since then.
				Config.getTimer().scheduleAtFixedRate(checkRunner, 0, checkCRLInterval, TimeUnit.SECONDS);
            }
            catch(Exception e)
            {
            	throw new IllegalStateException("Failed to load CRL files", e);
            }
	    }
	
	    public void check(Certificate cert, Collection<String> unresolvedCritExts) 
	    		throws CertPathValidatorException 
	    {
            
	    	// Called for each certificate in the path; the unresolved critical extensions are left
	    	// untouched.
	    	if (checkRevoked(cert)) 
	    	{
	    		throw new CertPathValidatorException(".....user in crl....");
	    	}
	    }
	
	    public Set<String> getSupportedExtensions() 
	    {
	    	return null;
	    }
	
	    public void init(boolean forward) throws CertPathValidatorException 
	    {
	    	this.forward = forward;
	    }
	
	    public boolean isForwardCheckingSupported() 
	    {
	    	return forward;
	    }
	    
	    /**
	     * Read all configured CRL files.
	     */
	    private void getCRLs() 
	    		throws IOException, CRLException, CertificateException 
	    {
	    	// Passing 0 as now makes the guard in getCRL skip only a path recorded with
	    	// modification time 0, so each listed file is read here.
	    	for(int i=0; i<crlLists.length; i++){
				String file = crlLists[i].trim();
				if(file.length()==0)
					continue;
	    		getCRL(file, 0L);
	    	}
	    }
	    
	    /**
	     * Update CRL for specific path.
	     */
	    private synchronized void getCRL(String filestr, long now) 
	    		throws IOException, CRLException, CertificateException
	    {
	    	// Skips the read when the recorded modification time equals now. The method is
	    	// synchronized, so the timer thread and the constructor never update the two maps at
	    	// the same time.
	    	if(initTimeMap.get(filestr)!=null && now==initTimeMap.get(filestr))
	    		return;
	    	InputStream is = null;
	    	try
	    	{
	    		File file = Config.getFile(filestr);
	    		is = new BufferedInputStream(new FileInputStream(file));
	    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    		Collection<? extends CRL> crls = cf.generateCRLs(is);
	    		// Replaces the whole collection for this path and leaves the CRLs of other paths
	    		// in place.
	    		crlsMap.put(filestr, crls);
	    		// Records the time the file reports after it has been read, which is used for the
	    		// next comparison in checkUpdate.
	    		initTimeMap.put(filestr, file.lastModified());
	    	}
	    	finally 
	    	{
	    		if (is != null) 
	    		{
	    			try { is.close(); }
	    			catch (Exception ex) {}
	    		}
	    	}
	    }
	    
	    /**
	     * Check if CRL has been updated.
	     */
        private void checkUpdate() 
        {
        	// Runs on the Config timer thread. Example: recorded time 1000 and current time 2000
        	// lead to getCRL(path, 2000), which rereads the file and records its time. If the
        	// reload fails, the error is printed and the old CRLs stay in the map.
        	for(int i=0; i<crlLists.length; i++){
		    	String filestr = crlLists[i].trim();
		    	if(filestr.length()==0)
		    		continue;
        		File file = Config.getFile(filestr);
        		long now = file.lastModified();
        		if( now != initTimeMap.get(filestr))
        		{
        			try
        			{
        				getCRL(filestr, now);
        			}catch(Exception e)
        			{
        				e.printStackTrace();
        			}
        		}
        	}
        }
        
        /**
         * Scans every CRL of every path and sets the result at the first CRL that lists the
         * certificate. The break leaves only the inner loop, but the result stays true. An expired
         * CRL, whose nextUpdate is before now, only prints a warning and is still consulted.
         */
        private boolean checkRevoked(Certificate cert) 
        { 
        	boolean result = false;
            Set<Map.Entry<String, Collection<? extends CRL>>> entries = crlsMap.entrySet();
            for (Map.Entry<String, Collection<? extends CRL>> entry : entries)
            {
            	Collection<? extends CRL> crls = entry.getValue();
            	for( CRL crl : crls)
            	{
                   // The cast relies on X.509 CRLs, which are what the X.509 factory produces.
                   Date nextUpdate = ((X509CRL)crl).getNextUpdate();
                   Date now = new Date(System.currentTimeMillis());
                   if((nextUpdate != null) && nextUpdate.before(now))
                   {
            	      System.err.println("CRL file is expired,please update...");
                   }
                   if (crl.isRevoked(cert)) 
                   {
                	  result = true;
                      break;
                   }
                }
            }
            return result;
        }
	}
}

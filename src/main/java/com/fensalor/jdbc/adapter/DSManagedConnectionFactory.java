/*
 * Builds managed connections by asking a DataSource for a JDBC connection, wrapping it in a
 * LocalManagedConnection and resetting its isolation level, and logs how long that took.
 */
package com.fensalor.jdbc.adapter;

import com.fensalor.logging.Logger;

import java.sql.Connection;
import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;
import javax.sql.DataSource;

// 通过javax.sql.DataSource取得连接对象的MCF。
public class DSManagedConnectionFactory extends JdbcManagedConnectionFactory{
    
    protected DataSource ds;
    
    public DSManagedConnectionFactory(DataSource ds, Logger log){
        super(log);
        this.ds = ds;
    }

    public ManagedConnection createManagedConnection(Subject subject,
                                                     ConnectionRequestInfo cxReqInfo)
            throws ResourceException{
        // A null SecurityInfo selects the DataSource's default credentials.
        SecurityInfo info = getSecurityInfo(subject, cxReqInfo);
        Connection con = null;
        try {
			long st = System.currentTimeMillis(); 
			if(info == null)
			    con = ds.getConnection();
			else
			    con = ds.getConnection(info.getUserName(), info.getPassword());
			JdbcManagedConnection mc = new LocalManagedConnection(this, info, con);
			resetIsolationLevel4Connection(mc);
			long et = System.currentTimeMillis();
			log.debug("create a connection ,use time :"+(et -st));
			// Anything over 500 ms also logs a warning: for example, 620 ms warns, while 480 ms
			// logs only the debug line.
			if(et - st > 500){
			    log.warning("create a connection use a long time ,please check network or database:"+(et-st));
			}
			return mc;
        } catch (SQLException ex) {
            throw new ResourceException(ex);
        }        
    }
    
    /**
     * Uses identity equality: a factory equals only itself, even when another factory wraps the
     * same DataSource.
     */
    public boolean equals(Object obj){
        return obj == this;
    }
    
    public int hashCode(){
        return super.hashCode();
    }
}

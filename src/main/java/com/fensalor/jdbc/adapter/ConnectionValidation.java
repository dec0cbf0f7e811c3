/*
 * Declares one boolean check that can fail with SQL or resource exceptions.
 */
package com.fensalor.jdbc.adapter;

import java.sql.SQLException;

import javax.resource.ResourceException;

public interface ConnectionValidation{
    public boolean isValid() throws SQLException, ResourceException;
}

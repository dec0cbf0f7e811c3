/*
 * Management interface of SecurityService: client root CA and Kerberos settings as readable and
 * writable attributes, plus a policy refresh operation.
 */
package com.fensalor.security;

import com.fensalor.service.ServiceMBean;

public interface SecurityServiceMBean extends ServiceMBean
{
    public String getClientRootCA();

    public void setClientRootCA(String newValue);

    public boolean isKrb5Enabled();

    public void setKrb5Enabled(boolean newValue);

    public String getKrb5Principal();

    public void setKrb5Principal(String newValue);

    public String getKrb5Password();

    public void setKrb5Password(String newValue);

    public void refresh();
}

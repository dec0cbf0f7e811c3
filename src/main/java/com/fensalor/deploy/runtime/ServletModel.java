/*
 * Holds the deployment settings of one servlet in a web module on top of the shared web-component
 * state in WebComponentModel: class name, JSP file, load-on-startup order, enabled flag, run-as
 * role, role-reference links and multipart config. It also owns a ServletStats object and exposes
 * its counters and service-time figures through the ServletModelMBean getters, working out the
 * average when it is asked for. Nullable wrapper fields mean "not specified", and accessors such
 * as isEnabled and getRoleReferences turn that into defaults.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.Collections;
import java.util.Map;

import javax.management.j2ee.statistics.Stats;
import javax.servlet.Servlet;

public class ServletModel extends WebComponentModel<Servlet> implements ServletModelMBean {
    private Integer loadOnStartup;
    private String jspFile;
    /**
     * Null means the flag was never set; isEnabled reads null as enabled.
     */
    private Boolean enabled;
    private String runAsRole;
    /**
     * Stays null until the first setRoleLink call creates it, so readers must handle null or use
     * getRoleReferences.
     */
    private Map<String,String> roleRefs;
    private MultipartConfig multipartConfig;
    /**
     * Created with each model and never replaced; the copy constructor does not copy it, so a
     * copied model starts with fresh counters.
     */
    private ServletStats stats = new ServletStats();

    public ServletModel(WebModule module) {
        super(module);
    }

    /**
     * Copies load-on-startup, JSP file and run-as role, and assigns the other model's roleRefs
     * reference, so both models share one map and a later setRoleLink on either shows up in both.
     */
    public ServletModel(WebModule module, ServletModel other) {
        super(module, other);
        loadOnStartup = other.loadOnStartup;
        jspFile = other.jspFile;
        runAsRole = other.runAsRole;
        roleRefs = other.roleRefs;
    }

    public ServletModel(WebModule module, String name, String className) {
        super(module, name, className);
    }

    /**
     * The endpoint implementation class is set only after the base constructor has stored name and
     * class.
     */
    public ServletModel(WebModule module, String name, String className, String endpointImplClassName) {
        super(module, name, className);
        setEndpointImpl(endpointImplClassName);
    }

    public String getJ2eeType() {
        return "Servlet";
    }

    public String getServletClass() {
        return getComponentClass();
    }

    public void setServletClass(String className) {
        setComponentClass(className);
    }

    public String getWSEndpointImpl() {
        return getEndpointImpl();
    }

    public void setWSEndpointImpl(String className) {
        setEndpointImpl(className);
    }

    public String getJspFile() {
        return jspFile;
    }

    public void setJspFile(String jspFile) {
        this.jspFile = jspFile;
    }

    public Integer getLoadOnStartup() {
        return loadOnStartup;
    }

    public void setLoadOnStartup(Integer order) {
        loadOnStartup = order;
    }

    /**
     * Only an explicit Boolean.FALSE disables; both null (unset) and TRUE give true.
     */
    public boolean isEnabled() {
        return enabled == null || enabled.booleanValue();
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getRunAsRole() {
        return runAsRole;
    }

    public void setRunAsRole(String runAsRole) {
        this.runAsRole = runAsRole;
    }

    /**
     * Gives an empty map instead of null when no link was ever set, so callers can iterate without
     * a null check.
     */
    public Map<String,String> getRoleReferences() {
        if (roleRefs == null) return Collections.EMPTY_MAP;
        return roleRefs;
    }

    /**
     * Returns null both when no references exist and when the name has no link.
     */
    public String getRoleLink(String name) {
        if (roleRefs == null) return null;
        return roleRefs.get(name);
    }

    public void setRoleLink(String name, String link) {
        if (roleRefs == null) {
            roleRefs = Utils.newMap();
        }
        roleRefs.put(name, link);
    }

    public MultipartConfig getMultipartConfig() {
        return multipartConfig;
    }

    public void setMultipartConfig(MultipartConfig multipartConfig) {
        this.multipartConfig = multipartConfig;
    }

    public Stats getStats() {
        return stats;
    }

    public long getCreateCount() {
        return stats.getCreateCount().getCount();
    }

    public long getDestroyCount() {
        return stats.getDestroyCount().getCount();
    }

    /**
     * The service count is the count of the service-time statistic, i.e. the number of recorded
     * service timings.
     */
    public long getServiceCount() {
        return stats.getServiceTime().getCount();
    }

    public long getMinServiceTime() {
        return stats.getServiceTime().getMinTime();
    }

    public long getMaxServiceTime() {
        return stats.getServiceTime().getMaxTime();
    }

    public long getTotalServiceTime() {
        return stats.getServiceTime().getTotalTime();
    }

    /**
     * Integer division truncates, e.g. total 10 ms over 3 calls gives 3; a count of 0 returns 0
     * instead of dividing by zero.
     */
    public long getAverageServiceTime() {
        long count = stats.getServiceTime().getCount();
        long total = stats.getServiceTime().getTotalTime();
        return (count == 0)? 0 : (total / count);
    }
}

package com.fensalor.ejb.timer;

import com.fensalor.service.ServiceMBean;

/**
 * Timer Service的MBean接口.
 *
 * <p>管理员可以直接配置Timer Service的超时处理策略.
 */

public interface EJBTimerServiceMBean extends ServiceMBean {
    /**
     * Get the maximum number of redeliveries of a timeout.
     */
    public int getMaxRedeliveries();
    
    /**
     * Set the number of redeliveries of a timeout.
     */
    public void setMaxRedeliveries(int newValue);

    /**
     * Get the interval between redelivery after a timeout exception.
     */
    public long getRedeliveryInterval();
    
    /**
     * Set the interval between redelivery after a timeout exception.
     */
    public void setRedeliveryInterval(long newValue);
}

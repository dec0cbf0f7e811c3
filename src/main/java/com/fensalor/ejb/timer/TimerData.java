/*
 * Serializable snapshot of a timer, kept in the store and in the service map until the timer is
 * first used. The primary key and info are held as bytes. When getTimer rebuilds an EJBTimer, the
 * owning container decodes them; that container is found by name through the EJB manager. Every
 * timer rebuilt from this data is marked persistent.
 */
package com.fensalor.ejb.timer;

import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.ejb.ScheduleExpression;

/**
 * 定时器的数据.
 */

final class TimerData implements Serializable {

    private TimerId timerId;
    private String containerName;
    /**
     * Decoded with the owning container's deserializeObject, both here and in getTimer.
     */
    private byte[] pkeyBytes;
    private Date initialExpiration;
    private long intervalDuration;
    private byte[] infoBytes;
    private ScheduleExpression scheduleExpression;
    private boolean isCalendarTimer;
    private boolean isAuto; //采用XML进行配置日历定时器
    private String methodName; //定时器方法名称
    private boolean hasTimerParam; //定时器方法是否含有Timer类型参数
    /**
     * The last scheduled expiration, used as the restored timer's current expiration.
     */
    private Date expiration;
    
    TimerData(TimerId timerId, String containerName, 
            byte[] pkeyBytes, Date initialExpiration, long intervalDuration, 
            byte[] infoBytes, Date expiration, 
            ScheduleExpression scheduleExpression, 
            boolean isCalenderTimer, boolean isAuto,
            String methodName, boolean hasTimerParam) {
        this.timerId = timerId;
        this.containerName = containerName;
        this.pkeyBytes = pkeyBytes;
        this.initialExpiration = initialExpiration;
        this.intervalDuration = intervalDuration;
        this.infoBytes = infoBytes;
        this.expiration = expiration;
        this.scheduleExpression = scheduleExpression;
        this.isCalendarTimer = isCalenderTimer;
        this.isAuto = isAuto;
        this.methodName = methodName;
        this.hasTimerParam = hasTimerParam;
    }

    TimerId getTimerId() {
        return timerId;
    }
    
    String getContainerName() {
        return containerName;
    }
    
    /**
     * Any decoding failure gives null, so in getTimers such an entry never matches a non-null key.
     */
    Object getPrimaryKey(Container container) {
        try {
            return container.deserializeObject(pkeyBytes);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Throws IOException when the container no longer exists, which restoreTimer handles by
     * dropping the entry. The two branches differ only in that auto timers keep their method name
     * and Timer-parameter flag; both pass true as the persistent flag.
     */
    EJBTimer getTimer() 
            throws IOException, ClassNotFoundException {
        EJBManager ejbManager = EJBService.getEJBManager();
        Container container = ejbManager.getContainer(containerName);
        if (container == null) {
            throw new IOException("EJB container no longer exists");
        }
        if (isAuto) {
            return new EJBTimer(
                    timerId, 
                    container, 
                    container.deserializeObject(pkeyBytes), 
                    initialExpiration, 
                    intervalDuration, 
                    (Serializable)container.deserializeObject(infoBytes), 
                    expiration, 
                    scheduleExpression, 
                    isCalendarTimer, 
                    true,
                    methodName, 
                    hasTimerParam
            );
        } else {
            return new EJBTimer(
                    timerId, 
                    container, 
                    container.deserializeObject(pkeyBytes), 
                    initialExpiration, intervalDuration, 
                    (Serializable)container.deserializeObject(infoBytes), 
                    expiration, scheduleExpression, 
                    isCalendarTimer, 
                    true);
        }
    }
}

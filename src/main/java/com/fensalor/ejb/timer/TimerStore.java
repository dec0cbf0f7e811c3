package com.fensalor.ejb.timer;

import java.io.IOException;
import java.util.Collection;

/**
 * Manages the timer store of the EJB Timer Service.
 */
public interface TimerStore {

    void addTimer(TimerId timerId, TimerData timerData) throws IOException;

    void removeTimer(TimerId timerId) throws IOException;

    /**
     * Returns the stored TimerData for all timers. It is used where timers must be rebuilt from
     * the store.
     */
    Collection<TimerData> getTimers() throws IOException;

    void close() throws IOException;    
}

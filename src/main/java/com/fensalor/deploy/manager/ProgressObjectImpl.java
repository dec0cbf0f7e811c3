/*
 * Tracks the status of one deployment command and passes its progress to registered listeners. The
 * constructor starts the shared status as RUNNING with action EXECUTE for the given command.
 * Callers then record result module IDs, set the module ID to report in events, and call
 * sendMessage or sendEvent. Those calls update the status and notify a snapshot of the listeners.
 * The listener list and the result list are each guarded by locking on the list itself, while
 * status and the stopped flag are read and written without a lock.
 */
package com.fensalor.deploy.manager;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.OperationUnsupportedException;
import javax.enterprise.deploy.spi.status.ClientConfiguration;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;

public class ProgressObjectImpl implements ProgressObject {
    // using Transient to instruct serializer to ignore the property.
    private transient DeploymentStatusImpl status;
    private transient boolean stopped;
    /**
     * Module reported in every event that sendEvent builds; it stays null until setTargetModuleID
     * is called.
     */
    private transient TargetModuleID targetModuleID;
    /**
     * Keeps the order in which IDs were added and allows duplicates.
     */
    private transient List<TargetModuleID> resultTargetModuleIDs = new ArrayList<TargetModuleID>();
    private transient List<ProgressListener> progressListeners = new ArrayList<ProgressListener>();

    public ProgressObjectImpl(CommandType command) {
        status = new DeploymentStatusImpl();
        status.setCommand(command);
        status.setState(StateType.RUNNING);
        status.setAction(ActionType.EXECUTE);
    }

    public DeploymentStatus getDeploymentStatus() {
        return status;
    }

    public TargetModuleID[] getResultTargetModuleIDs() {
        TargetModuleID[] res;
        // Sizing and copying happen under one lock so a concurrent add cannot change the size in
        // between; an empty list gives a zero-length array, never null.
        synchronized (resultTargetModuleIDs) {
            res = new TargetModuleID[resultTargetModuleIDs.size()];
            resultTargetModuleIDs.toArray(res);
        }
        return res;
    }

    public void setTargetModuleID(TargetModuleID moduleID){
        this.targetModuleID = moduleID;
    }

    public void addResultTargetModuleID(TargetModuleID moduleID){
        synchronized(resultTargetModuleIDs){
            this.resultTargetModuleIDs.add(moduleID);
        }
    }
    
    public ClientConfiguration getClientConfiguration(TargetModuleID id) {
        return null;
    }

    public boolean isCancelSupported() {
        return false;
    }

    /**
     * Always throws, matching isCancelSupported returning false.
     */
    public void cancel() throws OperationUnsupportedException {
        throw new OperationUnsupportedException("Cancel unsupported");
    }

    public boolean isStopSupported() {
        return true;
    }

    public void stop() throws OperationUnsupportedException {
        // Only records the request; within this class the flag is read only by isStopped.
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void addProgressListener(ProgressListener pol) {
        synchronized (progressListeners) {
            progressListeners.add(pol);
        }
    }

    public void removeProgressListener(ProgressListener pol) {
        synchronized (progressListeners) {
            progressListeners.remove(pol);
        }
    }
    
    public void sendMessage(String msg) {
    	sendEvent(StateType.RUNNING, msg);
    }
    
    public void sendEvent(StateType state, String msg) {
        // The status is updated even when no listener is registered, so getDeploymentStatus
        // reflects the last state and message sent.
        status.setState(state);
        status.setMessage(msg);
        
        // make a copy of listeners to avoid concurrent modification exception
        ProgressListener[] listeners;
        synchronized (progressListeners){
            listeners = new ProgressListener[progressListeners.size()];
            progressListeners.toArray(listeners);
        }
        // With no listeners, no event object is built.
        if (listeners.length > 0) {
            ProgressEvent evt = new ProgressEvent(this, targetModuleID, status);
            // Listeners run on the caller's thread outside the lock, so a listener may add or
            // remove listeners; such changes take effect from the next event.
            for (ProgressListener pol : listeners) {
                pol.handleProgressEvent(evt);
            }
        }
    }

}

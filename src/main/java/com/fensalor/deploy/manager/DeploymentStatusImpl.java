/*
 * Holds the state, command, action and message of one deployment operation, each set on its own
 * through its setter. Each of the three is-methods compares the current state with one StateType
 * constant, so all three return false while no state has been set.
 */
package com.fensalor.deploy.manager;

import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.status.DeploymentStatus;

/**
 * The status of a deployment operation in progress.
 */
public class DeploymentStatusImpl implements DeploymentStatus {
    private StateType state;
    private CommandType command;
    private ActionType action;
    /**
     * Free text for the current step. It is not tied to the state, so it keeps its last value
     * until it is replaced.
     */
    private String message;

    public StateType getState() {
        return state;
    }

    public void setState(StateType state) {
        this.state = state;
    }

    public CommandType getCommand() {
        return command;
    }

    public void setCommand(CommandType command) {
        this.command = command;
    }

    public ActionType getAction() {
        return action;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCompleted() {
        return state == StateType.COMPLETED;
    }

    public boolean isFailed() {
        return state == StateType.FAILED;
    }

    public boolean isRunning() {
        return state == StateType.RUNNING;
    }
}

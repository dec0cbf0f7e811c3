/*
 * Mutable holder of a service's state code and exit code, filled in by the OSService query
 * listeners; getStateStr names the five known codes.
 */
package com.fensalor.tools.monitor;

public class ServiceState
{
    public static final int STOPPED = 0x1;
    public static final int STARTING = 0x2;
    public static final int STOPPING = 0x3;
    public static final int RUNNING = 0x4;
    public static final int INVALID = 0x5;
    
    /**
     * These defaults mean nothing has been parsed yet: the state is INVALID and the exit code is
     * 1, so normalExit stays false until an exit code of 0 is set.
     */
    public int state = INVALID;
    public int serviceExitCode = 1;
    
    public int getState()
    {
        return state;
    }
    public void setState(int state)
    {
        this.state = state;
    }
    public int getServiceExitCode()
    {
        return serviceExitCode;
    }
    public void setServiceExitCode(int serviceExitCode)
    {
        this.serviceExitCode = serviceExitCode;
    }
	public boolean normalExit() {
		return serviceExitCode == 0;
	}
	
	public String getStateStr(){
	    switch(state){
	    case STOPPED:
	        return "STOPPED";
	    case STARTING:
	        return "STARTING";
	    case STOPPING:
            return "STOPPING";
	    case RUNNING:
            return "RUNNING";
	    case INVALID:
	        return "INVALID";
	    // Any code outside 1 to 5, such as 7 parsed from a status line, ends up here.
	    default:
	        return "UNKNOW";
	    }
	}

	public String toString(){
		return "serviceState:"+getStateStr()+",exitCode:"+getServiceExitCode();
	}
    
}

/*
 * Statistics for message-driven beans. The constructor publishes the create, remove, discard,
 * committed and rolled-back counters from the base class together with two of its own: a
 * method-ready range and a count of received messages.
 */
package com.fensalor.ejb.container;

import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;

public class MessageDrivenBeanStats extends EJBStats
    implements javax.management.j2ee.statistics.MessageDrivenBeanStats
{
    /**
     * A range statistic, so addMethodReadyCount and removeMethodReadyCount move it up and down.
     */
    protected RangeStatisticImpl methodReadyCount =new RangeStatisticImpl("MethodReadyCount", "", "Number of beans in the method-ready state");
               
    protected CountStatisticImpl messageCount = new CountStatisticImpl("MessageCount", "", "Number of messages received");
	      
    public MessageDrivenBeanStats(){
	statistics = new Statistic[]{
	    createCount,
	    removeCount,
	    discardCount,
	    committedCount,
	    rolledbackCount,
	    methodReadyCount,
	    messageCount
	};
    }

    public RangeStatistic getMethodReadyCount(){
	return methodReadyCount;
    }

    public void addMethodReadyCount(){
	methodReadyCount.add();
    }

    public void removeMethodReadyCount(){
	methodReadyCount.remove();
    }

    public CountStatistic getMessageCount(){
	return messageCount;
    }

    /**
     * Each call adds one to the message count; no method here lowers it.
     */
    public void addMessageCount(){
	messageCount.add();
    }

}

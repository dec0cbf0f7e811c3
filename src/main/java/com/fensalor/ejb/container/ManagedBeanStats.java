/*
 * Publishes the inherited session counters: create, remove, invoke, discard and method-ready.
 */
package com.fensalor.ejb.container;

import javax.management.j2ee.statistics.Statistic;

public class ManagedBeanStats extends SessionBeanStats{
		
	public ManagedBeanStats(){
		statistics = new Statistic[]{
			createCount,
			removeCount,
			invokeCount,
			discardCount,
			methodReadyCount
		};
	}
}

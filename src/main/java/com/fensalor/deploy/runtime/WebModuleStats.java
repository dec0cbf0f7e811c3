/*
 * Holds four session statistics for one web module, exposed through the J2EE Stats interface and
 * through typed getters and increment methods. The statistics array fixes the order used by
 * getStatisticNames and getStatistics.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

public class WebModuleStats implements Stats, Serializable {
	private RangeStatisticImpl sessionCount = new RangeStatisticImpl("SessionCount", "", "Number of active HTTP sessions");
	private CountStatisticImpl sessionCreateCount = new CountStatisticImpl("SessionCreateCount", "", "Number of times an HTTP session is created");
	private CountStatisticImpl sessionInvalidateCount = new CountStatisticImpl("SessionInvalidateCount", "", "Number of times an HTTP session is invalidated");
	private CountStatisticImpl sessionAccessCount = new CountStatisticImpl("SessionAccessCount", "", "Number of times an HTTP session is accessed");

	/**
	 * Holds the same objects as the fields, so updates made through the add methods show in
	 * lookups by name.
	 */
	private Statistic[] statistics = new Statistic[] {
			sessionCount, sessionCreateCount, sessionInvalidateCount, sessionAccessCount
	};

	@Override
	public String[] getStatisticNames() {
		String[] names = new String[statistics.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = statistics[i].getName();
		}
		return names;
	}

	@Override
	public Statistic[] getStatistics() {
		// Cloning the array keeps callers from replacing or reordering entries, but the statistic
		// objects themselves are shared.
		return statistics.clone();
	}

	@Override
	public Statistic getStatistic(String name) {
		// Linear search by exact name, giving null when none matches; a null name throws
		// NullPointerException.
		for (int i = 0; i < statistics.length; i++) {
			if (name.equals(statistics[i].getName()))
				return statistics[i];
		}
		return null;
	}

	/**
	 * Returns the live statistic, not a snapshot.
	 */
	public RangeStatistic getSessionCount() {
		return sessionCount;
	}

	public void addSessionCount() {
		sessionCount.add();
	}

	public void removeSessionCount() {
		sessionCount.remove();
	}

	public CountStatistic getSessionCreateCount() {
		return sessionCreateCount;
	}

	public void addSessionCreateCount() {
		sessionCreateCount.add();
	}

	public CountStatistic getSessionInvalidateCount() {
		return sessionInvalidateCount;
	}

	public void addSessionInvalidateCount() {
		sessionInvalidateCount.add();
	}

	public CountStatistic getSessionAccessCount() {
		return sessionAccessCount;
	}

	public void addSessionAccessCount() {
		sessionAccessCount.add();
	}
}

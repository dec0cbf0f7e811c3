/*
 * Declares getter and setter pairs for the configuration of a SIP service. The settings cover
 * stack-properties and DAR file locations, the dispatcher class name, statistics gathering,
 * message-queue and memory thresholds, timer implementation types and intervals, dispatcher
 * thread-pool size, concurrency and congestion control, executor bypass flags, header and length
 * limits, HTTP/SIP ordering, encoding, DNS timeout and outbound proxy. The interface only stores
 * and returns values; any check or interpretation belongs to an implementation.
 */
package com.fensalor.web.sip;

public interface ISipService {

    void setSipPathName(String sipPathName);

    String getSipPathName();

    void setSipStackPropertiesFileLocation(String sipStackPropertiesFileLocation);

    String getSipStackPropertiesFileLocation();

    /**
     * This interval is a long, while every other interval and size here is an int.
     */
    void setCongestionControlCheckingInterval(long congestionControlCheckingInterval);

    long getCongestionControlCheckingInterval();

    void setDarConfigurationFileLocation(String darConfigurationFileLocation);

    String getDarConfigurationFileLocation();

    void setSipApplicationDispatcherClassName(String sipApplicationDispatcherClassName);

    String getSipApplicationDispatcherClassName();

    boolean isGatherStatistics();

    void setGatherStatistics(boolean gatherStatistics);

    int getSipMessageQueueSize();

    void setSipMessageQueueSize(int sipMessageQueueSize);

    /**
     * The interface sets no required order between a threshold and its back-to-normal counterpart,
     * so any check that one is below the other must be made by the implementation.
     */
    int getBackToNormalSipMessageQueueSize();

    void setBackToNormalSipMessageQueueSize(int backToNormalSipMessageQueueSize);

    int getMemoryThreshold();

    void setMemoryThreshold(int memoryThreshold);

    int getBackToNormalMemoryThreshold();

    void setBackToNormalMemoryThreshold(int backToNormalMemoryThreshold);

    /**
     * Timer implementation types are passed as plain Strings, so an unknown value passes this
     * interface unchecked.
     */
    String getProxyTimerServiceImplementationType();

    void setProxyTimerServiceImplementationType(String proxyTimerServiceImplementationType);

    String getSasTimerServiceImplementationType();

    void setSasTimerServiceImplementationType(String sasTimerServiceImplementationType);

    int getCanceledTimerTasksPurgePeriod();

    void setCanceledTimerTasksPurgePeriod(int canceledTimerTasksPurgePeriod);

    /**
     * The timer intervals are ints whose unit the signatures do not state.
     */
    int getBaseTimerInterval();

    void setBaseTimerInterval(int baseTimerInterval);

    int getT2Interval();

    void setT2Interval(int t2Interval);

    int getT4Interval();

    void setT4Interval(int t4Interval);

    int getTimerDInterval();

    void setTimerDInterval(int timerDInterval);

    int getDispatcherThreadPoolSize();

    void setDispatcherThreadPoolSize(int dispatcherThreadPoolSize);

    boolean isMd5ContactUserPart();

    void setMd5ContactUserPart(boolean md5ContactUserPart);

    /**
     * Concurrency mode and congestion policy are free-form Strings rather than enums, so invalid
     * names are accepted at this level.
     */
    String getConcurrencyControlMode();

    void setConcurrencyControlMode(String concurrencyControlMode);

    String getCongestionControlPolicy();

    void setCongestionControlPolicy(String congestionControlPolicy);

    /**
     * Extra parameterable headers are carried in one String, not a list, so the implementation
     * defines how it is split.
     */
    String getAdditionalParameterableHeaders();

    void setAdditionalParameterableHeaders(String additionalParameterableHeaders);

    boolean isBypassResponseExecutor();

    void setBypassResponseExecutor(boolean bypassResponseExecutor);

    boolean isBypassRequestExecutor();

    void setBypassRequestExecutor(boolean bypassRequestExecutor);

    boolean isConnectorsStartedExternally();

    void setConnectorsStartedExternally(boolean connectorsStartedExternally);

    boolean isDialogPendingRequestChecking();

    void setDialogPendingRequestChecking(boolean dialogPendingRequestChecking);

    int getCallIdMaxLength();

    void setCallIdMaxLength(int callIdMaxLength);

    int getTagHashMaxLength();

    void setTagHashMaxLength(int tagHashMaxLength);

    boolean isHttpFollowsSip();

    void setHttpFollowsSip(boolean httpFollowsSip);

    boolean isUsePrettyEncoding();

    void setUsePrettyEncoding(boolean usePrettyEncoding);

    int getDnsTimeout();

    void setDnsTimeout(int dnsTimeout);

    String getOutboundProxy();

    void setOutboundProxy(String outboundProxy);

}

/*
 * Connection pool that keeps idle resources in a QueueAdapter, FIFO or LIFO as set by system
 * property, and hands out whichever idle resource comes first without matching it to the request.
 * findResource takes an idle resource if there is one; otherwise it reserves a slot in connCount
 * and creates one, and if no slot is free it blocks on the queue. innerFreeConnection puts
 * returned resources back, and closeIdleExpired trims, expires and validates idle ones in three
 * passes.
 */
package com.fensalor.connector.cxmgr;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;

public class ConnectionPoolV2NoMatchImpl extends AbstractConnectionPoolImplV2{
	//池的可用的资源链接
	 protected QueueAdapter<ResourceHandler> idleQueue=QueueAdapter.getQueueAdapter();

	public ConnectionPoolV2NoMatchImpl(String poolName) {
		super(poolName);
	}

	/**
     * Finds an idle resouce to be reused or creates a new
     * resource if needed.
     * @return an avaialbe resouce.
     */
	@Override
    protected ResourceHandler findResource(ResourceHandler handler) throws ResourceException {
        ResourceHandler resource = null;
        // A value of 0 means no wait has happened yet; the first wait stores its start time, so
        // the wait statistic covers all waits in this call.
        long waitTimeStart =0;
        do {
            //先直接获取idleHandler资源
            resource = idleQueue.getFirst();
            if (null != resource) {
            	 stats.removeFreePoolSize(); 
            }else{
            	// Reserves a slot atomically and gives it back when the pool is full, so connCount
            	// cannot exceed maxSize.
            	if (connCount.incrementAndGet() > maxSize) {
            		// Example: with maxSize 10 and connCount 10, the increment gives 11, which is
            		// over the limit, so it is set back to 10 and the thread waits. With connCount
            		// 9, it becomes 10 and a new resource is created.
            		connCount.decrementAndGet();
            		stats.addWaitingThreadCount();
                    //资源不够用，等待，并累加时间
            		if (waitTimeStart==0) {
            			//首次等待时记录开始时间
                        waitTimeStart=System.currentTimeMillis();
            		}
            		try {
            			   //maxWaitTime为秒单位
            			   resource = idleQueue.getFirst(maxWaitTime,TimeUnit.SECONDS);
            		   } catch (InterruptedException ie) {
                           log.warning("get connection interrupted!");
                           return null;
                       } finally {
                           stats.removeWaitingThreadCount();
                       }
            		   //等待超时
                       if (resource == null) {
                    	   stats.addWaitTime( System.currentTimeMillis()-waitTimeStart);
                           throw new ResourceException( "cannot get requested resource connection" +
                                "after a timeout wait");
                       }else{
                    		// The waited-for resource has left the queue, so the free count drops.
                    		// If it proves invalid, continue jumps to the do-while condition,
                    		// which checks this same resource again before the next pass.
                    		stats.removeFreePoolSize();
                    		//等待到的资源有效则直接返回
                    		if (!checkInvalid(resource)) {
                    			stats.addWaitTime(System.currentTimeMillis()-waitTimeStart);
                    			return resource;
							}
                    		//资源无效，重新获取
                    		continue;
                       }
                 }else{
                	 // The caller's handler becomes the new resource, using the slot reserved
                	 // above; a failed create gives the slot back before rethrowing.
                	 resource = handler;
                     try {
                         resource.create();
                     } catch (Exception e) {
                         connCount.decrementAndGet();
                         throw new ResourceException(e);
                     }
                     stats.addCreateCount();
                     stats.addPoolSize();
                     return resource;
            	 }
            }
            //空闲资源校验无效则重新获取
        } while (checkInvalid(resource));
        return resource;
    }
    
    @Override
    protected void closeAllIdlesOnStop(){
        Iterator<ResourceHandler> it = idleQueue.iterator();
        while (it.hasNext()) {
            ResourceHandler resource = it.next();
            it.remove();
            stats.removeFreePoolSize();
            close(resource);
        }
    }
    
	/**
     * 将resource放进空闲队列中，放入失败则关闭
     * @param resource
     */
    @Override
    protected void innerFreeConnection(ResourceHandler resource) {
    	// The free count is raised before the offer and undone if the queue rejects the resource,
    	// which is then closed rather than kept.
    	stats.addFreePoolSize();
    	//return the connection to the pool
    	if(!idleQueue.offer(resource)){
    		stats.removeFreePoolSize();
    		close(resource);
    	}
    }
    
    /**
     * 关闭超出maxFreeSize的空闲连接、空闲超时的连接（保留minFreeSize个）以及无效的连接
     * */
    @Override
    protected void closeIdleExpired() {
    	if (log.isDebugable()) {
            log.debug("ConnectionPoolReaperTask " + poolName + " started");
        }
        // Pass one takes up to size minus maxFreeSize resources from getLast and closes them. For
        // example, 12 idle with maxFreeSize 8 closes at most 4, stopping early if the queue
        // shrinks to 8.
        int maxFreeSize = this.maxFreeSize;
        //最大可关闭元素次
        int maxCloseItems = idleQueue.size() - maxFreeSize;
        if (maxCloseItems > 0) {
            int i = 0;
            while (running && i++ < maxCloseItems &&
                    idleQueue.size() > maxFreeSize) {
                ResourceHandler resource
                    = idleQueue.getLast();

                if (resource == null)
                    break;
                close(resource);
                stats.removeFreePoolSize();
            }
        }
        
        // Pass two polls up to size minus minFreeSize resources from getLast. It closes those idle
        // longer than idleTimeOut seconds, measured from their own timestamp, and offers the
        // others back. A negative minFreeSize counts as 0, and a resource taken out of the queue
        // cannot be borrowed until it is offered back.
        int minFreeSize = this.minFreeSize;
        if (minFreeSize < 0)
            minFreeSize = 0;
        long current = System.currentTimeMillis();
        //最大可遍历检测元素次数
        int maxCheckItems = idleQueue.size() - minFreeSize;
        int i = 0;
        while (running && i++ < maxCheckItems &&
                idleQueue.size() > minFreeSize) {
        	ResourceHandler resource
                = idleQueue.getLast();
            if (resource == null)//队列为空，结束
                break;
            //空闲超时则关闭
            if (current > resource.getTimestamp() + idleTimeOut*1000) {
                close(resource);
                stats.removeFreePoolSize();
            }else{
            	//未超时的要重新放回
            	idleQueue.offer(resource);
            }
        }
        
        // Pass three polls from getFirst up to size plus one times, closing resources that
        // checkInvalidForJDBCMC reports as invalid and offering valid ones back; unlike the passes
        // above, it ignores minFreeSize.
        i = 0;
        //本轮最多检查的资源数
        maxCheckItems = idleQueue.size();
        while (running && i++ <=maxCheckItems) {
        	ResourceHandler resource= idleQueue.getFirst();
        	if(resource==null)//队列为空，结束
        		 break;
             if (checkInvalidForJDBCMC(resource)) {
                 log.info("close invalid connection " + resource
                         + " of " + poolName);
                 close(resource);
                 stats.removeFreePoolSize();
             }else{
            	 //有效的要重新放回
             	idleQueue.offer(resource);
             }
         }

        if (log.isDebugable()) {
            log.debug("After ConnectionPool " + poolName + " reaper "
                    + idleQueue.size());
        }
    }
}

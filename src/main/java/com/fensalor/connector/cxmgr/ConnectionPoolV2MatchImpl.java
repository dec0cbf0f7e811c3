/*
 * Connection pool whose idle resources sit in a skip list keyed by an increasing stamp, so
 * iteration runs from the earliest returned to the latest, and a borrower takes the first idle
 * entry its handler's matchConnection accepts. findResource scans without a lock, then locks the
 * pool to rescan newer entries, reserve a slot or wait. innerFreeConnection inserts returned
 * resources and wakes waiters. Entries are claimed through a used flag set by compare-and-set, so
 * a borrower and closeIdleExpired cannot both take one.
 */
package com.fensalor.connector.cxmgr;

import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.resource.ResourceException;

/**
 * 使用基于ConcurrentSkipListMap的空闲资源表实现的连接池，
 * 获取连接时按matchConnection匹配空闲资源
 */
public class ConnectionPoolV2MatchImpl extends AbstractConnectionPoolImplV2{
	protected ConcurrentSkipListMap<Long, IdleResource> idleSkipList=new ConcurrentSkipListMap<Long, IdleResource>();
	//有序跳表的时间戳，递增生成，按放入顺序升序排列
	private AtomicLong timeStamp=new AtomicLong(0);
	
	public ConnectionPoolV2MatchImpl(String name) {
		super(name);
	}
	
	/**
	 * 空闲资源
	 *
	 */
	static class IdleResource{
		Long timeStamp;
		ResourceHandler resource;
		//用来给监测线程标识是否被消费
		AtomicBoolean used=new AtomicBoolean(false);
		public IdleResource(Long timeStamp, ResourceHandler resource) {
			this.timeStamp = timeStamp;
			this.resource = resource;
		}
		/**
		 * Returns true to exactly one caller: the plain read skips the CAS for entries already
		 * taken, and compareAndSet settles races between threads that both saw false.
		 */
		public boolean markAsUsed(){
			if (used.get()) {
				//已被标记为消费
				return false;
			}else{
				return used.compareAndSet(false, true);
			}
		}
	}
	
	/**
     * Finds an idle resouce to be reused or creates a new resource if needed.
     * @return an avaialbe resouce.
     */
	@Override
    protected ResourceHandler findResource(ResourceHandler handler) throws ResourceException {
        ResourceHandler resource = null;
        long waitTimeStart = System.currentTimeMillis();
        long elapsedTime = 0;
        // maxWaitTime is in seconds here; a value of 30 gives a 30000 ms budget shared by all
        // waits in this call.
        long maxWaiTimeInMillis=maxWaitTime*1000;
        do {
            resource = null;
            //上次遍历到的最后一个时间戳
            Long lastTimeStamp=0L;
            Iterator<IdleResource> iterator=idleSkipList.values().iterator();
            //优先遍历
            while (iterator.hasNext()) {
    			IdleResource value = iterator.next();
    			//链表上只有清理未使用的才有可能已被标记为消费的
    			if (!value.used.get()&&handler.matchConnection(value.resource)&&value.markAsUsed()) {
    				resource=value.resource;
        			//成功标记CAS消费，直接删除当前元素
        			iterator.remove();
    				break;
    			}
    			lastTimeStamp=value.timeStamp;
    		}
            //直接匹配
            if (null != resource) {
            	stats.removeFreePoolSize();
            }else{
            	//未遍历到匹配的链接，需要锁住来保证
                synchronized (this) {
                	// innerFreeConnection inserts before calling notifyAll under this same
                	// monitor, so a resource freed between this scan and the wait still wakes this
                	// thread.
                	while(true){
                		//遍历tail
                        iterator=idleSkipList.tailMap(lastTimeStamp, false).values().iterator();
                        while (iterator.hasNext()) {
                			IdleResource value = iterator.next();
                			//链表上只有清理未使用的才有可能已被标记为消费的
                			if (!value.used.get()&&handler.matchConnection(value.resource)&&value.markAsUsed()) {
                				resource=value.resource;
                    			//成功标记CAS消费，直接删除当前元素
                    			iterator.remove();
                				break;
                			}
                			lastTimeStamp=value.timeStamp;
                		}
                        if (null != resource) {
                        	stats.removeFreePoolSize();
                        	break;
                        }else{
                        	// Checking the budget first means the wait below never gets a timeout
                        	// of 0, which would block with no limit.
                        	if (elapsedTime >= maxWaiTimeInMillis) {
                                throw new ResourceException( "cannot get requested resource connection after a timeout wait");
                            }
                        	
                            //未达到最大连接数时预留一个连接名额
                            if (connCount.get() < maxSize) {
                                //connCount累加，增加一个连接空间
                                connCount.incrementAndGet();
                                // Leaving with resource still null sends control to the create
                                // step, which uses the slot just reserved.
                                break;
                            }

                            stats.addWaitingThreadCount();
                            try {
                                // Example: a 30000 ms budget with 12000 ms already spent waits at
                                // most 18000 ms, and only this wait's share is added to the wait
                                // statistic.
                                wait(maxWaiTimeInMillis - elapsedTime);
                                long tmp = System.currentTimeMillis() - waitTimeStart;
                                stats.addWaitTime(tmp - elapsedTime);
                                elapsedTime = tmp;
                                
                            } catch (InterruptedException ie) {
                                log.warning("get connection interrupted!");
                                return null;
                            } finally {
                                stats.removeWaitingThreadCount();
                            }
                        }
                	}
                }
            }
          //未发现匹配的空闲链接并且connCount +1,此时创建总资源连接
            if(null == resource) {
            	// The caller's own handler becomes the new pool resource; if create fails, the
            	// reserved slot is released before the error is rethrown.
            	resource = handler;
            	try {
                    resource.create();
                } catch (Exception e) {
                	connCount.decrementAndGet();
                    throw new ResourceException(e);
                }
            	 stats.addCreateCount();
            	 stats.addPoolSize();
            	 // A new resource is returned without the validity check applied to reused ones.
            	 return resource;
            }
        } while (checkInvalid(resource));
        return resource;
    }
    
	/**
     * 将空闲资源按时间戳放进跳表中
     * @param resource
     */
    @Override
    protected void innerFreeConnection(ResourceHandler resource) {
    	stats.addFreePoolSize();
    	//return the connection to the pool
    	Long ts = timeStamp.incrementAndGet();
    	// incrementAndGet gives each entry a unique, increasing key, so iteration order is return
    	// order.
    	idleSkipList.put(ts, new IdleResource(ts, resource));
    	//唤醒等待连接的线程
    	synchronized (this) {
			this.notifyAll();			
		}
    }

	/**
     * 关闭所有空闲连接
     */
    @Override
    protected void closeAllIdlesOnStop() {
        Iterator<IdleResource> it = idleSkipList.values().iterator();
        while (it.hasNext()) {
        	IdleResource idleResource = it.next();
            it.remove();
            stats.removeFreePoolSize();
            close(idleResource.resource);
        }
    }
    
    
    /**
     * 按时间戳顺序遍历有序跳表，关闭空闲超时的连接（保留minFreeSize个）以及无效的连接
     * */
    @Override
    protected void closeIdleExpired() {
    	if (log.isDebugable()) {
            log.debug("ConnectionPoolReaperTask " + poolName + " started");
        }
    	
    	 int minFreeSize = this.minFreeSize;
         if (minFreeSize < 0)
             minFreeSize = 0;
         long current = System.currentTimeMillis();
    	
         // Example: 10 idle entries and minFreeSize 3 allow at most 7 entries to be checked,
         // oldest first, and closing stops once 3 remain; a negative minFreeSize counts as 0.
         int maxCheckItems=idleSkipList.size() - minFreeSize;
         int i = 0;
         Iterator<IdleResource> it=idleSkipList.values().iterator();
         while( running&& i++ < maxCheckItems&&idleSkipList.size()>minFreeSize&&it.hasNext()){
        	 IdleResource idleResource=it.next();
        	 // idleTimeOut is in seconds and is compared with the resource's own timestamp, not
        	 // the skip-list key; with a value of 60, the resource closes once it is more than
        	 // 60000 ms past that timestamp.
        	 ResourceHandler resource = idleResource.resource;
             //空闲超时且未被消费的资源关闭
             if (current > resource.getTimestamp() + idleTimeOut*1000&&!idleResource.used.get()&&idleResource.markAsUsed()) {
            	 //直接移除当前并关闭
            	 it.remove();
                 close(resource);
                 stats.removeFreePoolSize();
             }
         }
         
         // The validity pass checks all remaining entries and ignores minFreeSize;
         // checkInvalidForJDBCMC returning true marks a connection to close.
         i = 0;
         //本轮最多检查的资源数
         maxCheckItems = idleSkipList.size();
         it=idleSkipList.values().iterator();
         while( running&& i++ <= maxCheckItems&&it.hasNext()){
        	 IdleResource idleResource=it.next();
        	 ResourceHandler resource = idleResource.resource;
        	 if(resource==null)
        		 break;
             if (checkInvalidForJDBCMC(resource)&&!idleResource.used.get()&&idleResource.markAsUsed()) {
                 log.info("close invalid connection " + resource + " of " + poolName);
            	 //直接移除当前并关闭
            	 it.remove();
                 close(resource);
                 stats.removeFreePoolSize();
             }
         }

        if (log.isDebugable()) {
            log.debug("After ConnectionPool " + poolName + " reaper "
                    + idleSkipList.size());
        }
    }
}

/*
 * Keeps one process-wide, lock-free queue of idle Selectors for NioConnectionImpl's read and write
 * loops: poll borrows a queued selector or opens a new one, and offer hands it back.
 */
package com.fensalor.web.http.tcp;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NioSelectorPool
{
    private static NioSelectorPool instance = new NioSelectorPool();

    private ConcurrentLinkedQueue<Selector> backQueue = new ConcurrentLinkedQueue<Selector>();

    private NioSelectorPool(){

    }

    public static NioSelectorPool getInstance(){
        return instance;
    }

    public boolean offer(Selector sc) {
        return backQueue.offer(sc);
    }

    public Selector poll() throws IOException {
        Selector s = backQueue.poll();
        if(s == null){
            // Opening selectors is serialized
            synchronized (Selector.class) {
                s = Selector.open();
            }
        }
        return s;
    }
    
    /**
     * Closes only selectors currently queued; any that are still borrowed stay open.
     */
    public void stop() {
        Selector s = null;
        while ( (s = backQueue.poll()) != null ) {
            try {
                s.close();
            }catch ( IOException e ) {
                /*Ignore*/
            }
        }
    }
}

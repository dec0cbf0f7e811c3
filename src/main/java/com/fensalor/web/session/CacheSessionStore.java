/*
 * Stores session bytes and update IDs in memcached, while session expiry times are tracked only in
 * a local concurrent map. Memcached entries are written with expiry 0, so expiry is judged by
 * computeExpiredSessions from the map. The map is saved to a file named after the store under the
 * store/http_sessions directory when close is called, and reloaded by init from the constructor.
 * The file holds a five-byte magic header, then per session an 8-byte little-endian expiry, the ID
 * bytes and a newline terminator.
 */
package com.fensalor.web.session;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.rubyeye.xmemcached.MemcachedClient;

public final class CacheSessionStore extends SessionStoreAbstract {

    private MemcachedClient memcachedClient;
    private Map<String, Long> sessionExpireTimeRecorder = Utils.concurrentMap();
    private String name;
    private String directory = "store/http_sessions";
    private File dir = null;
    /** 
     * |String|String|
     * Use this as a seperate
     */
    private static final byte TERMINATOR = (byte)((int)'\n'); 
    private static final byte[] MAGIC = {'E','X','P','I','E',};
    private Logger logger = null;

    /**
     * Fails with a RuntimeException if the store directory cannot be created, before any saved
     * expiry records are loaded.
     */
    public CacheSessionStore(String name,MemcachedClient memcachedClient) {
        this.memcachedClient = memcachedClient;
        this.name = name;
        this.logger = Logger.getLogger(CacheSessionStore.class.getName() + "." + name);
        dir = Config.getFile(directory);
        dir.mkdirs();
        if ((!dir.exists()) || (!dir.isDirectory())) {
            throw new RuntimeException("Unable to create directory "+dir);
        }
        init();
    }

    /**
     * Reads the saved record file byte by byte into a buffer and hands each completed record to
     * loadSessionMetaInfo. Read errors are logged and whatever was loaded so far is kept.
     */
    private void init(){
        File f = new File(dir,name);
        if(f.exists()){
            InputStream bis = null;
            try{
                FileInputStream fis = new FileInputStream(f);
                bis = new BufferedInputStream(fis);
                readMagic(bis);
                ByteBuffer buffer = ByteBuffer.allocate(50);
                int longLength = 8;
                int b;
                while((b=bis.read())!=-1){
                    if(b != TERMINATOR){
                        buffer.put((byte)b);
                    }else{
                        // A newline counts as a terminator only after the 8 expiry bytes and at
                        // least one ID byte have been collected. Before that it is part of the
                        // expiry value, for example a time whose low byte is 0x0A, so it is kept
                        // as data.
                        if(buffer.position()>longLength){
                            loadSessionMetaInfo(buffer);
                            buffer.clear();
                        }else{
                            buffer.put((byte)b);
                            continue;
                        }
                    }
                }
            }catch(FileNotFoundException fileNotFound){
                logger.error("",fileNotFound);
            }catch(IOException ioe){
                logger.error("",ioe);
            }finally{
                if(bis!=null) try{bis.close();}catch(IOException e){}
            }
        }
    }

    /**
     * Rewrites the record file from the current map. If no sessions are recorded, an existing file
     * is left untouched.
     */
    public void close() throws IOException{
        if(!sessionExpireTimeRecorder.isEmpty()){
            File f = new File(dir,name);
            if(f.exists())f.delete();
            OutputStream os = null;
            try{
                os = new BufferedOutputStream(new FileOutputStream(f));
                writeMagic(os);
                Set<Map.Entry<String,Long>> sessionExpirationSet = sessionExpireTimeRecorder.entrySet();
                String sessionID = null;
                Long expireTime = null;
                for(Map.Entry<String,Long> entry:sessionExpirationSet){
                    sessionID = entry.getKey();
                    expireTime = entry.getValue();
                    storeSessionMetaInfo(os,sessionID,expireTime);
                    // Terminator follows each record so init can split records.
                    os.write(TERMINATOR);
                }
            }catch(IOException ioe){
                logger.warning("Fail to save session's expiration time",ioe);
            }finally{
                if(os!=null){os.close();}
            }
        }
    }

    /**
     * Returns IDs whose recorded expiry, in epoch milliseconds, is strictly earlier than now.
     */
    public List<String> computeExpiredSessions() throws IOException{
        long currentTime = System.currentTimeMillis();
        List<String> expireSessionList = Utils.newList();
        for(Map.Entry<String,Long> timeRecorder:sessionExpireTimeRecorder.entrySet()){
            if(timeRecorder.getValue()<currentTime){
                expireSessionList.add(timeRecorder.getKey());
            }
        }
        return expireSessionList;
    }

    public byte[] loadSessionData(String id) throws IOException{
        try{
            return (byte[])memcachedClient.get(id);
        }catch(Exception e){
            throw new IOException("Loading session "+e.getMessage(),e);
        }
    }

    public void removeExpiredSessions() throws IOException{
    }

    public void removeSessionData(String id) throws IOException{
        try{
            // The local expiry entry is dropped only after the memcached delete returns without
            // throwing.
            memcachedClient.delete(id);
            sessionExpireTimeRecorder.remove(id);
        }catch(Exception e){
            throw new IOException("Removing session "+e.getMessage(),e);
        }
    }

    public void removeSessionDataAsync(String id) throws IOException {
        try{
            // Sends the delete without waiting for a server reply, then forgets the local expiry.
            memcachedClient.deleteWithNoReply(id);
            sessionExpireTimeRecorder.remove(id);
        }catch(Exception e){
            throw new IOException("Removing session "+e.getMessage(),e);
        }

    }
    public void storeSessionDataAsync(String id ,long expiryTime, byte[] data) throws IOException{
        try{
            // Expiry 0 lets memcached keep the entry; the recorded expiryTime is the only expiry
            // tracked.
            memcachedClient.setWithNoReply(id, 0, data);
            sessionExpireTimeRecorder.put(id, expiryTime);
        }catch(Exception e){
            throw new IOException("Storing session "+e.getMessage(),e);
        }
    }

    public void storeSessionData(String id , long expiryTime, byte[] data) throws IOException{
        try{
            // Same as the async variant but waits for the memcached set before recording the
            // expiry.
            memcachedClient.set(id, 0, data);
            sessionExpireTimeRecorder.put(id, expiryTime);
        }catch(Exception e){
            throw new IOException("Storing session "+e.getMessage(),e);
        }

    }

    public void refresh() throws IOException{}

    public Collection<String> findAllSessions() {
        // Read-only view of the live key set, so it reflects later stores and removals.
        return Collections.unmodifiableCollection(sessionExpireTimeRecorder.keySet());
    }

    private void loadSessionMetaInfo(ByteBuffer bytes){
        int longLength = 8;
        // Position minus the 8 expiry bytes gives the ID length; the ID starts at offset 8 of the
        // backing array.
        int seperator = bytes.position() - longLength;
        String id = new String(bytes.array(),longLength, seperator);
        long expire = 0;
        for (int i = 0; i < longLength; i++) {
            // Rebuilds the expiry little-endian: byte i supplies bits 8*i to 8*i+7, reversing
            // storeSessionMetaInfo.
            expire = expire | ((0xFF & (long) bytes.get(i)) << (8 * i));
        }
        sessionExpireTimeRecorder.put(id, expire);
    }

    private void storeSessionMetaInfo(OutputStream bos,String sessionID,long expireTime) throws IOException{
        byte[] temp = new byte[8];
        for (int i = 0; i < temp.length; i++) {
            // Example: 0x0102 is written as {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
            temp[i] = (byte) ((expireTime >> (8 * i)) & 0xFF);
        }
        bos.write(temp);
        // Uses the platform default charset, as does the String decoding in loadSessionMetaInfo.
        bos.write(sessionID.getBytes());
    }

    private void readMagic(InputStream bis) throws IOException{
        for(int i=0;i<MAGIC.length;i++){
            // At end of file read returns -1, which as a byte matches none of the magic letters,
            // so a truncated header is rejected too.
            if(((byte)bis.read())!=MAGIC[i]){
                throw new RuntimeException(name+" is not a legal session expire time record file");
            }
        }
    }

    private void writeMagic(OutputStream bos) throws IOException{
        bos.write(MAGIC);
    }
    
    public String loadSessionUpdateId(String id)throws IOException{
        try{
            return (String)memcachedClient.get(getUpdateIdKey(id));
        }catch(Exception e){
            throw new IOException("Loading session "+e.getMessage(),e);
        }
    }
    
    public void removeSessionUpdateId(String id) throws IOException{
        try{
            memcachedClient.delete(getUpdateIdKey(id));
        }catch(Exception e){
            throw new IOException("Loading session "+e.getMessage(),e);
        }
    }
    
    private String getUpdateIdKey(String id){
        // Update IDs live under the session ID plus the "_update" suffix, separate from the
        // session data key.
        return id+"_update";
    }

    public void storeSessionUpdateId(String sessionId, long expire, String updateId) throws IOException {
        try {
            memcachedClient.set(getUpdateIdKey(sessionId), 0, updateId);
        } catch (Exception ex) {
            throw new IOException("Loading session " + ex.getMessage(), ex);
        }
    }
    
}

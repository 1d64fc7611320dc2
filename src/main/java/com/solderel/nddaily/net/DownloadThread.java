/*
 * Downloads one byte range, from start to end inclusive, of a URL into a RandomAccessFile and
 * reports each state change to its DataDownloadThread manager through addConnected, addFinished,
 * addPaused and addDisconnected. startThread sets canContinue and runs run on a new thread.
 * pauseThread clears canContinue so the read loop stops and the part reports paused. A timeout or
 * an early end of stream makes run call startThread again, which resumes at start+completed. An
 * IOException also retries, but it uses up connectionFailedCount. setManager must be called before
 * run, because run always uses manager; setDest must be called before any data is read.
 */
package com.solderel.nddaily.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

class DownloadThread implements Runnable, Serializable
{
	private transient DataDownloadThread manager;//下载对象
	private URL src;//下载地址
	private long start;//开始字节
	/**
	 * The range is inclusive, so the part length is end-start+1, e.g. start 1000 and end 1999 give
	 * 1000 bytes.
	 */
	private long end;//结束字节
	/**
	 * Counts the bytes already written for this range. The next byte goes to file offset
	 * start+completed.
	 */
	private long completed;//完成字节
	private SocketAddress proxyAddr;//代理地址
	
	private transient Thread thread;
	/**
	 * Stays false until startThread sets it. If run is called without startThread, the part only
	 * reports paused.
	 */
	private boolean canContinue;//是否可以继续
	
	private transient BufferedInputStream bin;
	private transient RandomAccessFile dest;
	
	/**
	 * I/O errors and statuses other than 200 or 206 count against this budget; after 20 failures the
	 * part reports paused instead of reconnecting.
	 */
	private int connectionFailedCount = 20;

	public DownloadThread(URL url, SocketAddress proxyAddr, long start, long end)
	{
		this.src = url;
		this.start = start;
		this.end = end;
		this.proxyAddr = proxyAddr;
	}

	public void setManager(DataDownloadThread download)
	{
		manager = download;
	}

	public void setDest(RandomAccessFile dest)
	{
		this.dest = dest;
	}

	public void run()
	{
        boolean isConnected = false;
        
        // A part that is already complete reports connected and finished without opening a
        // connection, so the manager's counts still add up.
        if(completed == end-start+1)
        {
            manager.addConnected();
            manager.addFinished();
        }
        else
        {try
        {
            URLConnection conn;
            if(proxyAddr != null) {
            	conn = src.openConnection(new Proxy(Proxy.Type.HTTP, proxyAddr));
            } else {
            	conn = src.openConnection();
            }
            
            //判断是否支持断点续传
            if (manager.isResumeSupported()) {
            	conn.setConnectTimeout(10000);//设置连接超时10秒
            }//否则,从头开始
            else {
            	// Without resume support the part starts again from its first byte and rewrites
            	// what it had.
            	completed = 0;
            }

            // For example, start 1000, completed 200 and end 1999 send "bytes=1200-1999".
            conn.setRequestProperty("Range", "bytes=" + (start+completed) + "-" + end);
            
            if (manager.isResumeSupported()) {
            	// With resume support, a stalled read times out after 3 seconds and the
            	// SocketTimeoutException handler below reconnects.
            	conn.setReadTimeout(3000);//设置读取超时3秒
            }

            if(!canContinue)
            {                
                manager.addPaused();
            }
            else
            {
            	//取HTTP响应状态码
                int response = ((HttpURLConnection)conn).getResponseCode();
                if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL)
                {                	               	
                	//创建支持缓冲的读取流
                    bin = new BufferedInputStream(conn.getInputStream());
                    manager.addConnected();
                    isConnected = true;
                    
                    byte[] buffer = new byte[1024];
                    int len; 
                    /*read data from network and write to file*/
                    while(canContinue && ((len = bin.read(buffer))!=-1)) 
                    {
                        // The seek and the write must happen as one step on the file pointer.
                        // Otherwise another thread that locks the same dest could move the pointer
                        // in between.
                        synchronized(dest)
                        {
                            dest.seek(start + completed); 
                            dest.write(buffer,0,len);
                            completed = completed + len;                        
                        }
                    }
                             
                    /*close connection if loop ends*/
                    if(canContinue)
                    {
                        /*be sure it is finished successfully*/
                        if(completed == end-start+1)
                        {
                            manager.addFinished();
                        }
                        else
                            /*stream ended early, reconnect*/
                        {
                            // The stream ended before byte end, so a new thread resumes from
                            // start+completed. Returning skips bin.close here because startThread
                            // closes bin.
                            manager.addDisconnected();
                            startThread();
                            return;
                        }
                    }
                    else
                    {
                        manager.addPaused();
                    }
                    bin.close(); 
                }
                else
                {                    
                    // Any other status counts against connectionFailedCount, as an I/O error does.
                    throw new IOException("HTTP response " + response);
                }
            }
        }
        catch(SocketTimeoutException e)
        {
            // Timeouts do not touch connectionFailedCount, so they retry for as long as
            // canContinue holds.
            if(canContinue)
            {
                // addDisconnected is reported only after addConnected was reported in this run,
                // which keeps the two counts paired.
                if(isConnected)
                {
                    manager.addDisconnected();
                }
                startThread();
            }
            else
            {
                // A part that never connected first reports connected and then paused, so the
                // manager sees the same pair as it would for a connected part.
                if(!isConnected)
                {
                    manager.addConnected();                        	
                }
                manager.addPaused();
            }
            e.printStackTrace();
        }
        catch(IOException e)
        {
        	// Starting from 20, the first 19 failures reconnect and the 20th reports paused.
        	connectionFailedCount --;
            if(canContinue && connectionFailedCount > 0)
            {
                if(isConnected)
                {
                    manager.addDisconnected();
                }
                startThread();
            }
            else
            {
                if(!isConnected)
                {
                    manager.addConnected();                        	
                }
                
                manager.addPaused();
            }

            e.printStackTrace();
        }}
	}

    /**
     * Each reconnect runs on a new thread; the old thread returns right after calling this. The
     * previous stream is closed first.
     */
    public void startThread()
    {
        try
        {
            if(bin!=null)
            {
            	bin.close();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        canContinue = true;
        thread = new Thread(this); //restart the downloading thread
        thread.start();
    }

    public void pauseThread()
    {
        // No read loop is running to report the pause, so it is reported here.
        if(!canContinue)
        {
            manager.addConnected();
            manager.addPaused();
        }
        else
        {
            canContinue = false;
            // A finished part has no loop left to see canContinue, so the pause is reported at
            // once.
            if(completed == end-start+1)
            {
                manager.addConnected();
                manager.addPaused();
            }
        }
    }

    public long getCompleted()
    {
        return completed;
    }
}

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * Worker thread running a connection state machine: takes buffers from the request queue, fills
 * them with responses and pushes them back.
 */
public final class NetworkStreamThread extends Thread 
{
	private boolean stopRequested; //stop all work and close thread
	private boolean flushRequested; //abort the in-process transfer
	private boolean enabled;
	private int requestCount = 0; //server logging 
	private boolean failed;
	private RequestQueue requestQueue;
	private Resizable progressReporter;
    private StreamPlayer eventSink; //progress reports, etc

    private int connectStart; //time of connect request
    private int connectEnd; //time that connect finished
    private int lastReadTime; //time of last body read
    private int firstByteDelay = -1; //time to first response
    private int totalTime = -1; //time to last body byte
    private int lastKeepAlive = 0; //time the last keepalive was sent

    private long readStartTime = 0; //time when we started gobbling response
    private long firstResponseLimit = 0; //max number of millis to gobble the first response 
    private long throughput = -1;     //response throughput in bits/sec
    private long bytesRead = 0;       //total bytes read from first byte to last of response
    private long elapsedMillis = 0;   //time spent reading the response

	private long sampleBandwidthBits = 0;
	private long sampleBandwidthStart = 0; //tracks the very beginning of each sample window
	private long sampleBandwidthDuration = 0;

	private long lastReceivedTime = 0;
	private boolean sampleBandwidthReadBytesFromThisWindow = false;

	private long sampleTimeDuration = 0;
	private long sampleTimeBits = 0;

    /**
     * Static and shared by all instances; set on the first elapsedTime call.
     */
    private static long firstAbsoluteTime; // allows relative-0 clock to always be positive
	
    /**
     * Reset to 0 on each stream open, so the resetWhacker budget applies per stall.
     */
    private int whackerResetCount = 0; // how many times we've reset the connection

	/**
	 * Sent as br when the bitrate is overridden.
	 */
	public int bitrate = 999999;
	private boolean apnDisabled = false; //set once the APN lookup class is missing

    // STATEMACHINE  -- IO
    private int state = 0;
    private Buffer responseReader = null;
    private Connection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private int contentLength = 0;
    private int bytesDone = 0;
    // /STATEMACHINE  -- IO

    // STATEMACHINE -- MISC
    private boolean usesHttp; //eg http vs socket vs ssl
    private boolean keepAlive;  //true if keepalive available
    private boolean cancelRequested;
    // Disable error events sent to the player during startup.
    private boolean notifyErrors = true;
    // /STATEMACHINE -- MISC

    // STATEMACHINE -- CONFIG
    private int readChunk; //read X bytes at a time
    private int maxHeadersLen;
    private int yieldMillis; //if not 0, then sleep this many millis after each read()
    private boolean streamingEnabled;
    private boolean pipelineEnabled;
    private boolean interruptible;
    private int cancelThreshold;
    // /STATEMACHINE -- CONFIG
	
	private int connectDuration = -1;
    
    private int sessionNumber = 0;
    
	private int viewedMillis = 0; //accumulated and reported as MILLIS::VIEWED
	private long readingSince; //if body.read() is going on, note when it started.  For feedback
	private long idleSince; //if not reading, note when we went idle.  For feedback
	
    public NetworkStreamThread(RequestQueue requestQueue,
            StreamPlayer eventSink, 
			Resizable progressReporter)
    {
		this.requestQueue = requestQueue;
		this.progressReporter = progressReporter;
        this.eventSink = eventSink;
    }

    private static boolean isBitrateOverridden() {
        // VBR support alone turns the override on.
        return Config.getBoolean("BITRATE::OVERRIDE",false) || isVbrSupported();
    }

	public String toString()
	{
		return "";
	}
		

    //allows player or other thread to stop, go, or die
    public synchronized void setEnabled(int enabled) {
		// Any nonzero value enables; notify wakes the idle wait so the change takes effect at
		// once.
		this.enabled = enabled != 0;
        this.notify();
    }

    public int getEnabled() {
        return enabled?1:0;
    }	
    
	public void startWorker() {
		this.start();
	}

	/**
	 * Handled on the worker thread at its next pass, before the state advances.
	 */
	public void requestFlush() { // asks the worker thread to abort the current transfer
		synchronized (this) {
			flushRequested = true;
			notify();
		}
	}
	
	
	/**
	 * The worker returns at its next check, and its finally block closes the connection.
	 */
	public void requestStop() { // used to stop the worker thread
		synchronized (this) {
			stopRequested = true;
			notify();
		}
	}
	
    /* STATE MACHINE THREAD */
	public void run() {
		try {
			for(;;) {
					if (stopRequested) return;
				
				boolean flush;
				boolean enabled;
                synchronized (this) {
					if (stopRequested) return;
						
					int now = elapsedTime();
					// Busy: no wait, only the keepalive clock is refreshed. Otherwise, send a
					// keepalive at most every 5000 ms, then wait 1 s (enabled but failed, retrying
					// afterwards) or up to 5 s (disabled), unless notified first.
					if( flushRequested || cancelRequested || (this.enabled && !failed) ) {
						lastKeepAlive = now;
					} else {
                        try {
                            if (now - lastKeepAlive >= 5000) {
                                lastKeepAlive = now;
                                sendKeepAlive(); //only when idle
                            }
                        	if ( this.enabled ) {
								failed = false; //clear the failed state
								this.wait(1000);
                        	}
							else {
								this.wait(5000);
							}
                        } catch (InterruptedException exp) {
                        }
						//restart the bandwidth sample window
						lastReceivedTime = sampleBandwidthStart = elapsedTime();
						sampleBandwidthReadBytesFromThisWindow = false;
                    }
                
					// Read and cleared under the lock, so a flush requested after this point is
					// kept for the next pass.
					flush = flushRequested;
                    flushRequested = false;
					enabled = this.enabled;
				}
					
				if (stopRequested) return;
				
				try {
					if( flush ) {
						requestAbort();
					}
                    // A pending cancel keeps the machine running while disabled so the current
                    // body can drain.
                    if (cancelRequested || enabled) {
                        advanceState();
                    }
                } 
                
                catch(Throwable exp) {
                    closeConnection();
                }
				
			}

		} finally {
			closeConnection();
		}
		
	}
	//end SM THREAD

    //SM
    private void advanceState() {
        try {
            //0: connect (and build the url)
            //1: send request over a socket
            //2: take a buffer from the queue
            //3: open the response stream
            //4: read response headers (socket only)
            //5: prepare the buffer for the body
            //6: send the next pipelined request if possible
            //7, 8: read the body
            switch(state) {
                case 0: { //connect here
					closeConnection(); //close any leftover connection first
                    connectStart = elapsedTime();                    
                    // buildUrl sets usesHttp as a side effect, and for http it also builds the
                    // stats query, which counts a request; states 1 and 3 depend on both.
                    connection = Connector.open(appendApnParams(buildUrl()),Connector.READ_WRITE,true);
                    connectEnd = elapsedTime();
                    connectDuration = connectEnd - connectStart;

                    keepAlive = false;
                    cancelRequested = false;
                    state = 1;
                    break;
                }
                case 1: {
					if (!usesHttp) 
    				{
						// try grow rcv bufs
						int rcvBufLen;
						if ((rcvBufLen = Config.getInt("SOCKET::RCV::BUF::LEN",-1)) > 0)
						{
							((SocketConnection)connection).setSocketOption(SocketConnection.RCVBUF, rcvBufLen);
						}

						// these operations must happen after connection is established
						if (outputStream == null)
						{
							// Reused across requests on a kept-alive connection; closeConnection
							// nulls it.
							outputStream = ((OutputConnection)connection).openOutputStream();
						}
	
				        outputStream.write(buildRequest());
				        outputStream.flush();
						sampleBandwidthReadBytesFromThisWindow = false;
					}
                    state = 2;
                    break;
                }
                case 2: {
                    if (responseReader == null) {
                        responseReader = (Buffer)requestQueue.poll();
                    } else {
                        responseReader.recycle(); //clear for the next response
                    }
                    // Queue empty: state stays 2 and failed makes the loop idle for 1 s before
                    // retrying.
                    if (responseReader == null) {
						failed = true;
                    }
                    else {
                        state = 3;
                    }
                    
                    break;
                }
                case 3: {
                    if (usesHttp) {
                        HttpConnection http = (HttpConnection)connection;
                        http.getResponseCode();
                        
                        // -1 when the length is unknown.
                        contentLength = (int)http.getLength();
                        
                        inputStream = http.openInputStream();
						firstByteDelay = elapsedTime() - connectStart;
                        bytesDone = 0; //and count body
                        state = 5;
                    }
                    else {
                        if (inputStream == null) { 
                            inputStream = ((StreamConnection)connection).openInputStream();
                        }
                        contentLength = -1; //not known until the headers are read

                        state = 4;
                    }
                    
					if (inputStream != null)
					{
						// A stream open ends the stall, so the reset budget starts over.
						whackerResetCount = 0;
					}
					
                    updateAutodetect();  break;
                }
                case 4: { //without content header
					bytesRead = 0;
					elapsedMillis = 0;
                    firstResponseLimit = Config.getInt("MaxTimeToReadFirstResponse",0);
                    readStartTime = System.currentTimeMillis();
                    maxHeadersLen = Config.getInt("NET::MAX::HEADERS::LEN",512);
                    streamingEnabled = Config.getBoolean("STREAMING::ENABLED",true);
                    pipelineEnabled = Config.getBoolean("PIPELINE::ENABLED",true);
                    interruptible = Config.getBoolean("INTERRUPTIBLE",true);
                    cancelThreshold = Config.getInt("SOCKET::CANCEL::THRESHOLD",80);
                    
                    // Headers are parsed only from what this read brought in; a null line throws
                    // IOException, which closes the connection below.
                    readBytes(maxHeadersLen); //burst it in
                    
					firstByteDelay = elapsedTime() - connectStart;
					
					String line;
                    keepAlive = false;
                    for(;;) {
                        line = responseReader.readLine(); //may return null if EOF
                        if(line == null) throw new IOException();
                        if( line.length() == 0) {
                            break;
                        }
                        line = line.toLowerCase();
                        
                        // 15 is the length of "content-length:". Only the first such header is
                        // used; without one, contentLength stays -1.
                        if (contentLength < 0 && line.startsWith("content-length:")) {
                            contentLength = Integer.parseInt(line.substring(15).trim());
                        }
                        else if (streamingEnabled && line.startsWith("connection:")) {
                            // After lowercasing, "connection: keep-alive" has "keep" at index 12;
                            // index 0 is never a match.
                            keepAlive = line.indexOf("keep") > 0;
                        }
                    }
                    // Body bytes that arrived with the headers count as already done.
                    bytesDone = responseReader.getBufferedLength();
                    bytesRead += bytesDone;
                    state = 5;
                    break;
                }
                case 5: { //gobble the rest

                  readChunk = Config.getInt("NET::MAX::READ::LEN",8000);
                  yieldMillis = Config.getInt("NET::READ::YIELD::TIME",0);
                    if( responseReader.reserve(contentLength) ) {
					    eventSink.startRelative(responseReader);
                        // requestCount was already incremented when this response's request was
                        // built, so requestCount - 1 is that request's index.
                        responseReader.requestIndex = (requestCount - 1);

                    responseReader.lastChunk = (Config.getInt("CHUNK::LAST",-1));
                    state = 6;
					}
	                else {
                        readAvailable();
                    }
                  break;
                }
                case 6: { //pipelined get
                    // Pipelining sends the next request before this body is read; it needs
                    // keepalive, the feature switch and no pending cancel.
                    if (cancelRequested || !keepAlive || !pipelineEnabled) {
                        state = 8;
                        break;
                    }
                    
                    outputStream.write(buildRequest());
                    outputStream.flush();
					sampleBandwidthReadBytesFromThisWindow = false;
                    state = 7;
                    break;
                }
                case 7: //next request already sent on this connection
                case 8: {
                    readAvailable();
                        if( bytesDone >= contentLength ) {
							this.lastReadTime = elapsedTime();
							totalTime = lastReadTime - connectStart;
							// Restarts the timing base so the next response on a kept-alive
							// connection measures ttfb and trt from here.
							this.connectStart = connectEnd = lastReadTime;

						    if (!cancelRequested) {
                                requestQueue.push(responseReader);
                                responseReader = null; //the consumer now owns this buffer
                            } else {
                                responseReader.recycle();
                            }
                            
                            // State 7 means the next response is already requested on this
                            // connection.
                            if (state == 7) { // a pipelined request is pending on this keepalive connection
                                state = 2;    //head back for more responses
                                bytesDone = 0;
                            } else {
                                // Without keepalive, closeConnection sets state 0; with it, state
                                // 1 sends a fresh request.
                                if (!keepAlive) {
                                    closeConnection();
                                } else {
                                state = 1;
                                cancelRequested = false;
                                }
                            }
								
								elapsedMillis =  System.currentTimeMillis() - readStartTime;
								// 50,000 bytes in 2,000 ms gives 1000 * 50,000 * 8 / 2,000 =
								// 200,000 bits/s; -1 when no time elapsed.
								throughput = elapsedMillis > 0 ? (1000 * bytesRead * 8)/elapsedMillis : -1;                    
								
                        } 
                        // give up on a slow first response once its time limit is reached
                        else if(requestCount == 1 && firstResponseLimit > 0 && (System.currentTimeMillis() - readStartTime) >= firstResponseLimit && responseReader.hasEnough(contentLength) ) {
								elapsedMillis =  System.currentTimeMillis() - readStartTime;
								throughput = (1000 * bytesRead * 8)/elapsedMillis;
								closeConnection();
							}
                        break;
                    }
			    }

        } //end try
        catch (OutOfMemoryError me) {
            // State is kept; failed makes the loop idle and retry.
            failed = true;
            return;
        }
        catch (IOException e) {
            // Resets to state 0; the player is told only while notifyErrors is true.
            closeConnection();
            if( notifyErrors)
                eventSink.loadStored("*onNetworkingError"); 
            return;
        }
        catch (SecurityException se) {
            // Ends the thread for good, since the loop returns once stopRequested is set.
            this.stopRequested = true;
            if( notifyErrors)
                eventSink.loadStored("*onNetworkingError"); 
            return;
        }
        
    }
    //end advanceState

	private void updateAutodetect() {
       // stop broadcasting error events once startup has ended
       if (isStartupEnded()) {
           // Runs after every stream open; once false, notifyErrors never turns back on for this
           // thread.
           notifyErrors = false;
       }
	}
	
    private static boolean isStartupEnded() {
        return Config.getBoolean("STARTUP::ENDED::AUTODETECT",true);
    }

    private void requestAbort() {
        // Nothing has been read in states 0 and 1, so there is nothing to abort.
        if (state == 0) return; //nothing going on
        if( state == 1) return;
        if( !keepAlive ) {
            closeConnection();
        }
        else if (state == 7) { //a pipelined request is already pending
            closeConnection();
        }
        else if (interruptible && bytesDone*100 <= contentLength*cancelThreshold) {//if not far enough done, give up
            closeConnection();
        }
        else {
            // Keeps the keepalive connection: the body is still read, then the buffer is recycled
            // instead of pushed.
            cancelRequested = true;
        }
    }
    
    
    private void readAvailable() throws IOException {
        // Never asks for more than the rest of the body.
        int count = readBytes(Math.min(readChunk,contentLength - bytesDone));
        // No progress is reported while the transfer is being aborted.
        if( flushRequested || cancelRequested ) { //don't report if the transfer is being aborted
            count = 0;
        }

                if( count > 0 && contentLength > 0 ) { //contentLength -1 means unknown length
					progressReporter.resize(bytesDone,contentLength); 
                }
    }
        
	private int readBytes(int maxBytes) throws IOException {
		int retval = 0;

        // For maxBytes of 0 or less, nothing is read, no timers change and there is no yield.
        if( maxBytes > 0 ) {
			try
			{

				// readingSince and idleSince feed getStallDuration on other threads.
				markReading(true);
	            // Starts the idle clock only if it is not already running; received data clears
	            // it.
	            markIdle(false);
	            
	            retval = responseReader.readFromStream(inputStream,maxBytes);
	
	            if( retval > 0 ) {
	                markIdle(true);
				}
				if (retval >= 0) //-1 on error
				{
					bytesDone += retval;
					bytesRead += retval;
					//throughput samples, taken every quarter second
					long timeNow = elapsedTime();
					long ms = timeNow - lastReceivedTime;
					int bits = retval * 8;
					// Reads in the first 250 ms after a window restart are not sampled. The first
					// read after that only sets the reference time; each later read adds its bits
					// and the millis since the previous sampled read.
					if (timeNow - sampleBandwidthStart > 250) {
						//count sample times only if read() has been successful during the window
						if (sampleBandwidthReadBytesFromThisWindow) 
						{
							sampleTimeDuration += ms;
							sampleTimeBits += bits;
						}
						sampleBandwidthReadBytesFromThisWindow = true;
						lastReceivedTime = timeNow;
					}
					 
				}
	
			} finally {		
	            markReading(false);
			}

        if( yieldMillis > 0 ) {
			try {
                Thread.sleep(yieldMillis);
            }catch(Exception e) { }
        }
	}
	
	return retval;
}


	/**
	 * Millis since the first call, which returns 0. The int holds up to 2^31-1 ms, about 24.8
	 * days.
	 */
	private static int elapsedTime() {
		long time = System.currentTimeMillis();
		if (firstAbsoluteTime == 0) {
			firstAbsoluteTime =time;
		}
		return (int)(time - firstAbsoluteTime);
	}
	
	/**
	 * Only socket connections have an output stream here; errors are ignored.
	 */
	private void sendKeepAlive() {
		if (outputStream != null)
		try {
			outputStream.write( '\n' );
			outputStream.flush();
		}catch(Throwable e) { }
	} 
    
	/**
	 * Each close is guarded on its own so one failure does not skip the rest. The buffer is
	 * recycled but kept for reuse.
	 */
	private void closeConnection() {
        if( inputStream != null )
        {
            try { inputStream.close(); } catch(Throwable e) {}
            inputStream = null;
        }
        if( outputStream != null )
        {
            try { outputStream.close(); } catch(Throwable e) {}
            outputStream = null;
        }
        if( connection != null )
        {
            try { connection.close(); } catch(Throwable e) {}
            connection = null;
        }
        if( responseReader != null ) {
            responseReader.recycle();
        }
        
        cancelRequested = false;
        state = 0; //not connected
        }

    /**
     * Each call also runs buildStatsQuery, which counts the request and clears the reported stats,
     * so call it once per request.
     */
    private byte[] buildRequest() {
        return ("GET "+buildStatsQuery()+" HTTP/1.0\r\n" +
                "Connection: Keep-Alive\r\n" +
                "\r\n").getBytes();
    }
    
	private String buildUrl() {
        String url;
        String host = Config.get("REQUEST::HOST");
        // An ssl URL gets no APN::PARAMS.
        if( Config.getBoolean("BEHAVIOR::SOCKET",true) ) {
            if (Config.getBoolean("USE::SECURE::CONNECTION", false)) {
                url = "ssl://"+host;
            }
            else {
                url = "socket://"+host;
                url += Config.getString("APN::PARAMS","");
            }
            usesHttp = false;
        }
        else {
    		url = "http://"+host + buildStatsQuery() + Config.getString("APN::PARAMS","");
            usesHttp = true;
        }
        return url;
    }

	
	private static boolean isVbrSupported() {
		return Config.getBoolean("rogersVBRSupported",false);
	}
	/**
	 * -1 when VBR is unsupported; otherwise 3, 2 or 1 by the reported network name.
	 */
	private static int getNetworkType() { //only valid when VBR is supported
		int networkType = -1;
		if (isVbrSupported()) {
			String sysValue = System.getProperty(Config.lookup("SYSTEM::VBR::TOKEN"));
			if (sysValue.equalsIgnoreCase("HSDPA")) 
				networkType = 3; //high speed 
			else if (sysValue.equalsIgnoreCase("WCDMA"))
				networkType = 2; //medium speed
			else 
				networkType = 1; //low speed
		}
		return networkType;
	}


    /** Return the info string to be sent out in this request.
     */
    private String buildStatsQuery() {
    	String appendString = Config.getText("REQUEST::APPEND","");

		int queueMax = Config.getInt("QUEUE::MAX",1);
		
        int freeMemoryKB = (int)(Runtime.getRuntime().freeMemory() >> 10);
        int totalMemoryKB = (int)(Runtime.getRuntime().totalMemory() >> 10);
        int usedKB = totalMemoryKB - freeMemoryKB;
		
        //update request prefix 
        Config.set("REQUEST::PREFIX",(requestCount & 1) != 0 ? "b-" : "a-");

        // Taking clears the total, so each viewed millisecond is reported once.
        Config.set("MILLIS::VIEWED",Integer.toString(takeViewedMillis())); 

        Config.set("REQUEST::COUNT",Integer.toString(requestCount)); 
            
            String encodedStats = Config.get("REQUEST::ENCODED");

		// decay the running bandwidth totals by the newly sampled bits
		final int decayWindow = 160 * 1000;
        
		if (sampleTimeBits > 0) {
			// Decays the running totals before adding the new sample. With 40,000 new bits, both
			// totals are scaled by 160,000/200,000 = 0.8, so older traffic weighs less as more
			// bits arrive.
			sampleBandwidthBits = (decayWindow * sampleBandwidthBits / (decayWindow + sampleTimeBits));
			sampleBandwidthDuration =(decayWindow * sampleBandwidthDuration / (decayWindow + sampleTimeBits));
		}
		sampleBandwidthBits += sampleTimeBits;
		sampleBandwidthDuration += sampleTimeDuration;

		// tbr covers only the samples since the last request; br uses the decayed totals. 400,000
		// bits over 2,000 ms gives 200,000.
		int tbr = sampleTimeDuration > 0 ? (int)((sampleTimeBits * 1000) / sampleTimeDuration): -1;
		int br = computeWindowBitrate();
		
        StringBuffer statsQuery = new StringBuffer(512);
        statsQuery.append(encodedStats);
        
        statsQuery.append("&ttfb=");
        statsQuery.append(firstByteDelay);

        statsQuery.append("&trt=");
        statsQuery.append(totalTime);
		

        statsQuery.append("&dt=");
        statsQuery.append(sampleTimeDuration);
        statsQuery.append("&db=");
        statsQuery.append(sampleTimeBits);

        if( requestCount == 0 ) { //first request: report placeholder values
            throughput = 10;
            bytesRead = 0;
            elapsedMillis = 0;
        }

        statsQuery.append("&rc0t=");
        statsQuery.append(firstResponseLimit);

        statsQuery.append("&dbrbytes=");
        statsQuery.append(bytesRead);
        statsQuery.append("&dbrelapsed=");
        statsQuery.append(elapsedMillis);

        statsQuery.append("&dbr=");
        statsQuery.append(throughput);

        // the queue fullness measured at number of allowed requests 
        if(requestQueue != null) {
                    statsQuery.append("&qc=" + requestQueue.toCsv());
        statsQuery.append("&qf=" + (Config.getInt("QUEUE::MAX", 1) - requestQueue.size()));
        }
        else {
                        statsQuery.append("&qc=");
        statsQuery.append("&qf=" + Config.getInt("QUEUE::MAX", 1));
        }
		
		if (isBitrateOverridden()) {

			if (isVbrSupported()) {
				int networkType = getNetworkType();
				switch (networkType) {
					// Only network type 1 forces bitrate 10; other types leave it unchanged.
					case 1: if (this.bitrate == 10) break; this.bitrate = 10; break;	
				}
				statsQuery.append("&nb=");
				statsQuery.append(networkType);
			}

			statsQuery.append("&br=");
			statsQuery.append(this.bitrate);

			statsQuery.append("&ms.brmax=");
			statsQuery.append(this.bitrate);
		}
		else {
			statsQuery.append("&br=");
			statsQuery.append(br);
		}

        statsQuery.append("&tbr=");
        statsQuery.append(tbr);
		
        statsQuery.append("&fm=");   //free mem 
        statsQuery.append(freeMemoryKB);
        statsQuery.append("&tm=");  //total mem
        statsQuery.append(totalMemoryKB);
        statsQuery.append("&um=");  //used mem
        statsQuery.append(usedKB);

        // connect duration 
        statsQuery.append("&so=");
        statsQuery.append(connectDuration);

        // send number
        statsQuery.append("&sn=");
        statsQuery.append(sessionNumber);
		
		statsQuery.append("&pt=");
		statsQuery.append(Config.getText("PERFORMANCE::PT","-1"));

		//loc time
		statsQuery.append("&loctime=");
		statsQuery.append(localTimeString());
		
		//time zone
		statsQuery.append("&tz=");
		statsQuery.append(UrlEncoder.encode(getTimeZoneId()));
		
		statsQuery.append("&qc=" + requestQueue.toCsv());
		
		statsQuery.append("&et=");
        statsQuery.append(queueMax - requestQueue.size());

        statsQuery.append(getRtspStats());
		
		statsQuery.append("&tr=");
		statsQuery.append(Config.getString("TRANSITION"));

		statsQuery.append(appendString);
       
		statsQuery.append("&eov=000");

        // The whole query is encoded once; REQUEST::CLEAR is prefixed unencoded.
        String encoded = UrlEncoder.encode(statsQuery.toString());
    
        // prefix for unencoded data 	
        String clearStats = Config.get("REQUEST::CLEAR");

        String out = clearStats + encoded;

        // update our state information for the next go
        requestCount++;
        firstByteDelay = -1;
        totalTime = -1;
        Config.set("TRANSITION", "");
        Config.set("REQUEST::APPEND", "");
        connectDuration = 0;
        sampleTimeDuration= 0;
        sampleTimeBits = 0;

        return out;
    }

	private static String localTimeString() {
		Calendar c = Calendar.getInstance();
		// Adding 10000 and dropping the first digit zero-pads HHMM: 9:05 gives 10905, then "0905".
		String s = String.valueOf(c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE) + 10000);
		
		return s.substring(1);
	}
			
	private static String getTimeZoneId() {
 		String id = null;
        TimeZone tz = TimeZone.getDefault();
        if(tz != null) {
            id = tz.getID();
        }
        return id;
	}
	
	private synchronized int takeViewedMillis() {
		int millis = viewedMillis;
		viewedMillis = 0;
		return millis;
	}
	public synchronized void addViewedMillis(int millis) {
		viewedMillis+=millis;
	}
	private synchronized void markReading(boolean isStart) {
		readingSince = isStart ? elapsedTime() : 0;
	}
	private synchronized void markIdle(boolean dataReceived) { 
		if (dataReceived) {
			idleSince = 0;
		}
		else if (idleSince == 0) {
			idleSince = elapsedTime();
		}
	}
	/**
	 * Called from other threads to unblock a stalled worker. maxWhackerResets of -1 means no
	 * limit; the count resets on each stream open. Letters run in order and unknown letters are
	 * ignored.
	 */
	public void resetWhacker() { 
		int allowed = Config.getInt("maxWhackerResets",-1);
		if (allowed > -1 && whackerResetCount >= allowed) {
			return;
		}
		whackerResetCount++;
		String actions = Config.getString("WHACKER::CONFIG", "ioct");
		int ln = actions.length();
		for (int i = 0; i < ln; i++) {
			try {
				switch (actions.charAt(i)) {
					case 'c': if (connection != null) connection.close(); break;
					case 'i': if (inputStream != null) inputStream.close(); break;
					case 'o': if (outputStream != null) outputStream.close(); break;
					// Closing streams can make a blocked read or write in the worker fail, so the
					// state machine reconnects.
					case 't': if (!Config.getBoolean("doNotInterrupt",false)) { interrupt();} break;
				}
			} catch (Throwable ex) { }
		}
		System.gc();//hints
	} 

    // returns the longer of the current read and idle durations; 0 if neither is tracked
	public synchronized int getStallDuration() {
		if ((readingSince == 0) && (idleSince == 0)) {
			return 0;
		}
		int readStall = 0;
		if (readingSince != 0) {
			readStall = (int)(elapsedTime() - readingSince);
		}
		int idleStall = 0;
		if (idleSince != 0) {
			idleStall = (int)(elapsedTime() - idleSince);
		}
		return Math.max(readStall, idleStall);
	}
	
	public synchronized void resetTimers() {
		readingSince = elapsedTime();
		idleSince = elapsedTime();
	}
	
    private int computeWindowBitrate() {
        // -1 until some sampled duration exists.
        return (sampleBandwidthDuration > 0) ? (int)((sampleBandwidthBits * 1000) / sampleBandwidthDuration) : -1;
    }
    
    private static String getRtspStats() {
    	if (Config.getBoolean("rtsp.started",false)) {
			StringBuffer stats = new StringBuffer();
			stats.append("&rsmbs=");
			stats.append(Config.getString("rtsp.stats.mbs","-1"));
			return stats.toString();
		}
		else return "";
	}

    private String appendApnParams(String urlString) {
        String url = urlString;
        // If the ApnLookup class is absent at runtime, the lookup is skipped from then on.
        if (!apnDisabled) {
            try {
                url = urlString + ApnLookup.getApnSuffix();
            } catch (NoClassDefFoundError e) {
                url = urlString;
                apnDisabled = true;
            }
        }
        return url;
    }
}

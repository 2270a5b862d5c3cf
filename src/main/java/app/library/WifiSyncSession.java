/*
 * Runs the client side of a request/reply sync exchange with a host over one WifiConnection. Each
 * operation writes a command, its parameters and a header, then reads a parameter count followed
 * by a status byte or by length-prefixed payloads into the shared reply buffers. A session
 * normally calls connect, then authenticate, then the other requests. sendFile and
 * getSongsInPlaylistWithRetry instead open, authenticate and close their own connection on every
 * attempt, and resume from a byte or record offset. Every socket or IO failure surfaces as a
 * ProtocolException carrying a message, a numeric code and a category, and the retry loops only
 * retry category 1.
 */
package app.library;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.valrezo.iSyncr.ISyncrApp;
import com.valrezo.iSyncr.WiFi.ISyncrWiFiService;
import com.valrezo.tools.ActivityResults;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LogSink;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ResourceStrings;
import com.valrezo.tools.DeviceStates.DeviceState;

import app.velvetec.CryptoUtil;
import app.velvetec.ErrorText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import json.JsonArrayWrapper;
import json.JsonObjectWrapper;

import app.settings.FileOps;
import app.settings.StringResIds;
import app.settings.SyncSettings;

/**
 * Holds one connection at a time in the connection field. connect replaces it, disconnect nulls
 * it, and every request method assumes it is already open. Most public methods are synchronized on
 * the instance, so calls that share the reply buffers do not interleave their reads.
 */
public class WifiSyncSession {
    /**
     * Android context used for Wi-Fi checks, host PIN and password lookups, item status writes and
     * the interruption checks inside transfer loops.
     */
    private Context context;
    private WifiConnection connection;
    /**
     * Supplies the candidate hosts, the port and the selected primary host. connectToAnyHost
     * writes its choice back here through selectPlaylist, so later connect calls reuse that host.
     */
    private HostInfo serverInfo;
    /**
     * Limit on consecutive attempts that make no progress, used by sendFile and
     * getSongsInPlaylistWithRetry. Once the stall count exceeds it, the next failure is rethrown
     * instead of retried.
     */
    private int maxRetries;
    private DeviceState deviceState;
    /**
     * Twenty minutes expressed as milliseconds (20 × 60 × 1000 = 1,200,000). It is applied as the
     * read timeout before slow host replies such as playlist and song listings and imports.
     */
    private static final int TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(20);

    /**
     * Chunk buffer supplied by the caller and shared by every transfer loop. Its length is the
     * largest slice moved per read or write, so a 32768-byte buffer moves a 100000-byte file in
     * four slices: 32768, 32768, 32768 and 1696.
     */
    byte[] dataBuffer;
    byte[] singleByteBuffer = new byte[1];
    /**
     * Eight-byte buffers receive 64-bit values from the host, such as lengths, counts and
     * parameter counts. Each reply overwrites them, so a value must be decoded before the next
     * readInto into the same buffer.
     */
    byte[] countBuffer = new byte[8];
    byte[] lengthBuffer = new byte[8];
    /**
     * One-byte status reply. In the import methods 0 means failure, 1 means success and 2 means
     * read again. In the filter methods 0 keeps the entry.
     */
    byte[] flagBuffer = new byte[1];
    
    /**
     * Stores the collaborators only and opens no socket. connect must run before any request
     * method, except sendFile and getSongsInPlaylistWithRetry, which connect themselves.
     */
    public WifiSyncSession(Context ctx, HostInfo serverInfo, int maxRetries, DeviceState ds, byte[] dataBuffer) {
    	this.dataBuffer = dataBuffer;
        context = ctx;
        connection = null;
        this.serverInfo = serverInfo;
        this.maxRetries = maxRetries;
        this.deviceState = ds;
    }
    
    /**
     * Probes each candidate host in order with a small 1024-byte buffer and the long timeout, and
     * records the first one that opens as the primary host. The probe connection is closed at
     * once, so the connection field still holds a closed connection afterwards, and connect opens
     * a fresh one with the caller's settings. A host that throws on connect is skipped. The method
     * returns false only when no host opened.
     */
    private boolean connectToAnyHost() {

    	boolean ret = false;
        for (String host : serverInfo.getPlaylists()) {
        	try {
        	    
                // Connect to server
                connection = new WifiConnection(context, host, serverInfo.getPort(), 1024, true);
                if (connection.isOpen()) {
                	serverInfo.selectPlaylist(host);
                    connection.close();
                	ret = true;
                	break;
                }
            } catch (IOException e) {
            	// try the next host
            }
        }
        return ret;
    }
    
    /**
     * Closes and forgets the current connection. A second call is harmless, because the null check
     * makes it a no-op.
     */
    public synchronized void disconnect() throws IOException {
        if (connection != null){
            connection.close();
            connection = null;
        }    
    }

    /**
     * Any existing connection is closed first, so each call yields a new socket. When no primary
     * host is recorded, the hosts are probed, and finding none throws hostNotFound with code 49
     * and category -1. A failed constructor leaves connection null after the earlier disconnect,
     * so the method returns false rather than throwing. Only the host-not-found case and IO errors
     * from disconnect or the probe propagate.
     */
    public synchronized boolean connect(int bufferSize, boolean longTimeout) throws ProtocolException, IOException {
        if(connection != null)
            disconnect();

    	if (serverInfo.getPrimaryPlaylist().equals("")) {
    		if (!connectToAnyHost()) {
    			throw new ProtocolException(ResourceStrings.get(StringResIds.hostNotFound), 49, -1);
    		}
    	}
        try {
            String host = serverInfo.getPrimaryPlaylist();
            
            // Connect to server
            connection = new WifiConnection(context, host, serverInfo.getPort(), bufferSize, longTimeout);
            
        } catch (IOException e) {
        	// the result is reported by the check below
        }
        if (connection == null || !connection.isOpen()) {
            return false;
        }
        return true;
    }

    /**
     * Asks the host whether the item is already present, and expects exactly one parameter
     * followed by a status byte where any nonzero value means it exists. If writing the item
     * raises a NullPointerException, the method returns true, so the caller treats the track as
     * present and moves on. Timeouts and IO errors are wrapped with codes 40 and 41 in category 1.
     */
    public boolean doesTrackExist(LibraryItem item) throws Exception {
    	try {
    		Command cmd = Command.DoesTrackExist;
    		connection.writeCommand(cmd);
    		try {
        		connection.writeParam(item);
    		} catch (NullPointerException e){
    			return true;
    		}
    		
    		connection.writeHeader(31, cmd);
    		
    		// Check number of parameters
    		connection.readInto(30, lengthBuffer);
    		// The reply must declare exactly one parameter. Any other count means the stream is
    		// out of step, so the flag is not read.
    		if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
    			throw new ProtocolException(ResourceStrings.get(StringResIds.trackCheckBadReply), 39, 1);
    		
    		// Check whether the track exists
    		connection.readInto(29, flagBuffer);
    		boolean ret = false;
    		if (flagBuffer[0] != 0) {
    			ret = true;				
    		}
    	
    		return ret;
    	} catch (SocketTimeoutException ex) {
    		throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 40, 1, ex);
    	} catch (IOException  ex){
   		 throw new ProtocolException(ResourceStrings.get(StringResIds.trackCheckFailed), 41, 1, ex);
    	}
    }

    /**
     * Downloads artwork into the path that SyncStorage computes for the item, and only when that
     * file does not exist yet, so repeated calls cost one existence check. The artFile is built
     * before the try block, so a failure while building the path is not followed by a delete. Any
     * failure inside the try removes the partial file before rethrowing. Timeouts become code 34
     * and IO errors become code 35.
     */
    public synchronized void sendAlbumArt(LibraryItem item, StorageLocation storeLoc, ISyncrWiFiService context, int playlistNumber) throws Exception {
    	File artFile = new File(SyncStorage.buildArtworkPath(context, item, storeLoc, deviceState));
    	try{
	        SyncStorage.ensureTrackDir(item, storeLoc, deviceState);
            if (!FileUtils.exists(artFile)) {
        		Command cmd = Command.SendAlbumArt;
        		connection.writeCommand(cmd);
        		connection.writeParam(item);
        		connection.writeParam(0);
        		connection.writeHeader(22, cmd);
        		connection.readInto(23, lengthBuffer);
        		final Long dataLength = NumberEncoder.readLongAt(lengthBuffer, 0);
        		// Only lengths above 512 bytes and up to 9216054 bytes are written to disk. A
        		// reply of 400 bytes, for example, creates no file.
        		if (dataLength > 512 && dataLength <= 9216054) {
        			OutputStream writeArtFile = FileOps.openOutputStreamMode(artFile,  0);
	                try{
	                    int bufCount = dataBuffer.length;
	                	int consumed = 0;
	                	// Copies in dataBuffer-sized slices. With a 32768-byte buffer and 70000
	                	// bytes of art, the slices are 32768, 32768 and 4464 bytes. The
	                	// interruption check after each slice stops a cancelled sync between
	                	// slices.
	                	while (consumed < dataLength) {
	                		int remaining = (int) Math.min(dataLength - consumed, bufCount);
	                		connection.writeBytes(24, dataBuffer, remaining);
	                		writeArtFile.write(dataBuffer, 0, remaining);
	                		consumed += remaining;
	                        SyncStorage.throwIfInterrupted(this.context);
	                	}
	                }finally {
	                	writeArtFile.close();
	                }

                    // Waits for the file length on disk to equal the announced length. If it never
                    // matches, the file is deleted, so a truncated image is not kept as if it were
                    // complete.
                    if (!LogSink.waitFor(() -> FileUtils.getLength(artFile) == dataLength)) {
                        FileOps.deleteFile(artFile, false);
                    }

                }
        	}
    	} catch (SocketTimeoutException ex) {
    		FileOps.deleteFile(artFile, false);
    		throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 34, 1, ex);
   		 } catch (IOException ex) {
    		 FileOps.deleteFile(artFile, false);
   			 throw new ProtocolException(ResourceStrings.get(StringResIds.albumArtFailed), 35, 1, ex);
    	} catch (Throwable ex) {
			FileOps.deleteFile(artFile, false);
			throw ex;
		}
    }

    /**
     * Downloads one track into its final path, resuming from the byte count already written after
     * each failed attempt. Each pass reconnects, authenticates, requests the data from
     * localCounter onward and appends to the same open output stream, and the finally block
     * disconnects after every pass. The connection is therefore closed when the method returns.
     * The item's getHostId() value serves as the expected byte total throughout. Status moves from
     * InProgress to Yes on success and to Error on an IO failure.
     */
    public synchronized void sendFile(ISyncrWiFiService context, LibraryItem item, int filesCopied, int totalFiles, StorageLocation storeLoc, int playlistNumber) throws Exception {
        LogSink timer = new LogSink();
    	String path       = SyncStorage.buildTrackFullPath(item, storeLoc, deviceState);
        File tempFile     = new File(path);

        try {
     		// Reports zero progress before any disk or network work, so the UI shows the file as
     		// started even if creating its directory fails.
     		SyncNotifier2.notifyProgress(context, serverInfo, playlistNumber, item.getUrl(), item.getNarrator(), 0, item.getHostId(), filesCopied, totalFiles);
            SyncStorage.ensureTrackDir(item, storeLoc, deviceState);
        	OutputStream writeTempFile = FileOps.openOutputStreamMode(tempFile,  0);

     		try{
        		Command cmd = Command.SendFile;
         		// previousCounter starts at -1 so that the first pass never counts as a stall.
         		// extraTries therefore begins at 0 and the first attempt never sleeps.
         		long previousCounter    = -1;
         		long localCounter       = 0;
         		int extraTries = 0;
         		
         		item.putStatus(this.context, new StatusResult(ItemStatus.InProgress, 0), storeLoc, deviceState);
         		
         		// Each pass ends either when the whole file has arrived or after a failure that is
         		// allowed a retry. A pass that advanced remoteCounter resets the stall count, so
         		// only consecutive passes without progress move toward giving up.
         		while (true) {
         			// count the attempts that made no progress
         			if (previousCounter == localCounter) {
         				extraTries++;
         			} else {
         				extraTries = 0;
         			}
         			// remoteCounter advances as slices reach the output stream, even during a pass
         			// that later fails. It becomes the resume offset for the next pass.
         			long remoteCounter = localCounter;
         			boolean giveUp = false;
	         		
	         		try {
	         			// The Wi-Fi check runs only after a stalled pass. giveUp becomes true when
	         			// Wi-Fi is both disabled and not connected, or when it is enabled but
	         			// reports no SSID. The attempt still runs, and giveUp only decides whether
	         			// its failure is rethrown.
	         			if (extraTries > 0) {
	         				// no point in retrying without a usable Wi-Fi connection
	         				WifiManager wm = (WifiManager)ISyncrApp.appContext.getSystemService(Context.WIFI_SERVICE);
	         				if (wm != null) {
	         					giveUp = !wm.isWifiEnabled() && !ActivityResults.isWifiConnected(wm);
	         					if (wm.isWifiEnabled() && wm.getConnectionInfo().getSSID() == null) {
	         						giveUp = true;
	         					}
	         				}
	         			}
	         			// With maxRetries set to 3, the stall count reaches 4 on the fifth
	         			// consecutive pass without progress. A failure in that pass is rethrown.
	         			if (extraTries > maxRetries) {
	         				giveUp = true;
	         			}
	         			
		         		// connect closes any earlier socket and opens one sized to dataBuffer with
		         		// the short timeout. The explicit isConnected check turns a silent false
		         		// into a category 1 error, which is retryable.
		         		connect(dataBuffer.length, false);
		         		if (!isConnected())
		         			throw new ProtocolException(ResourceStrings.get(StringResIds.notConnected), 13, 1);
		         		// Authentication happens on every pass because each pass uses a new
		         		// socket. A wrong password is raised with category 5, which the category
		         		// check below does not retry.
		         		authenticate(SyncSettings.getHostPin(serverInfo, this.context));
	         			
	        			connection.writeCommand(cmd);
	            		connection.writeParam(item);
	            		// Sends the resume offset. After a pass that stored 40000 bytes, for
	            		// example, the next request carries 40000 and the host is expected to send
	            		// only the rest.
	            		connection.writeParam(localCounter);
	            		connection.writeHeader(19, cmd);
	            		connection.readInto(20, lengthBuffer);
	            		long dataLength = NumberEncoder.readLongAt(lengthBuffer, 0);
	            		// A zero or negative announced length is raised as code 33 in category 1.
	            		// It is therefore retried like a network failure until the giveUp
	            		// conditions are met.
	            		if (dataLength <= 0)
	            			throw new ProtocolException(ResourceStrings.get(StringResIds.fileLengthInvalid), 33, 1);
	            		// Reads until the expected total arrives. For a 100000-byte track resumed
	            		// at 40000 with a 32768-byte buffer, the slices are 32768 and then 27232
	            		// bytes.
	            		while (remoteCounter < item.getHostId()) {
	            			int consumed = (int)Math.min(item.getHostId() - remoteCounter, dataBuffer.length);
	            			connection.writeBytes(21, dataBuffer, consumed);

                            writeTempFile.write(dataBuffer, 0, consumed);

	            			remoteCounter += consumed;

                            // Progress is reported when the last byte arrives or when more than
                            // 500 ms have passed since the last report. This keeps notification
                            // traffic bounded on fast links.
                            if (remoteCounter == item.getHostId() || timer.elapsedMillis() > 500) {
                                SyncNotifier2.notifyProgress(context, serverInfo, playlistNumber, item.getUrl(), item.getNarrator(), remoteCounter, item.getHostId(), filesCopied, totalFiles);
                                timer.reset();
                            }
                            
	                        SyncStorage.throwIfInterrupted(this.context);
	            		}
	         		 } catch (ProtocolException ex) {
	         			 // Only category 1 protocol errors are retried. The sleep grows linearly
	         			 // with the stall count, at 15000 ms per stalled pass, so the second
	         			 // stalled pass waits 30 s. A pass that made progress has extraTries 0 and
	         			 // retries at once.
	         			 if (ex.category == 1 && !giveUp){
	         				 Thread.sleep(extraTries * 1500*10);
	         			 } else {
	         				 throw ex;
	         			 }
	         		 } catch (SocketTimeoutException ex) {
	         			 if (!giveUp) {
	         				 Thread.sleep(extraTries * 1500*10);
	         			 } else {
	         				 throw ex;
	         			 }
	         		 } catch (IOException ex) {
	          			 if (!giveUp) {
	          				 Thread.sleep(extraTries * 1500*10);
	          			 } else {
	          				 throw ex;
	          			 }
	         		 } finally {
	         			// Closing after every pass, successful or not, keeps the next pass's
	         			// connect from reusing a half-read stream.
	         			disconnect();
	         		 }
	
	         		// Leaves the loop once everything has arrived. Otherwise the counters shift,
	         		// so the next pass compares its start offset with this pass's start offset to
	         		// detect a stall.
	         		if (remoteCounter >= item.getHostId())
	         			break;
	         		previousCounter = localCounter;
	         		localCounter = remoteCounter;
	         	}
         	
         	}
         	finally {
         		if (writeTempFile != null) {
         			writeTempFile.close();
         		}
         	}
         	// verify file exists and is of the right size
            if (LogSink.waitFor(() -> FileUtils.getLength(tempFile) == item.getHostId())) {
                item.putStatus(this.context, new StatusResult(ItemStatus.Yes, FileUtils.getLength(tempFile)), storeLoc, deviceState);
                if (item.modifiedAtMillis > 0) tempFile.setLastModified(item.modifiedAtMillis);

            }
        } catch (SocketTimeoutException ex) {
            FileOps.deleteFile(tempFile, false);
            Logger.logError(ex);
            item.putStatus(this.context, new StatusResult(ItemStatus.Error, 0), storeLoc, deviceState);
            throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 30, 1, ex);
        } catch (IOException ex) {
            FileOps.deleteFile(tempFile, false);
            String msg = ErrorText.describe(ex);
            Logger.logError(ex);
            item.putStatus(this.context, new StatusResult(ItemStatus.Error, 0), storeLoc, deviceState);
            // When the error text contains ENOENT, a missing file or directory, the failure is
            // flagged through SyncSettings.pendingSync. It is raised as code 71 with category 11,
            // while other IO errors use code 31 with category 1.
            if(msg != null && msg.contains("ENOENT")) {
                SyncSettings.pendingSync = true;
                throw new ProtocolException(ResourceStrings.get(StringResIds.fileCopyFailed), 71, 11, ex);
            }
            throw new ProtocolException(ResourceStrings.get(StringResIds.fileCopyFailed), 31, 1, ex);
        } catch (Throwable ex) {
			FileOps.deleteFile(tempFile, false);
			throw ex;
        }
    }

    /**
     * Requests the legacy list of playlist names on the current connection, with the long read
     * timeout. The reply header carries a length and a count. Each name then follows as its own
     * 8-byte length and bytes. At most 5000 names are read even if the count is larger.
     */
    public synchronized ArrayList<SyncFile> getPlaylistNames() throws Exception {
        ArrayList<SyncFile> playlists = new ArrayList<>();

        try {
            Command cmd = Command.SendPlaylistNames;

            // 20-minute read timeout
            connection.setTimeout(TIMEOUT_MS);

            connection.writeCommand(cmd);
            connection.writeParam(0);
            connection.writeHeader(0, cmd);
            connection.readInto(1, lengthBuffer);
            connection.readInto(2, countBuffer);

            Long nameLength = NumberEncoder.readLong(lengthBuffer);
            // Only the sign of the overall length is checked here. Each name's length is checked
            // separately in the loop.
            if (nameLength <= 0) {
                throw new ProtocolException(ResourceStrings.get(StringResIds.badLengthReply), 18, 1);
            }

            Long count = NumberEncoder.readLong(countBuffer);
            if (count < 0) {
                throw new ProtocolException(ResourceStrings.get(StringResIds.badLengthReply), 18, 1);
            }

            for (int i = 0 ; i < count && i < 5000 ; i++) {

                connection.readInto(3, lengthBuffer);
                Long playlistLength = NumberEncoder.readLong(lengthBuffer);
                // Each name must be 1 to 1000 bytes long. A longer length means the stream is out
                // of step, so the whole listing fails with code 18 rather than reading a wrong
                // number of bytes.
                if (playlistLength <= 0 || playlistLength > 1000) {
                    throw new ProtocolException(ResourceStrings.get(StringResIds.badLengthReply), 18, 1);
                }

                String name = NumberEncoder.readString(connection.readBytes(4, playlistLength.intValue()));
                playlists.add(new SyncFile(name));
                SyncStorage.throwIfInterrupted(this.context);
            }
        } catch (SocketTimeoutException ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 19, 1, ex);
        } catch (IOException  ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.playlistNamesFailed), 20, 1, ex);
        }
        return playlists;
    }

    /**
     * Requests playlist descriptions as a single JSON document holding a Count and a Playlists
     * array. Each element becomes a SyncFile built from its JSON object. Unlike getPlaylistNames,
     * this method does not change the read timeout.
     */
    public synchronized ArrayList<SyncFile> getPlaylistNamesJson() throws Exception {
        ArrayList<SyncFile> playlists = new ArrayList<>();
        try {
            Command cmd = Command.SendPlaylistNames2;
            connection.writeCommand(cmd);
            connection.writeParam(0);
            connection.writeHeader(0, cmd);

            // dummy first param
            connection.readInto(1, lengthBuffer);

            // length of the json
            connection.readInto(1, lengthBuffer);

            Long jsonLength = NumberEncoder.readLong(lengthBuffer);
            // Accepts JSON lengths of 1 through 200000000 bytes, which is what is then read into
            // memory with readBytes.
            if (jsonLength <= 0 || jsonLength > 200000000) {
                throw new ProtocolException(ResourceStrings.get(StringResIds.badLengthReply), 18, 1);
            }

            // we have json
            String json = NumberEncoder.readString(connection.readBytes(4, jsonLength.intValue()));
            JsonObjectWrapper jo = new JsonObjectWrapper(json);

            Long count = jo.getLong("Count");
            if (count < 0) {
                throw new ProtocolException(ResourceStrings.get(StringResIds.badLengthReply), 18, 1);
            }
            JsonArrayWrapper ja = jo.getArray("Playlists");
            // The Count from the JSON drives the loop, capped at 5000, and entries are taken by
            // index from the Playlists array.
            for (int i = 0; i < count && i < 5000; i++) {

                JsonObjectWrapper jp = ja.getObject(i);
                SyncFile sf = new SyncFile(jp);

                // The unplayed audio podcast list gets the localized name instead of the one the
                // host sent.
                if (sf.type == PlaylistKind.UnplayedAudioPodcast){
                    sf.name = ResourceStrings.get(StringResIds.unplayedAudioPodcasts);
                }
                // add playlist to list
                playlists.add(sf);
                SyncStorage.throwIfInterrupted(this.context);
            }
        } catch (SocketTimeoutException ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 19, 1, ex);
        } catch (IOException  ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.playlistNamesFailed), 20, 1, ex);
        }
        return playlists;
    }

    /**
     * Requests the tracks of a playlist identified by its name. The reply header carries a size
     * and a count, and each record then arrives as an 8-byte length followed by 1 to 2000 bytes
     * that LibraryItem.parse decodes. Records whose getHostId() is -1 are skipped. A record whose
     * getPlaylistId() is -1 ends the listing early.
     */
    public synchronized ArrayList<LibraryItem> getSongsInPlaylist(ISyncrWiFiService context, SyncFile playlist) throws Exception {
        ArrayList<LibraryItem> songs = new ArrayList<>();

        try{
             if (playlist.name.equals("Unplayed Audio Podcasts")) {
                connection.setTimeout(TIMEOUT_MS);
             } else {
                connection.setTimeout(TIMEOUT_MS);
             }

             Command cmd = Command.SendSongsInPlaylist;
            connection.writeCommand(cmd);
            
            connection.writeParam(playlist.name);
            

            connection.writeHeader(8, cmd);
            connection.readInto(9, lengthBuffer);

            connection.readInto(10, countBuffer);


             long songsSize = NumberEncoder.readLong(lengthBuffer);
             // The size field is only range-checked, to 0 through 200000000. The loop is driven by
             // the count, which must lie between 0 and 100000.
             if (songsSize < 0 || songsSize > 200000000) {
            	 throw new ProtocolException(ResourceStrings.get(StringResIds.songListBadReply), 21, 1);
             }

             long count = NumberEncoder.readLong(countBuffer);
             if (count < 0 || count > 100000) {
            	 throw new ProtocolException(ResourceStrings.get(StringResIds.songListBadReply), 21, 1);
             }

            LogSink timer = new LogSink();
            for (int i = 0 ; i < count; i++) {

                // Progress is reported for the first record, the last record, and otherwise at
                // most once per 500 ms. With 1000 records and a fast host, that may be only
                // records 1 and 1000.
                if (i == 0 || i == count - 1 || timer.elapsedMillis() > 500) {
                    SyncNotifier2.notifySongListProgress(context, serverInfo, playlist, i + 1, (int)count);
                    timer.reset();
                }

                connection.readInto(11, lengthBuffer);
                Long entryLength = NumberEncoder.readLong(lengthBuffer);
                Logger.logDebug("new length = " + entryLength);
                // A record length outside 1 to 2000 aborts the whole listing with code 21.
                // Skipping the record is not possible, because its bytes have not been read and
                // the stream would be out of step.
                if (entryLength > 0 && entryLength <= 2000) {
                	LibraryItem item = LibraryItem.parse(connection.readBytes(12, entryLength.intValue()), serverInfo);
                    if (item.getHostId() != -1) {
                        // A -1 value here stops the listing. When a progress report is due, it
                        // shows the full count, so the UI reads as complete even though fewer
                        // items were returned.
                        if (item.getPlaylistId() == -1) {
                            // Signal early termination due to a bad playcount

                            if (i == 0 || i == count - 1 || timer.elapsedMillis() > 500) {
                                SyncNotifier2.notifySongListProgress(context, serverInfo, playlist, (int)count, (int)count);
                                timer.reset();
                            }
                            Logger.logDebug("Quiting because of a negative playcount");
                            break;
                        }
                        Logger.logDebug("add song " + i + " " +item.getUrl());
                        songs.add(item);
                    }
                }
                else {
                	throw new ProtocolException(ResourceStrings.get(StringResIds.songListBadReply), 21, 1);
                }
            }
        } catch (SocketTimeoutException ex) {
        	throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 22, 1, ex);
        } catch (IOException  ex) { 
        	throw new ProtocolException(ResourceStrings.get(StringResIds.songListFailed), 23, 1, ex);
        }
        return songs;
    }

    /**
     * Same reply handling as getSongsInPlaylist, but the whole SyncFile is sent as the request
     * parameter instead of only its name. A timeout reports code 67 instead of 22.
     */
    public synchronized ArrayList<LibraryItem> getSongsInPlaylistSimple(ISyncrWiFiService context, SyncFile playlist) throws Exception {
        ArrayList<LibraryItem> songs = new ArrayList<LibraryItem>();

    	LogSink timer = new LogSink();
    	try{
            if (playlist.type.equals(PlaylistKind.UnplayedAudioPodcast) || playlist.type.equals(PlaylistKind.UnplayedVideoPodcast)) {
                // podcast
                connection.setTimeout(TIMEOUT_MS);
            } else {
                // typical music library
                connection.setTimeout(TIMEOUT_MS);
            }

        	Command cmd = Command.SendSongsInPlaylist2;
            connection.writeCommand(cmd);            
            connection.writeParam(playlist);                        
            // Sends a placeholder progress of 0 out of 10000 before the real count is known from
            // the reply.
            SyncNotifier2.notifySongListProgress(context, serverInfo, playlist, 0, 10000);
            connection.writeHeader(8, cmd);
            
            connection.readInto(9, lengthBuffer);
            connection.readInto(10, countBuffer);
	
	        // Same bounds as the name-based listing: a size from 0 to 200000000 and a count from 0
	        // to 100000 records.
	        long songsSize = NumberEncoder.readLong(lengthBuffer);
	        if (songsSize < 0 || songsSize > 200000000) {
	            throw new ProtocolException(ResourceStrings.get(StringResIds.songListBadReply), 21, 1);
	        }
	
	        long count = NumberEncoder.readLong(countBuffer);
	        if (count < 0 || count > 100000) {
	            throw new ProtocolException(ResourceStrings.get(StringResIds.songListBadReply), 21, 1);
	        }

            for (int i = 0 ; i < count ; i++) {
                if (i == 0 || i == count - 1 || timer.elapsedMillis() > 500) {
                    SyncNotifier2.notifySongListProgress(context, serverInfo, playlist, i+1, (int)count);
                    timer.reset();
                }

                connection.readInto(11, lengthBuffer);
                Long entryLength = NumberEncoder.readLong(lengthBuffer);
                // Each record must be 1 to 2000 bytes long. A record that parses with getHostId()
                // -1 is consumed but not added.
                if (entryLength > 0 && entryLength <= 2000) {
                	LibraryItem item = LibraryItem.parse(connection.readBytes(12, entryLength.intValue()), serverInfo);
                    if (item.getHostId() != -1) {
                        if (item.getPlaylistId() == -1) {
                            // Signal early termination due to a bad playcount
                            if (i == 0 || i == count - 1 || timer.elapsedMillis() > 500) {
                                SyncNotifier2.notifySongListProgress(context, serverInfo, playlist, (int)count, (int)count);
                                timer.reset();
                            }
                            break;
                        }

                        songs.add(item);
                    }                     
                }
                else {
                	 throw new ProtocolException(ResourceStrings.get(StringResIds.songListBadReply), 21, 1);
                }
            }
        } catch (SocketTimeoutException ex) {
        	throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 67, 1, ex);
        } catch (IOException  ex) {
        	throw new ProtocolException(ResourceStrings.get(StringResIds.songListFailed), 23, 1, ex);
        }        
        return songs;
    }

    // batching: after a failure the request resumes at the songs already received
    public List<LibraryItem> getSongsInPlaylistWithRetry(ISyncrWiFiService context, SyncFile playlist) throws Exception
    {
        // Fetches a playlist's tracks in one or more passes, each on its own connection. After a
        // failure, the next request carries the number of records already read, so the host
        // resumes there and songs keeps everything gathered so far. Unlike sendFile, a failed pass
        // is retried at once without sleeping.
        LogSink playlistTimer = new LogSink();

       	ArrayList<LibraryItem> songs = new ArrayList<LibraryItem>();
       	int extraTries = 0;
       	LogSink timer = new LogSink();
       	long remoteCounter   = -1;
        // totalCount starts at 1 so the do/while runs at least once. It is replaced by the host's
        // count after the first successful header, and a count of 0 ends the loop after one pass.
        long totalCount      = 1;
        // records read from the host, skipped ones included: the resume offset
        long received        = 0;
        do {
            boolean giveUp = false;
       		try{
       			// Stall detection mirrors sendFile. Say a pass reads 120 records and then fails:
       			// remoteCounter (0) differs from received (120), so extraTries resets to 0. A
       			// second failure at 120 raises extraTries to 1.
       			if (remoteCounter == received) {
       				extraTries++;
       			} else {
       				// reset because of progress
       				extraTries = 0;	
       			}
       			remoteCounter = received;
       			if (extraTries > 0) {
       				// no point in retrying without a usable Wi-Fi connection
       				WifiManager wm = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
       				if (wm != null) {
       					giveUp = !wm.isWifiEnabled() && !ActivityResults.isWifiConnected(wm);
       					if (wm.isWifiEnabled() && wm.getConnectionInfo().getSSID() == null) {
       						giveUp = true;
       					}
       				}
       			}
       			if (extraTries > maxRetries) {
       				giveUp = true;
       			}

				// Every pass opens a new 32768-byte connection and authenticates again, because
				// the finally block below closes the socket after each pass.
				connect(32768, false);
				if (!isConnected())
					throw new ProtocolException(ResourceStrings.get(StringResIds.notConnected), 13, 1);
				authenticate(SyncSettings.getHostPin(serverInfo, this.context));
		       	if (playlist.type.equals(PlaylistKind.UnplayedAudioPodcast) || playlist.type.equals(PlaylistKind.UnplayedVideoPodcast)) {
		            // podcast
		            connection.setTimeout(TIMEOUT_MS);
		        } else {
		            // typical music library
		            connection.setTimeout(TIMEOUT_MS);
		        }
		
		        SyncNotifier2.notifySongListProgress(context, serverInfo, playlist, 0, 10000);
		    	Command cmd = Command.SendSongsInPlaylist3;
		        connection.writeCommand(cmd);            
		        connection.writeParam(playlist);

                long localCounter = received;

                // Sends the resume offset, which counts records read, skipped ones included. The
                // host's indexing therefore lines up with the loop start below.
                connection.writeParam(localCounter);
		        
		        connection.writeHeader(8, cmd);
		        
		        connection.readInto(9, lengthBuffer);
		        connection.readInto(10, countBuffer);
			
	        long songsSize = NumberEncoder.readLong(lengthBuffer);
	        if (songsSize < 0 || songsSize > 200000000) {
	            throw new ProtocolException(ResourceStrings.get(StringResIds.songListBadReply), 21, 1);
	        }
	
	        long count = NumberEncoder.readLong(countBuffer);
	        if (count < 0 || count > 100000) {
	            throw new ProtocolException(ResourceStrings.get(StringResIds.songListBadReply), 21, 1);
	        }

                songs.ensureCapacity((int)count);
                totalCount = count;

                songs.ensureCapacity((int)count);
	        // The loop index starts at the resume offset, so a resumed pass reads only the
	        // remaining count minus received records. Progress is reported at the last record or
	        // every 500 ms. Unlike the other listings, there is no report for the first record.
	        for (int i = (int) received ; i < count ; i++) {

                if (i == count - 1 || timer.elapsedMillis() > 500) {
                    SyncNotifier2.notifySongListProgress(context, serverInfo, playlist, i+1, (int)count);
                    timer.reset();
                }
        		 
	            connection.readInto(11, lengthBuffer);
	            Long entryLength = NumberEncoder.readLong(lengthBuffer);
	            if (entryLength > 0 && entryLength <= 2000) {
	            	LibraryItem item = LibraryItem.parse(connection.readBytes(12, entryLength.intValue()), serverInfo);
	            	// The counter advances as soon as a record is read, before any filtering. A
	            	// skipped record is therefore not requested again on resume.
	            	received++;
	                if (item.getHostId() != -1) {
	                    if (item.getPlaylistId() == -1) {
	                        // Signal early termination due to a bad playcount

	                        if (i == count - 1 || timer.elapsedMillis() > 500) {
	                            SyncNotifier2.notifySongListProgress(context, serverInfo, playlist, (int)count, (int)count);
	                            timer.reset();
	                        }
	                        // On the early-termination marker, totalCount shrinks to the records
	                        // read so far, which makes the loop condition false and ends the
	                        // retries.
	                        totalCount = received;
	                        break;
	                    }

	                    songs.add(item);
	                }                     
	            }
	            else {
	            	 throw new ProtocolException(ResourceStrings.get(StringResIds.songListBadReply), 21, 1);
	            }
	        }
     		 } catch (ProtocolException ex) {
     			 // Protocol errors outside category 1 propagate at once. Category 1 errors,
     			 // timeouts and IO errors are retried until giveUp is set. At that point timeouts
     			 // become code 67 and IO errors become code 23.
     			 if (ex.category != 1 || giveUp){
      				 throw ex;
      			 }
        	} catch (SocketTimeoutException ex) {
	 			 if (giveUp) {
	 				throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 67, 1, ex);
	 			 }
	 		 } catch (IOException ex) {
	      			 if (giveUp) {
	      				 throw new ProtocolException(ResourceStrings.get(StringResIds.songListFailed), 23, 1, ex);
	      			 }
     		 } finally {
     			 disconnect();
     		 }
     	 } while (received < totalCount);
        Logger.logInfo("Took " + playlistTimer.elapsedMillis() + " to get songs");
        return songs;
    }

    /**
     * Sends a list of pairs and receives one answer per pair, in the same order, each as a
     * parameter count of 1 followed by a flag. Pairs answered with 0 are kept in the result and
     * the others are dropped. An empty list returns an empty result without reading anything.
     */
    public List<StringPair> filterVideosToUpload(List<StringPair> songs) throws Exception {
        List<StringPair> value = new ArrayList<>();
        try {
            Command cmd = Command.GetVideosToUpload;
            connection.writeCommand(cmd);

            // write the list
            connection.writeParam(songs);

            // process each entry
            for (StringPair song : songs) {

                // Read parameter count
                connection.readInto(45, lengthBuffer);
                // Every per-entry reply must declare exactly one parameter. Any other count fails
                // the whole call with code 54.
                if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1) {
                    throw new ProtocolException(ResourceStrings.get(StringResIds.videoFilterBadReply), 54, 1);
                }
                
                // Check filter response
                connection.readInto(46, flagBuffer);
                if (flagBuffer[0] == 0) {
                   value.add(song);
                }
                SyncStorage.throwIfInterrupted(this.context);
            }
        } catch (SocketTimeoutException ex) {
              throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 55, 1, ex);
        } catch (IOException  ex) {
        	throw new ProtocolException(ResourceStrings.get(StringResIds.videoFilterFailed), 56, 1, ex);
        }
        return value;
    }

    /**
     * Reports whether a connection object exists and is still open. After disconnect, or after a
     * failed connect, it returns false.
     */
    public synchronized boolean isConnected() {
        if (connection == null){
            return false;
        } else {
            return connection.isOpen();
        }
    }

    /**
     * Uploads a local file described by the item, resuming from the byte count the host reports as
     * already held. The bytes already held are read and hashed but not sent, so the MD5 covers the
     * whole file. The hex digest follows the data, and the host answers with a parameter count of
     * 1 and a success flag.
     */
    public synchronized boolean uploadAmazonMp3(LibraryItem item, int playlistNumber, int filesCopied, ISyncrWiFiService context) throws Exception {
        try {
            Command cmd = Command.ReceiveAmazonMp3;
            connection.writeCommand(cmd);
            connection.writeParam(item);
            
            // Read remote counter
            Long remoteCounter = NumberEncoder.readLong(connection.readBytes(26, 8));
            File file = new File(item.getFilePath());
            
     		SyncNotifier2.notifyProgress(context, serverInfo, 0, item.getUrl(), item.getNarrator(), remoteCounter, item.getHostId(), playlistNumber, filesCopied);

            LogSink tt = new LogSink();
            InputStream readFile = FileUtils.openInputStream(file);
            int bufCount = dataBuffer.length;
            MessageDigest md = MessageDigest.getInstance("MD5");
            long consumed = 0;
    		
            // skip portion we have already sent
            while (consumed < remoteCounter) {
	    		int remaining = (int)Math.min(remoteCounter - consumed, bufCount);
	    		int sz = readFile.read(dataBuffer,  0,  remaining);
	    		md.update(dataBuffer, 0, sz);
	    		consumed += sz;
            }
            long maxSize = FileUtils.getLength(file);
            
            // Write remaining bytes
            long toCopy = maxSize - remoteCounter;
            connection.writeParam(toCopy);
            
            // Streams the rest in dataBuffer-sized slices, hashing each slice after sending it.
            // Progress goes out at most every 500 ms, with the item's getHostId() value as the
            // total.
            while (consumed < maxSize) {
                int remaining = (int)Math.min(maxSize-consumed, bufCount);
                remaining = readFile.read(dataBuffer,  0,  remaining);
                connection.sendBytes(dataBuffer, remaining);
                md.update(dataBuffer, 0, remaining);
                consumed += remaining;
                SyncStorage.throwIfInterrupted(this.context);
                if (tt.elapsedMillis() > 500) {
                    SyncNotifier2.notifyProgress(context, serverInfo, 0, item.getUrl(), item.getNarrator(), consumed, item.getHostId(), playlistNumber, filesCopied);
                    tt.reset();
                }
            }

            // The digest is sent as hex text before the header, so the host can compare it against
            // the file it assembled.
            String hash = CryptoUtil.toHex(md.digest());
            connection.writeParam(hash);
            connection.writeHeader(25, cmd);
            
            // Check number of parameters
            connection.readInto(27, lengthBuffer);
            if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
                throw new ProtocolException(ResourceStrings.get(StringResIds.mp3UploadBadReply), 36, 1);
            
            // Check the status of the upload for this entry
            connection.readInto(28, flagBuffer);
            boolean value = false;
            if (flagBuffer[0] != 0) {
                value = true;				
            }
            
            return value;
    	} catch (SocketTimeoutException ex) {
    		throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 37, 1, ex);
   		 } catch (IOException ex){
   			 throw new ProtocolException(ResourceStrings.get(StringResIds.mp3UploadFailed), 38, 1, ex);
    	}
    }

    /**
     * Proves the caller knows the host PIN. For hosts that pass VersionChecks.isAfter402, the host
     * first sends a value that must equal either hashPin of the PIN or hashPinWeak of the stored
     * host password. Whichever credential matched is then sent in plain form. Failure at either
     * stage raises wrongPassword with code 1 and category 5, which the retry loops in this class
     * do not retry.
     */
    public synchronized void authenticate(String pin) throws Exception {
    	try{

            Command cmd = Command.ReceivePassword;
            connection.writeCommand(cmd);

            if(VersionChecks.isAfter402(serverInfo))
            {
                // write empty param
                Long dummy = 0L;
                connection.writeParam(dummy);

                // read server salt
                String encPin = CryptoUtil.hashPin(pin);
                connection.readInto(3, lengthBuffer);
                Long jsonLength = NumberEncoder.readLong(lengthBuffer);
                // The value from the host must be 1 to 1000 bytes long before it is read as a
                // string.
                if (jsonLength <= 0 || jsonLength > 1000) {
                    throw new ProtocolException(ResourceStrings.get(StringResIds.badLengthReply), 18, 1);
                }
                String serverSalt = NumberEncoder.readString(connection.readBytes(4, jsonLength.intValue()));

                // compare server salt and encrypted pin
                if(!encPin.equals(serverSalt))
                {
                    // check weak pin
                    pin = SyncSettings.getHostPassword(serverInfo, this.context);
                    String encPinWeak = CryptoUtil.hashPinWeak(pin);
                    if(!encPinWeak.equals(serverSalt))
                    {
                        throw new ProtocolException(ResourceStrings.get(StringResIds.wrongPassword), 1, 5);
                    }
                }
            }

            // send the pin
            connection.writeParam(pin);
    		connection.writeHeader(5, cmd);

            // Get response
            connection.readInto(6, lengthBuffer);
            // The host must reply with a single parameter. Its flag byte is 0 for a rejected
            // credential.
            if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1) {
                throw new ProtocolException(ResourceStrings.get(StringResIds.passwordBadReply), 15, 1);
            }

            // Check the status of the password authentication
            connection.readInto(7, flagBuffer);
            if (flagBuffer[0] == 0) {
                throw new ProtocolException(ResourceStrings.get(StringResIds.wrongPassword), 1, 5);
            }

        } catch (SocketTimeoutException ex) {
        	throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 16, 1, ex);
        } catch (IOException  ex) { 
        	throw new ProtocolException(ResourceStrings.get(StringResIds.passwordFailed), 17, 1, ex);
        }
    }

    /**
     * Uploads one local photo, whose path is photo.key, to the remote path in photo.value. The
     * resume, hashing and reply checks match uploadAmazonMp3. Only the last segment after "/" is
     * shown in progress. Progress uses the local file length as the total, not an item field.
     */
    public synchronized boolean uploadPhoto(StringPair photo, int playlistNumber, int filesCopied, ISyncrWiFiService context) throws Exception {
        try {
            String[] split = photo.value.split("/");
            String photoFilename = split[split.length - 1];
            byte[] remote = RemotePath.encode(photo.value);
            Command cmd = Command.UploadPhoto;
            connection.writeCommand(cmd);
            connection.writeParam(remote);

            // Read remote counter
            Long remoteCounter = NumberEncoder.readLong(connection.readBytes(41, 8));

            File file = new File(photo.key);
            long maxSize = FileUtils.getLength(file);
            SyncNotifier2.notifyProgress(context, serverInfo, 0, photoFilename, "", remoteCounter, maxSize, playlistNumber, filesCopied);

            LogSink tt = new LogSink();
            BufferedInputStream readFile = FileUtils.openInputStream(file);
            int bufCount = dataBuffer.length;
            MessageDigest md = MessageDigest.getInstance("MD5");
            long consumed = 0;

            // skip portion we have already sent
            while (consumed < remoteCounter) {
                int remaining = (int)Math.min(remoteCounter - consumed, bufCount);
                int sz = readFile.read(dataBuffer,  0,  remaining);
                md.update(dataBuffer, 0, sz);
                consumed += sz;
            }

            // Write remaining bytes
            long toCopy = maxSize - remoteCounter;
            connection.writeParam(toCopy);

            while (consumed < maxSize) {
                int remaining = (int)Math.min(maxSize-consumed, bufCount);
                remaining = readFile.read(dataBuffer,  0,  remaining);
                connection.sendBytes(dataBuffer, remaining);
                md.update(dataBuffer, 0, remaining);
                consumed += remaining;
                SyncStorage.throwIfInterrupted(this.context);
                if (tt.elapsedMillis() > 500) {
                    SyncNotifier2.notifyProgress(context, serverInfo, 0, photoFilename, "", consumed, maxSize, playlistNumber, filesCopied);
                    tt.reset();
                }
            }

            String hash = CryptoUtil.toHex(md.digest());
            connection.writeParam(hash);
            connection.writeHeader(42, cmd);

            // Check number of parameters
            connection.readInto(43, lengthBuffer);
            // A parameter count other than 1 is raised with code 36, the same code used by the
            // other upload methods.
            if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
                throw new ProtocolException(ResourceStrings.get(StringResIds.photoUploadBadReply), 36, 1);

            // Check the status of the upload for this entry
            connection.readInto(44, flagBuffer);
            boolean value = false;
            if (flagBuffer[0] != 0) {
                value = true;
            }

            return value;
        } catch (SocketTimeoutException ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 52, 1, ex);
        } catch (IOException ex){
            throw new ProtocolException(ResourceStrings.get(StringResIds.photoUploadFailed), 53, 1, ex);
        }
    }

    /**
     * Uploads a local video, whose path is video.key, to the remote path in video.value. It
     * follows the same resume-then-hash protocol as uploadPhoto, with its own step numbers and
     * with codes 50 and 51 for timeouts and IO errors.
     */
    public synchronized boolean uploadVideo(StringPair video, int playlistNumber, int filesCopied, ISyncrWiFiService context) throws Exception {
        try {
            String[] split = video.value.split("/");
            String photoFilename = split[split.length - 1];
            byte[] remote = RemotePath.encode(video.value);
            Command cmd = Command.UploadVideo;
            connection.writeCommand(cmd);
            connection.writeParam(remote);

            // Read remote counter
            Long remoteCounter = NumberEncoder.readLong(connection.readBytes(37, 8));

            File file = new File(video.key);
            long maxSize = FileUtils.getLength(file);
            SyncNotifier2.notifyProgress(context, serverInfo, 0, photoFilename, "", remoteCounter, maxSize, playlistNumber, filesCopied);

            LogSink tt = new LogSink();
            BufferedInputStream readFile = FileUtils.openInputStream(file);
            int bufCount = dataBuffer.length;
            MessageDigest md = MessageDigest.getInstance("MD5");
            long consumed = 0;

            // skip portion we have already sent
            while (consumed < remoteCounter) {
                int remaining = (int)Math.min(remoteCounter - consumed, bufCount);
                int sz = readFile.read(dataBuffer,  0,  remaining);
                md.update(dataBuffer, 0, sz);
                consumed += sz;
            }

            // Write remaining bytes
            long toCopy = maxSize - remoteCounter;
            connection.writeParam(toCopy);

            while (consumed < maxSize) {
                int remaining = (int)Math.min(maxSize-consumed, bufCount);
                remaining = readFile.read(dataBuffer,  0,  remaining);
                connection.sendBytes(dataBuffer, remaining);
                md.update(dataBuffer, 0, remaining);
                consumed += remaining;
                SyncStorage.throwIfInterrupted(this.context);
                if (tt.elapsedMillis() > 500) {
                    SyncNotifier2.notifyProgress(context, serverInfo, 0, photoFilename, "", consumed, maxSize, playlistNumber, filesCopied);
                    tt.reset();
                }
            }

            String hash = CryptoUtil.toHex(md.digest());
            connection.writeParam(hash);
            connection.writeHeader(38, cmd);

            // Check number of parameters
            connection.readInto(39, lengthBuffer);
            // Exactly one parameter is expected, followed by a nonzero flag for success.
            if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
                throw new ProtocolException(ResourceStrings.get(StringResIds.videoUploadBadReply), 36, 1);

            // Check the status of the upload for this entry
            connection.readInto(40, flagBuffer);
            boolean value = false;
            if (flagBuffer[0] != 0) {
                value = true;
            }

            return value;
        } catch (SocketTimeoutException ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 50, 1, ex);
        } catch (IOException ex){
            throw new ProtocolException(ResourceStrings.get(StringResIds.videoUploadFailed), 51, 1, ex);
        }
    }

    /**
     * Sends bookmark data as one string parameter and waits for a final status. A timeout and an
     * IO error both use code 28 and differ only in their message.
     */
    public synchronized boolean receiveBookmarks(String bookmarkData) throws Exception {
        try {
            // Send bookmark data
            Command cmd = Command.ReceiveBookmarks;
            connection.writeCommand(cmd);
            connection.writeParam(bookmarkData);
            connection.writeHeader(50, cmd);
            
            // Check number of parameters (should be 1)
            connection.readInto(51, lengthBuffer);
            if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
                throw new ProtocolException(ResourceStrings.get(StringResIds.importBadReply), 27, 1);

            /**
             * status == 0 (Failed to import bookmarks)  
             * status == 1 (Successfully imported)
             * status == 2 (not finished yet, read again)
             */
            
            // Check the status of the upload for this entry
            connection.readInto(52, flagBuffer);
            // While the host keeps answering 2, every extra answer must again carry a parameter
            // count of 1 before its flag is read. A wrong count ends the wait with code 27.
            while (flagBuffer[0] == 2) {
                connection.readInto(51, lengthBuffer);
                if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
                    throw new ProtocolException(ResourceStrings.get(StringResIds.importBadReply), 27, 1);
                connection.readInto(52, flagBuffer);
            }
            return flagBuffer[0] == 1;
        } catch (SocketTimeoutException ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 28, 1, ex);
        } catch (IOException  ex) { 
            throw new ProtocolException(ResourceStrings.get(StringResIds.importFailed), 28, 1, ex);
        }
    }

    /**
     * Sends play-count data with the 20-minute read timeout. It waits out interim status 2 replies
     * the same way receiveBookmarks does and returns true only for a final status of 1.
     */
    public synchronized boolean receivePlayCounts(String playCountData) throws Exception {
        try {
    		Command cmd = Command.ReceivePlayCounts;
            connection.setTimeout(TIMEOUT_MS);

            connection.writeCommand(cmd);
            connection.writeParam(playCountData);
            connection.writeHeader(13, cmd);
  
            // Check number of parameters (should be 1)
            connection.readInto(14, lengthBuffer);
            if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
                throw new ProtocolException(ResourceStrings.get(StringResIds.playCountsBadReply), 24, 1);
           
            // Check the status of the upload for this entry
            connection.readInto(15, flagBuffer);
            // Repeats until the status is no longer 2. Status 0, or any value other than 1,
            // returns false.
            while (flagBuffer[0] == 2) {
                connection.readInto(14, lengthBuffer);
                if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
                    throw new ProtocolException(ResourceStrings.get(StringResIds.playCountsBadReply), 24, 1);
                connection.readInto(15, flagBuffer);
            }
            return flagBuffer[0] == 1;
    	} catch (SocketTimeoutException ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 25, 1, ex);
       } catch (IOException  ex) { 
            throw new ProtocolException(ResourceStrings.get(StringResIds.playCountsFailed), 26, 1, ex);
    	}
    }

    /**
     * Sends playlist data with the long read timeout and the same status handshake. Timeouts and
     * IO errors both report code 68.
     */
    public synchronized boolean receivePlaylists(String playlistData) throws Exception {
		try {

			Command cmd = Command.ReceivePlaylists;
            connection.setTimeout(TIMEOUT_MS);

            connection.writeCommand(cmd);
			connection.writeParam(playlistData);

			connection.writeHeader(47, cmd);

			// Check number of parameters (should be 1)
			connection.readInto(48, lengthBuffer);
			if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
				throw new ProtocolException(ResourceStrings.get(StringResIds.importBadReply), 27, 1);

			// Check the status of the upload for this entry
			connection.readInto(49, flagBuffer);
			// Keeps reading count-and-flag pairs while the host reports 2, and returns true only
			// for a final 1.
			while (flagBuffer[0] == 2) {
				connection.readInto(48, lengthBuffer);
				if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
					throw new ProtocolException(ResourceStrings.get(StringResIds.importBadReply), 27, 1);
				connection.readInto(49, flagBuffer);
			}
			return flagBuffer[0] == 1;
		} catch (SocketTimeoutException ex) {
			throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 68, 1, ex);
		} catch (IOException ex) {
			throw new ProtocolException(ResourceStrings.get(StringResIds.importFailed), 68, 1, ex);
		}
	}

    /**
     * Sends rating data with the long read timeout. It uses the same import failure messages and
     * codes, 27 and 28, as receiveBookmarks.
     */
    public synchronized boolean receiveSongRatings(String ratings) throws Exception {
        try {
    		Command cmd = Command.ReceiveSongRatings;
            connection.setTimeout(TIMEOUT_MS);

            connection.writeCommand(cmd);
            connection.writeParam(ratings);
            connection.writeHeader(16, cmd);
            
            // Check number of parameters
            connection.readInto(17, lengthBuffer);
            if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
                throw new ProtocolException(ResourceStrings.get(StringResIds.importBadReply), 27, 1);
            
            // Check the status of the upload for this entry
            connection.readInto(18, flagBuffer);
            // Polls interim status 2 replies until a final value arrives. Each one must still
            // declare exactly one parameter.
            while (flagBuffer[0] == 2) {
                connection.readInto(17, lengthBuffer);
                if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1)
                    throw new ProtocolException(ResourceStrings.get(StringResIds.importBadReply), 27, 1);
                connection.readInto(18, flagBuffer);
            }
            return flagBuffer[0] == 1;
    	} catch (SocketTimeoutException ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 28, 1, ex);
       } catch (IOException  ex) { 
            throw new ProtocolException(ResourceStrings.get(StringResIds.importFailed), 28, 1, ex);
    	}

    }

    /**
     * Asks the host for its display name. Four zero bytes are sent as the only parameter. The same
     * array then receives a 4-byte little-endian length, and that many bytes follow as the name.
     */
    public synchronized String identifyHost() throws Exception {
        try {
            Command cmd = Command.IdentifyHost;

            connection.writeCommand(cmd);
            byte[] data = new byte[4];
            connection.sendBytes(data, 4);
            connection.writeHeader(34, cmd);

            connection.readInto(33, data);

            // Decoding is little-endian, so the bytes 0x0C 0x00 0x00 0x00 give a length of 12.
            // Lengths outside 1 to 1000 fail with code 42 before any name bytes are read.
            ByteBuffer wrapped = ByteBuffer.wrap(data, 0, 4);
            wrapped.order(ByteOrder.LITTLE_ENDIAN);

            int deviceNameLen = wrapped.getInt();
            if (deviceNameLen <= 0 || deviceNameLen > 1000) {
                throw new ProtocolException(ResourceStrings.get(StringResIds.hostNameInvalid), 42, 1);
            }
            return NumberEncoder.readString(connection.readBytes(32, deviceNameLen));
        } catch (SocketTimeoutException ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 40, 1, ex);
        } catch (IOException  ex) {
            throw new ProtocolException(ResourceStrings.get(StringResIds.identifyHostFailed), 44, 1, ex);
        }
    }

    /**
     * Works the same way as filterVideosToUpload, with different step numbers and error codes.
     * Each pair gets one count-and-flag reply in order, and pairs answered with 0 are kept.
     */
    public List<StringPair> filterPhotosToUpload(List<StringPair> songs) throws Exception {
        List<StringPair> value = new ArrayList<>();
        try {
            Command cmd = Command.GetPhotosToUpload;
            connection.writeCommand(cmd);

            // write the list
            connection.writeParam(songs);

            // process each entry
            for (StringPair song : songs) {

                // Read parameter count
                connection.readInto(35, lengthBuffer);
                // Each answer must declare exactly one parameter. Otherwise the remaining replies
                // cannot be matched to their pairs, and the call fails with code 57.
                if (NumberEncoder.readLongAt(lengthBuffer, 0) != 1) {
                    throw new ProtocolException(ResourceStrings.get(StringResIds.photoFilterBadReply), 57, 1);
                }
                
                // Check filter response
                connection.readInto(36, flagBuffer);
                if (flagBuffer[0] == 0) {
                   value.add(song);
                }
                SyncStorage.throwIfInterrupted(this.context);
            }
        } catch (SocketTimeoutException ex) {
              throw new ProtocolException(ResourceStrings.get(StringResIds.connectionTimedOut), 58, 1, ex);
        } catch (IOException  ex) {
        	throw new ProtocolException(ResourceStrings.get(StringResIds.photoFilterFailed), 59, 1, ex);
        }
        return value;
    }
}

package com.ixlatra.common;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

public class CPCLogCopier {
    private static final Logger log = LoggerFactory.getLogger(CPCLogCopier.class);

    private static final String FORMAT = "yyyy_MM_dd_HHmmss";

    /**
     * Optional root for received logs; when null, output paths start directly with the peer guid.
     */
    private String logsDir;

    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public CPCLogCopier() {
    }

    public CPCLogCopier(String logsDir) {
        this.logsDir = logsDir;
    }

    /**
     * A missing peer or file is reported through result instead of an exception, and only
     * PeerUnavailableException is caught, so other read or send failures reach the caller after
     * the channel and handle are closed.
     */
    public void sendCopy(RemotePeer cpc, File file, String extractName, CommandResult result) throws Exception {

        if (cpc == null || !cpc.isConnected()) {
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
            return;
        }
        if (!file.exists()) {
            log.warn("Unable to send log zip archive, file doesn't exist. file=" + file.getAbsolutePath());
            result.setSystemError("Unable to send logs, zip archive doesn't exist. file=" + file.getAbsolutePath());
            return;
        }
        FileHandle handle = null;
        FileChannel channel = null;
        try {
            ByteBuffer buf = ByteBuffer.allocate(256 * 1024);

            // create the file handle
            handle = new FileHandle(file);
            handle.open(false);
            channel = handle.getFileChannel();
            long len = channel.size();
            // One timestamp is shared by every chunk and the done message, so the receiver can
            // name the extracted file from the done message alone.
            long logTimestamp = System.currentTimeMillis();

            // send the data in chunks
            while (channel.position() < len) {
                // clear, read and flip leave the limit at the number of bytes just read, and the
                // whole array is sent with that limit: a 600 KiB file goes out as three messages
                // with limits of 256, 256 and 88 KiB.
                buf.clear();
                channel.read(buf);
                buf.flip();
                cpc.sendMessage(new CPCLogCopyMessage(file.getName(), logTimestamp, buf.array(), buf.limit()));
            }
            // send done message
            cpc.sendMessage(new CPCLogCopyDoneMessage(file.getName(), logTimestamp, extractName));
        } catch (PeerUnavailableException e) {
            log.debug("Peer unavailable when sending log copy.");
            result.setError(CPErrors.Global.CPC_UNAVAILABLE);
            return;
        } finally {
            IOUtil.close(channel);
            FileHandle.close(handle);
        }
    }

    /**
     * Builds logsDir/guid/ followed by the formatted timestamp and then the last path element of
     * name, with no separator between them; the done handler passes "-" plus the extract name, so
     * guid 42 with extract name app.log gives 42/<time string>-app.log, and a null name becomes
     * "null".
     */
    private String getOutputFilename(final long guid, final long timestamp, String name) {
        final StringBuilder sb = new StringBuilder();
        if (logsDir != null) {
            sb.append(logsDir).append("/");
        }
        sb.append(guid).append("/");
        sb.append(Time.getTimeString(new Date(timestamp), FORMAT));
        // keep only the last path element so a remote name cannot leave the peer's directory
        sb.append(new File(String.valueOf(name)).getName());
        return sb.toString();
    }

    /**
     * Same layout without the timestamp; the chunk and done handlers both call it with the
     * sender's file name, so they address the same file.
     */
    private String getOutputFilename(final long guid, final String name) {
        final StringBuilder sb = new StringBuilder();
        if (logsDir != null) {
            sb.append(logsDir).append("/");
        }
        sb.append(guid).append("/");
        // keep only the last path element so a remote name cannot leave the peer's directory
        sb.append(new File(String.valueOf(name)).getName());
        return sb.toString();
    }

    public void receiveMessage(CPCLogCopyMessage message) {
        RemotePeer remotePeer = message.getRemotePeer();
        if (remotePeer != null) {
            File out = fileUtilityService.newFile(getOutputFilename(remotePeer.getGuid(), message.getFilename()));
            FileHandle handle = null;
            FileChannel channel = null;
            try {
                fileUtilityService.ensurePath(out);
                handle = new FileHandle(out);
                handle.open(false, true);
                channel = handle.getFileChannel();
                // Only the first getLimit bytes of the shared payload array are written, matching
                // the limit the sender recorded for this chunk.
                ByteBuffer buf = ByteBuffer.wrap(message.getData());
                buf.limit(message.getLimit());
                // Writing at the current file length appends each chunk after those already on
                // disk, so chunks must be handled in the order they were sent.
                channel.position(out.length());
                channel.write(buf);
            } catch (Exception e) {
                log.warn("Problem writing log copy " + e + ", " + out, e);
            } finally {
                IOUtil.close(channel);
                FileHandle.close(handle);
            }
        } else {
            log.warn("Remote peer is null when receiving CPC log copy message=" + message);
        }
    }

    public void receiveMessage(CPCLogCopyDoneMessage message) {
        log.info("Finished receiving client logs. " + message);
        RemotePeer remotePeer = message.getRemotePeer();
        if (remotePeer != null) {
            // Without an extract name, the received archive stays under its original name and is
            // not unpacked.
            if (LangUtils.hasValue(message.getExtractName())) {
                String output = getOutputFilename(remotePeer.getGuid(), message.getLogTimestamp(),
                        "-" + message.getExtractName());
                File out = fileUtilityService.newFile(getOutputFilename(remotePeer.getGuid(), message.getFilename()));
                try {
                    // If no chunk was ever written, no archive exists and nothing happens; the
                    // archive is deleted only after gunzip returns without throwing.
                    if (out.exists()) {
                        fileUtilityService.gunzip(out, fileUtilityService.newFile(output));
                        out.delete();
                        log.info("Done receiving log file: " + output);
                    }
                } catch (Exception e) {
                    log.warn("Problem unzipping log copy " + e + ", " + out, e);
                }
            }
        } else {
            log.warn("Remote peer is null when receiving CPC log copy DONE message=" + message);
        }
    }

}

/*
 * Response that carries the raw history log bytes and, separately, a list of parsed LogMessage
 * entries filled through addLogMessage. fromObject copies only the bytes and the inherited state,
 * so entries added to a source message do not carry over. toString reports the byte count as a
 * formatted file size.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.messageHandler.GetHistoryLogResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.renrilin.utils.Formatter;

import java.util.LinkedList;
import java.util.List;

@ResponseMessageHandler(GetHistoryLogResponseMessageHandler.class)
public class GetHistoryLogResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = -530357545252563458L;

    private byte[] historyBytes;
    
    /**
     * Starts empty and only grows through addLogMessage; getMessages hands out this live list, so
     * changes made by callers show here.
     */
    private List<LogMessage> messages = new LinkedList<LogMessage>();

    public GetHistoryLogResponseMessage() {
    }

    public GetHistoryLogResponseMessage(byte[] historyBytes) {
        this.historyBytes = historyBytes;
    }

    public void setHistoryBytes(byte[] historyBytes) {
        this.historyBytes = historyBytes;
    }
    
    public byte[] getHistoryBytes() {
    	return historyBytes;
    }
    
    public List<LogMessage> getMessages() {
    	return messages;
    }

    @Override
    public void fromObject(Object o) {
        // Copies historyBytes and, through super.fromObject, the inherited state. The messages
        // list is not copied.
        super.fromObject(o);
        GetHistoryLogResponseMessage msg = (GetHistoryLogResponseMessage) o;
        this.historyBytes = msg.historyBytes;
    }

    @Override
    public long getRemoteId() {
    	return serialVersionUID;
    }

    @Override
    public String toString() {
        // A size is formatted only when bytes are present; Formatter turns the byte length into a
        // file size string.
        String fileSizeString = null;
        if (historyBytes != null)
            fileSizeString = Formatter.getFileSizeString(historyBytes.length);
        return super.toString() + fileSizeString;
    }
    
    /**
     * One parsed log line: a single-character level, a numeric timestamp and the message text,
     * each set through its setter.
     */
    public static class LogMessage {
    	private char level;
    	private long timestamp;
    	private String message;
    	public char getLevel() {
			return level;
		}
		public void setLevel(char level) {
			this.level = level;
		}
		public long getTimestamp() {
			return timestamp;
		}
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		@Override
		public String toString() {
			return "LogMessage [level=" + level + ", timestamp=" + timestamp + ", message="+ message + "]";
		}
    }

    /**
     * Appends in call order; the LinkedList keeps duplicates and accepts null.
     */
    public void addLogMessage(LogMessage logMessage) {
    	messages.add(logMessage);
    }

}

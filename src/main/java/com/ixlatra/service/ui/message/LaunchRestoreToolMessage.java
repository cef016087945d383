/*
 * Event message carrying a user name and two pipe paths, one for requests and one for responses,
 * set in the constructor and copied by fromObject. There is no no-argument constructor, so every
 * instance starts from these three values.
 */
package com.ixlatra.service.ui.message;

public class LaunchRestoreToolMessage extends JsonSerializerMessage implements IHttpNoAuthLegacyMessage, IWebSocketEventMessage {

    /**
     * Also returned as the remote id, so changing it changes how the message is identified.
     */
    private static final long serialVersionUID = -564546343432L;
    
    private String userName;
    private String requestPipePath;
    private String responsePipePath;
    
    public LaunchRestoreToolMessage(String userName, String requestPipePath, String responsePipePath) {
        this.userName = userName;
        this.requestPipePath = requestPipePath;
        this.responsePipePath = responsePipePath;
    }
    
    @Override
    public long getRemoteId() {
       return serialVersionUID;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the requestPipePath
     */
    public String getRequestPipePath() {
        return requestPipePath;
    }

    /**
     * @return the responsePipePath
     */
    public String getResponsePipePath() {
        return responsePipePath;
    }

    @Override
    public void fromObject(Object o) {
        // Reads through the getters and skips super.fromObject, so only these three strings are
        // taken.
        LaunchRestoreToolMessage msg = (LaunchRestoreToolMessage) o;
        this.userName = msg.getUserName();
        this.requestPipePath = msg.getRequestPipePath();
        this.responsePipePath = msg.getResponsePipePath();
    }
}

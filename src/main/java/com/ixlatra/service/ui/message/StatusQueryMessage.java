/*
 * A token message the UI sends to ask for service status; its annotation names
 * StatusResponseMessage as the reply type. The four-argument constructor hands app code, auth
 * token, user home and desktop folder to the token superclass. fromBytes reads them back by
 * position in that same order. toJson serializes the whole object through RestJsonBuilder.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

/**
 * StatusQueryMessage lets the UI query the status of the Service; a StatusResponseMessage is
 * returned in reply.
 */
@ResponseType(StatusResponseMessage.class)
public class StatusQueryMessage extends TokenMessage implements IServiceMessage, ITrayMessage, IPriorityMessage, IUIConnectCheckMessage, IHttpMessage {

    public static interface Property {

        String APP_CODE = "appCode";

        String OS_USER_NAME = "osUserName";

    }

    private static final long serialVersionUID = -3397450101696137049L;
    private String appCode;
    private String authToken;
    private String userHome;
    private String desktopFolder;

    public StatusQueryMessage() {
    }

    public StatusQueryMessage(String appCode, String authToken, String uhome, String desktopFolder) {
        // fromBytes reads the tokens in exactly this order, so the argument order here and there
        // must stay in step.
        super(appCode, authToken, uhome, desktopFolder);
        this.appCode = appCode;
        this.authToken = authToken;
        this.userHome = uhome;
        this.desktopFolder = desktopFolder;
    }

    public String getAppCode() {
        return this.appCode;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getUserHome() {
        return this.userHome;
    }

    public String getDesktopFolder() {
        return this.desktopFolder;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        // A null tokenizer means the message carried no arguments, and all four fields stay null.
        StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            // Token message was argument-less 
            return;
        }
        // Tokens are read by position, so missing trailing tokens leave later fields null. For
        // example, two tokens set only appCode and authToken.
        this.appCode = tokens.nextToken();
        if (tokens.hasMoreTokens()) {
            this.authToken = tokens.nextToken();
            if (tokens.hasMoreTokens()) {
                this.userHome = tokens.nextToken();
                if (tokens.hasMoreTokens()) {
                    this.desktopFolder = tokens.nextToken();
                }
            }
        }
    }
    
    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }
}

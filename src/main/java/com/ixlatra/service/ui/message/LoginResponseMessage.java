/*
 * Login reply holding a Properties map of named string values plus an HTTP token. fromObject takes
 * over the properties object and the inherited state, but not the token.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.messageHandler.LoginResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;

import java.util.Properties;

@ResponseMessageHandler(LoginResponseMessageHandler.class)
public class LoginResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 3619214605687762152L;

    /**
     * Starts empty; setProperty adds or overwrites one key at a time.
     */
    private Properties properties = new Properties();

    private String httpToken;

    /**
     * @return the properties
     */
    public Properties getProperties() {
        return this.properties;
    }

    public void setProperty(String name, String value) {
        this.properties.setProperty(name, value);
    }

    /**
     * Token access is synchronized on the instance, unlike access to the properties.
     */
    public synchronized String getHttpToken() {
        return httpToken;
    }

    public synchronized void setHttpToken(String httpToken) {
        this.httpToken = httpToken;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final LoginResponseMessage m = (LoginResponseMessage) o;
        // Assigns the source's Properties object, so both messages share it afterwards.
        this.properties = m.properties;
    }

    @Override
    public long getRemoteId() {
    	return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + this.properties.toString();
    }

}

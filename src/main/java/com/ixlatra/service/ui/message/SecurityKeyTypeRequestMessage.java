/*
 * Request to change the security key type, with SecurityKeyTypeResponseMessage as its reply. It
 * carries the new type, a password with question and answer, and a private key. The key is kept as
 * a DataKey and converted to and from IArchiveKey in the constructor and getter. toString masks
 * the password and answer so its text never shows those two values.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;

/**
 * Requests a change of the security key type.
 */
@ResponseType(SecurityKeyTypeResponseMessage.class)
public class SecurityKeyTypeRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    private static final long serialVersionUID = 8908863209823066480L;
    private SecurityKeyType type;
    private String dataPassword;
    private String dataQuestion;
    private String dataAnswer;
    /**
     * Held as a DataKey rather than an IArchiveKey. The constructor and getPrivateKey convert
     * between the two forms.
     */
    private DataKey privateKey;

    //Serialized
    public SecurityKeyTypeRequestMessage() {
    }

    public SecurityKeyTypeRequestMessage(SecurityKeyType type, String dataPassword, String dataQuestion, String dataAnswer, IArchiveKey privateKey) {
        this.dataPassword = dataPassword;
        this.dataQuestion = dataQuestion;
        this.dataAnswer = dataAnswer;
        this.type = type;
        // The key is converted once here, while getPrivateKey converts it back on each call.
        this.privateKey = DataKey.fromArchiveKey(privateKey);
    }

    public String getDataPassword() {
        return dataPassword;
    }

    public String getDataQuestion() {
        return dataQuestion;
    }

    public String getDataAnswer() {
        return dataAnswer;
    }

    public SecurityKeyType getType() {
        return type;
    }

    public IArchiveKey getPrivateKey() {
        return DataKey.toArchiveKey(privateKey);
    }

    @Override
    public void fromObject(Object o) {
        // Copies all five fields by reference, including the DataKey, without converting it. State
        // from JsonRequestMessage is not copied.
        SecurityKeyTypeRequestMessage msg = (SecurityKeyTypeRequestMessage) o;
        this.dataPassword = msg.dataPassword;
        this.dataQuestion = msg.dataQuestion;
        this.dataAnswer = msg.dataAnswer;
        this.type = msg.type;
        this.privateKey = msg.privateKey;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("[ ");
        buffer.append("type=").append(this.type);
        // The question and masked answer appear only when a password is present. With a null
        // password, the output reads like "[ type=X, privateKey=... ]".
        if (this.dataPassword != null) {
            buffer.append(", dataPassword=").append("****");
            if (this.dataQuestion != null) {
                buffer.append(", dataQuestion=").append(this.dataQuestion);
                buffer.append(", dataAnswer=").append("****");
            }
        }
        buffer.append(", privateKey=").append(this.privateKey);
        buffer.append(" ]");
        return buffer.toString();
    }
}

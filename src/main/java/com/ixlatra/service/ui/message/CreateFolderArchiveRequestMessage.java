/*
 * Request carrying a single folder path, answered by a CreateFolderArchiveResponseMessage.
 * fromObject copies the path from another instance, and any other type fails the cast.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(CreateFolderArchiveResponseMessage.class)
public class CreateFolderArchiveRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = -1684671243025294480L;

    private String path;

    public CreateFolderArchiveRequestMessage() {
        super();
    }

    public CreateFolderArchiveRequestMessage(String lPath) {
        this.path = lPath;
    }

    public String getPath() {
        return path;
    }

    public void fromObject(Object o) {
        CreateFolderArchiveRequestMessage msg = (CreateFolderArchiveRequestMessage) o;
        this.path = msg.path;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}

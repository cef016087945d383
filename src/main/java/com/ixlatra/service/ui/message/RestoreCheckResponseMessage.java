/*
 * Replies to a restore check with a temp file path and a restore id, both generated when the
 * instance is constructed. fromObject then overwrites them with another instance's values.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.FileUtilityService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;

public class RestoreCheckResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = -7332096175651772913L;

    private String fileName;
    private long restoreId;

    /**
     * A field initializer, so it is set before the constructor body uses it.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public RestoreCheckResponseMessage() {
        // Non-Windows systems use /tmp and Windows uses the system temp dir. The name is a fresh
        // unique id followed by ".txt", and only the absolute path string is kept.
        if (!SystemProperties.getOs().equals(Os.Windows)) {
            fileName = fileUtilityService.newFile("/tmp", UniqueId.generateId() + ".txt").getAbsolutePath();
        } else {
            fileName = fileUtilityService.newFile(SystemProperties.getTempDir(), UniqueId.generateId() + ".txt").getAbsolutePath();
        }
        // A separate generateId call, so the restore id need not match the number in the file
        // name.
        restoreId = UniqueId.generateId();
    }

    public long getRestoreId() {
        return restoreId;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Replaces the values generated by the constructor with those of msg.
        super.fromObject(o);
        RestoreCheckResponseMessage msg = (RestoreCheckResponseMessage) o;
        restoreId = msg.getRestoreId();
        fileName = msg.getFileName();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RestoreCheckResponseMessage").append("[");
        sb.append("restoreId=").append(restoreId);
        sb.append("fileName=").append(fileName);
        sb.append("]");
        return sb.toString();
    }

}

package com.ixlatra.service.ui.message;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MigrationChooseUserProfileMessage extends AbstractServiceResponseMessage implements IWebSocketEventMessage {

    private static final long serialVersionUID = 7451000208065419100L;
    
    /**
     * Filled only by the list constructor; fromObject replaces it with the source's list object.
     */
    private List<WindowsUserProfileContainer> windowsUserProfiles = new ArrayList<WindowsUserProfileContainer>();
    
    @Override
    public long getRemoteId() {
    	return serialVersionUID;
    }
    
    public MigrationChooseUserProfileMessage() {
    }
    
    public MigrationChooseUserProfileMessage(List<String> userNameList) {
        for (String windowsProfile : userNameList) {
            int backSlashIndex = windowsProfile.indexOf('\\');
            
            WindowsUserProfileContainer container = new WindowsUserProfileContainer(windowsProfile.substring(0, backSlashIndex), windowsProfile.substring(backSlashIndex+1));
            windowsUserProfiles.add(container);
        }
    }
    
    public List<WindowsUserProfileContainer> getMessage() {
        // ImmutableList.copyOf copies at call time and rejects null elements; later changes to the
        // field do not show in the returned list.
        return ImmutableList.copyOf(windowsUserProfiles);
    }
    
    @Override
    public void fromObject(Object o) {
        MigrationChooseUserProfileMessage msg = (MigrationChooseUserProfileMessage)o;
        this.windowsUserProfiles = msg.windowsUserProfiles;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MigrationChooseUserProfileMessage").append("[");
        sb.append("windowsUserProfiles=").append(windowsUserProfiles);
        sb.append("]");
        return sb.toString();
    }

    private static class WindowsUserProfileContainer implements Serializable{
        private static final long serialVersionUID = 6915157446769060486L;

        private String windowsCompName;
        private String windowsUsername;
        
        public WindowsUserProfileContainer(String compName, String userName) {
            windowsCompName = compName;
            windowsUsername = userName;
        }
    }
}

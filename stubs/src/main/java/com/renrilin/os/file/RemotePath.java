// Stand-in for the vendor's path library, written from its callers: a file or folder of this computer as the UI's path chooser shows it, with its selection state and exclusion flags.
package com.renrilin.os.file;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;

public class RemotePath extends Path {

    private static final long serialVersionUID = 1L;

    private boolean exists = true;
    private boolean hidden;
    private PathSelectionRules.SelectedCode selectionCode;
    private boolean excludedForHost;
    private boolean excludedForSystem;
    private boolean excludedForUser;

    public RemotePath(String path, boolean directory) {
        super(path, null, directory, false);
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setSelectionCode(PathSelectionRules.SelectedCode selectionCode) {
        this.selectionCode = selectionCode;
    }

    public void setExcludedForHost(boolean excludedForHost) {
        this.excludedForHost = excludedForHost;
    }

    public void setExcludedForSystem(boolean excludedForSystem) {
        this.excludedForSystem = excludedForSystem;
    }

    public void setExcludedForUser(boolean excludedForUser) {
        this.excludedForUser = excludedForUser;
    }

    @Override
    public String toString() {
        return super.toString() + (exists ? "" : " missing") + (hidden ? " hidden" : "") + " code=" + selectionCode
                + (excludedForHost ? " hostExcluded" : "") + (excludedForSystem ? " systemExcluded" : "")
                + (excludedForUser ? " userExcluded" : "");
    }
}

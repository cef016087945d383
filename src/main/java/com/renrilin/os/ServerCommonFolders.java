package com.renrilin.os;

import com.renrilin.utils.properties.PathProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

/**
 * Folders that an administrator can move for all of the agent's data at once.
 */
public final class ServerCommonFolders {

    private ServerCommonFolders() {
    }

    @PropertyContainer
    public static class FoldersConfig {
        @Property(name = "c42.common.data.folder", defaultToNull = true, requiresRestart = true)
        @PropertyDescription("A folder that holds all of the agent's data (conf, log, cache, upgrade), in place of the platform's locations.")
        public static PathProperty COMMON_DATA_FOLDER = PathProperty.create();
    }
}

// Stand-in for the vendor's config library, written from its callers: the config item of a backup set's selected paths.
package com.renrilin.config.item;

import com.google.gson.annotations.JsonAdapter;
import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;

@JsonAdapter(ConfigItem.ValueJsonAdapterFactory.class)
public class PathSetConfigItem extends ConfigItem<PathSet> {

    /** A set that has selected nothing yet holds an empty path set, as its callers read it. */
    public PathSetConfigItem() {
        super(new PathSet());
    }

    /** True without a path set or with one that holds no path. */
    public boolean isEmpty() {
        final PathSet set = getValue();
        return set == null || set.getAllPaths().isEmpty();
    }

    /** Adds the path to the path set (made when there is none) and tells the listeners. */
    public void addPath(final Path path) {
        final PathSet set = getValue();
        if (!hasValue()) {
            final PathSet created = new PathSet();
            created.addPath(path);
            setValue(created);
        } else {
            set.addPath(path);
            fireChanged();
        }
    }
}

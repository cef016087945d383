// Stand-in for the vendor's language utilities, written from its callers: loads classes from a folder.
package com.renrilin.lang;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads classes from a folder of class files and from the jar files in it, before asking the
 * service's own class loader.
 */
public class DynamicClassLoader extends URLClassLoader {

    public DynamicClassLoader(final File dir) throws MalformedURLException {
        super(urls(dir), DynamicClassLoader.class.getClassLoader());
    }

    private static URL[] urls(final File dir) throws MalformedURLException {
        final List<URL> urls = new ArrayList<>();
        urls.add(dir.toURI().toURL());
        final File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                urls.add(jar.toURI().toURL());
            }
        }
        return urls.toArray(new URL[0]);
    }
}

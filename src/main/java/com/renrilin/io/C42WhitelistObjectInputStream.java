package com.renrilin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that only loads the agent's own classes and the plain JDK value and
 * collection types; any other class, and any proxy, is refused.
 */
public class C42WhitelistObjectInputStream extends ObjectInputStream {

    private static final String[] ALLOWED_PREFIXES = {
            "com.ixlatra.", "com.renrilin.", "com.lorbetec.", "java.lang.", "java.util.", "java.math.",
            "java.io.File", "java.net.InetAddress", "java.net.Inet4Address", "java.net.Inet6Address",
            "java.time.", "com.google.common.collect.", "com.google.common.net.HostAndPort" };

    public C42WhitelistObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        String element = name.replaceFirst("^\\[+", "");
        boolean primitiveArray = !element.equals(name) && element.length() == 1;
        if (element.startsWith("L") && element.endsWith(";")) {
            element = element.substring(1, element.length() - 1);
        }
        if (!primitiveArray && !isAllowed(element)) {
            throw new InvalidClassException(name, "Class is not allowed for deserialization");
        }
        return super.resolveClass(desc);
    }

    private static boolean isAllowed(String className) {
        if (className.startsWith("java.lang.reflect.") || className.startsWith("java.lang.invoke.")) {
            return false;
        }
        for (String prefix : ALLOWED_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
        throw new InvalidClassException("Proxy classes are not allowed for deserialization");
    }
}

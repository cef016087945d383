// Stand-in for the vendor's config XML form, written from its callers: plain JDK DOM and reflection.
package com.ixlatra.common.config;

import com.google.common.reflect.TypeToken;
import com.renrilin.config.ConfigItem;
import com.renrilin.event.IListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import sun.reflect.ReflectionFactory;

/**
 * Writes a config object as XML, one element per field, and reads such XML back into an existing
 * config object. A config item becomes an element holding its value; only items that have a value
 * (or all, when full) are written, so a missing element keeps the item's default.
 */
final class ConfigXml {

    private static final String CLASS = "class";
    private static final Pattern SECRET = Pattern.compile("<(\\w*(?:[Pp]assword|Hash|Key|Token)\\w*)([^>]*)>[^<]*</\\1>");

    private ConfigXml() {
    }

    static String toXml(String rootName, Object config, boolean full) {
        try {
            final Document doc = newBuilder().newDocument();
            final Element root = doc.createElement(rootName);
            doc.appendChild(root);
            writeFields(config, root, full, Collections.newSetFromMap(new IdentityHashMap<>()));
            final Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            final StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to write config XML", e);
        }
    }

    /**
     * The XML with the values of passwords, hashes and keys replaced, for logs.
     */
    static String masked(String xml) {
        return SECRET.matcher(xml).replaceAll("<$1$2>****</$1>");
    }

    static void fromXml(String xml, Object config) throws Exception {
        final Document doc = newBuilder().parse(new InputSource(new StringReader(xml)));
        readFields(config, doc.getDocumentElement());
    }

    private static DocumentBuilder newBuilder() throws Exception {
        final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder();
    }

    private static List<Field> fields(Class<?> cls) {
        final List<Field> out = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                final int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    out.add(f);
                }
            }
        }
        return out;
    }

    private static void writeFields(Object obj, Element el, boolean full, Set<Object> seen) throws Exception {
        if (!seen.add(obj)) {
            return;
        }
        for (Field f : fields(obj.getClass())) {
            final Object v = f.get(obj);
            if (v == null || v instanceof IListener || isListeners(v)) {
                continue;
            }
            final Element child = el.getOwnerDocument().createElement(f.getName());
            if (v instanceof ConfigItem) {
                final ConfigItem<?> item = (ConfigItem<?>) v;
                if (!full && !item.hasValue() && !item.isLocked()) {
                    continue;
                }
                if (item.isLocked()) {
                    child.setAttribute("locked", "true");
                }
                writeValue(item.getValue(), child, full, seen);
            } else {
                writeValue(v, child, full, seen);
            }
            el.appendChild(child);
        }
    }

    private static boolean isListeners(Object v) {
        return v instanceof Collection && !((Collection<?>) v).isEmpty() && ((Collection<?>) v).iterator().next() instanceof IListener;
    }

    private static boolean isText(Class<?> c) {
        return c == String.class || c.isPrimitive() || Number.class.isAssignableFrom(c) && c.getName().startsWith("java.lang")
                || c == Boolean.class || c == Character.class || c.isEnum() || c.getEnclosingClass() != null && c.getEnclosingClass().isEnum();
    }

    private static void writeValue(Object v, Element el, boolean full, Set<Object> seen) throws Exception {
        if (v == null) {
            el.setAttribute("null", "true");
            return;
        }
        final Class<?> c = v.getClass();
        if (c != String.class) {
            el.setAttribute(CLASS, c.isEnum() || c.getEnclosingClass() == null || !c.getEnclosingClass().isEnum() ? c.getName() : c.getEnclosingClass().getName());
        }
        if (isText(c)) {
            el.setTextContent(v instanceof Enum ? ((Enum<?>) v).name() : v.toString());
        } else if (v instanceof byte[]) {
            el.setTextContent(Base64.getEncoder().encodeToString((byte[]) v));
        } else if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                final Element item = el.getOwnerDocument().createElement("item");
                writeValue(o, item, full, seen);
                el.appendChild(item);
            }
        } else if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                final Element entry = el.getOwnerDocument().createElement("entry");
                final Element key = el.getOwnerDocument().createElement("key");
                final Element value = el.getOwnerDocument().createElement("value");
                writeValue(e.getKey(), key, full, seen);
                writeValue(e.getValue(), value, full, seen);
                entry.appendChild(key);
                entry.appendChild(value);
                el.appendChild(entry);
            }
        } else if (v instanceof Path || v instanceof java.io.File) {
            el.setTextContent(v.toString());
        } else if (c.getName().startsWith("java") && v instanceof Serializable) {
            el.setAttribute("encoding", "serialized");
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream os = new ObjectOutputStream(bos)) {
                os.writeObject(v);
            }
            el.setTextContent(Base64.getEncoder().encodeToString(bos.toByteArray()));
        } else {
            writeFields(v, el, full, seen);
        }
    }

    private static void readFields(Object obj, Element el) throws Exception {
        final Map<String, Field> byName = new LinkedHashMap<>();
        for (Field f : fields(obj.getClass())) {
            byName.put(f.getName(), f);
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            final Element child = (Element) n;
            final Field f = byName.get(child.getTagName());
            if (f == null) {
                continue;
            }
            final Object current = f.get(obj);
            if (current instanceof ConfigItem) {
                @SuppressWarnings("unchecked")
                final ConfigItem<Object> item = (ConfigItem<Object>) current;
                final Type type = TypeToken.of(f.getGenericType()).resolveType(ConfigItem.class.getTypeParameters()[0]).getType();
                item.setLocked(false);
                item.setValue(readValue(child, type));
                item.setLocked("true".equals(child.getAttribute("locked")));
            } else if (current != null && !child.hasAttribute("null") && !isText(current.getClass()) && !(current instanceof Collection)
                    && !(current instanceof Map) && !current.getClass().getName().startsWith("java")) {
                readFields(current, child);
            } else {
                f.set(obj, readValue(child, f.getGenericType()));
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object readValue(Element el, Type type) throws Exception {
        if (el.hasAttribute("null")) {
            return null;
        }
        final TypeToken<?> token = TypeToken.of(type);
        final Class<?> c = el.hasAttribute(CLASS) ? Class.forName(el.getAttribute(CLASS)) : token.getRawType();
        final String text = el.getTextContent().trim();
        if (c == String.class || c == Object.class && !el.hasAttribute(CLASS)) {
            return el.getTextContent();
        } else if (c == Boolean.class || c == boolean.class) {
            return Boolean.valueOf(text);
        } else if (c == Integer.class || c == int.class) {
            return Integer.valueOf(text);
        } else if (c == Long.class || c == long.class) {
            return Long.valueOf(text);
        } else if (c == Float.class || c == float.class) {
            return Float.valueOf(text);
        } else if (c == Double.class || c == double.class) {
            return Double.valueOf(text);
        } else if (c == Short.class || c == short.class) {
            return Short.valueOf(text);
        } else if (c == Byte.class || c == byte.class) {
            return Byte.valueOf(text);
        } else if (c == Character.class || c == char.class) {
            return text.charAt(0);
        } else if (c.isEnum()) {
            return Enum.valueOf((Class<Enum>) c, text);
        } else if (c == byte[].class) {
            return Base64.getDecoder().decode(text);
        } else if (Path.class.isAssignableFrom(c)) {
            return Path.of(text);
        } else if (c == java.io.File.class) {
            return new java.io.File(text);
        } else if ("serialized".equals(el.getAttribute("encoding"))) {
            try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
                return is.readObject();
            }
        } else if (Collection.class.isAssignableFrom(c)) {
            final Type elementType = Collection.class.isAssignableFrom(token.getRawType())
                    ? token.resolveType(Collection.class.getTypeParameters()[0]).getType() : Object.class;
            final Collection<Object> out;
            if (EnumSet.class.isAssignableFrom(c)) {
                out = EnumSet.noneOf((Class) TypeToken.of(elementType).getRawType());
            } else if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
                out = Set.class.isAssignableFrom(c) ? new LinkedHashSet<>() : new ArrayList<>();
            } else {
                out = (Collection<Object>) newInstance(c);
            }
            for (Element item : children(el)) {
                out.add(readValue(item, elementType));
            }
            return out;
        } else if (Map.class.isAssignableFrom(c)) {
            final boolean typed = Map.class.isAssignableFrom(token.getRawType());
            final Type keyType = typed ? token.resolveType(Map.class.getTypeParameters()[0]).getType() : Object.class;
            final Type valueType = typed ? token.resolveType(Map.class.getTypeParameters()[1]).getType() : Object.class;
            final Map<Object, Object> out;
            if (c == EnumMap.class) {
                out = new EnumMap(TypeToken.of(keyType).getRawType());
            } else if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
                out = new LinkedHashMap<>();
            } else {
                out = (Map<Object, Object>) newInstance(c);
            }
            for (Element entry : children(el)) {
                final List<Element> kv = children(entry);
                out.put(readValue(kv.get(0), keyType), readValue(kv.get(1), valueType));
            }
            return out;
        }
        final Object o = newInstance(c);
        readFields(o, el);
        return o;
    }

    private static List<Element> children(Element el) {
        final List<Element> out = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    /**
     * A new instance through the no-argument constructor; a class without one is allocated the
     * way deserialization does it.
     */
    private static Object newInstance(Class<?> c) throws Exception {
        Constructor<?> constructor;
        try {
            constructor = c.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            constructor = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(c, Object.class.getDeclaredConstructor());
        }
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}

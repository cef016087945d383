// Stand-in for the vendor's XML utilities, written from its callers: picks and reports the XML parser in use.
package com.renrilin.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class XmlTool {

    private static final Logger log = LoggerFactory.getLogger(XmlTool.class);

    private static final String DOCUMENT_BUILDER_FACTORY = "javax.xml.parsers.DocumentBuilderFactory";
    private static final String INTERNAL_DOCUMENT_BUILDER_FACTORY = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";

    /** Makes DocumentBuilderFactory.newInstance() give the JDK's own parser, whatever jars are on the class path. */
    public static void useInternalDocumentBuilderFactory() {
        System.setProperty(DOCUMENT_BUILDER_FACTORY, INTERNAL_DOCUMENT_BUILDER_FACTORY);
    }

    /** Logs the XML parser and transformer implementations in use. */
    public static void log() {
        log.info("XML: DocumentBuilderFactory={}, TransformerFactory={}",
                 DocumentBuilderFactory.newInstance().getClass().getName(),
                 TransformerFactory.newInstance().getClass().getName());
    }
}

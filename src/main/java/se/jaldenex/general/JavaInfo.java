/*
 * Reads the Java version, vendor, VM name and VM version from system properties into one shared
 * instance, and writes them out as an XML java element with a nested vm element.
 */
package se.jaldenex.general;

import se.jaldenex.xml.XMLNode;

public final class JavaInfo {

    private final static JavaInfo javaInfo = new JavaInfo();

    /**
     * Each property is read once, when the shared instance is built, and is null if the property
     * is not set.
     */
    private final String version = System.getProperty("java.version");
    private final String vendor = System.getProperty("java.vendor");
    private final String vmName = System.getProperty("java.vm.name");
    private final String vmVersion = System.getProperty("java.vm.version");

    public final static JavaInfo getInstance() {
        return javaInfo;
    }

    private JavaInfo() {
    }

    /**
     * The java element of the init message. A missing property writes an empty element.
     */
    public final XMLNode toXML() {
        XMLNode java = new XMLNode("java");
        addChild(java, "version", version);
        addChild(java, "vendor", vendor);
        // The VM name and version go under their own vm child, so both can be named "version"
        // without clashing.
        XMLNode vm = java.addChild("vm");
        addChild(vm, "name", vmName);
        addChild(vm, "version", vmVersion);
        return java;
    }

    private static void addChild(XMLNode node, String name, String value) {
        XMLNode child = node.addChild(name);
        if (value != null)
            child.setValue(value);
    }

    @Override
    public final String toString() {
        // A missing property appears here as the text "null".
        return this.getClass().getName() + " { Version: " + version + ", Vendor: " + vendor + ", VM: " + vmName + " " + vmVersion + " }";
    }
}

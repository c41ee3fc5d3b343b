/*
 * Holds one shared snapshot of the JVM's operating-system properties, read once when the class
 * loads, and sorts the system into one of three families by how the lowercased os.name begins. The
 * paired is and isNot checks and toString all read that family code, while the getters return the
 * raw property strings.
 */
package se.jaldenex.general;

public final class OperatingSystem {

    private final static OperatingSystem operatingSystem = new OperatingSystem();

    private final static int MACINTOSH = 0;
    private final static int WINDOWS = 1;
    private final static int LINUX = 2;
    /**
     * Family code, one of the three constants above, fixed once in the constructor.
     */
    private final int os;
    /**
     * Field initialisers run before the constructor body, so name is already read when the
     * constructor classifies it.
     */
    private final String name = System.getProperty("os.name");
    private final String version = System.getProperty("os.version");
    private final String architecture = System.getProperty("os.arch");
    private final String fileSeparator = System.getProperty("file.separator");
    private final String lineSeparator = System.getProperty("line.separator");
    private final String pathSeparator = System.getProperty("path.separator");

    public final static OperatingSystem getInstance() {
        return operatingSystem;
    }

    private OperatingSystem() {
        String osLC = "";
        // A missing os.name leaves name null; the catch keeps osLC empty and the system is then
        // classed as LINUX.
        try {
            osLC = name.toLowerCase();
        } catch (Exception ex) {
        }
        if (osLC.startsWith("mac")) {
            os = MACINTOSH;
        } else if (osLC.startsWith("win")) {
            os = WINDOWS;
        } else {
            os = LINUX;
        }
    }

    public final boolean isMacintosh() {
        return (os == MACINTOSH);
    }

    public final boolean isNotMacintosh() {
        return (os != MACINTOSH);
    }

    public final boolean isWindows() {
        return (os == WINDOWS);
    }

    public final boolean isNotWindows() {
        return (os != WINDOWS);
    }

    public final boolean isLinux() {
        return (os == LINUX);
    }

    public final boolean isNotLinux() {
        return (os != LINUX);
    }

    public final String getName() {
        return name;
    }

    public final String getVersion() {
        return version;
    }

    public final String getArchitecture() {
        return architecture;
    }

    public final String getFileSparartor() {
        return fileSeparator;
    }

    public final String getLineSeparator() {
        return lineSeparator;
    }

    public final String getPathSeparator() {
        return pathSeparator;
    }

    @Override
    public final String toString() {
        // Only family, name, version and architecture are shown; the three separators are left
        // out.
        String s = this.getClass().getName() + " { OS: ";
        if (os == MACINTOSH) {
            s += "Macintosh";
        } else if (os == WINDOWS) {
            s += "Windows";
        } else {
            s += "Linux";
        }
        s += ", Name: " + name;
        s += ", Version: " + version;
        s += ", Architecture: " + architecture;
        s += " }";
        return s;
    }
}

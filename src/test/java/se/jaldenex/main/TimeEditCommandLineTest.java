/*
 * Runs TimeEdit.main in this JVM for each command-line option and checks what it prints on
 * standard output. run swaps System.out for a UTF-8 buffer and puts the old stream back in
 * finally, so a throwing main does not leave later output captured.
 */
package se.jaldenex.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import se.jaldenex.preferences.TimeEditVersion;

/**
 * Each command-line option, run through the program's own main.
 */
class TimeEditCommandLineTest {

    /**
     * Both the PrintStream and the decoding use UTF-8, so non-ASCII text in the output compares
     * correctly whatever the platform charset is.
     */
    private static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            TimeEdit.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpListsEveryOption() throws Exception {
        String out = run("--help");
        // Each option is matched with its trailing comma, so "-h," cannot be satisfied by "-hu,"
        // and "-l," cannot be satisfied by "-ll,".
        for (String option : new String[] {"-h,", "-v,", "-vc,", "-vl,", "-hu,", "-l,", "-ll,", "-lx,", "-la,", "-lp,", "-p,"})
            assertTrue(out.contains(option), option);
    }

    @Test
    void versionsArePrinted() throws Exception {
        String client = TimeEditVersion.CURRENT.getVersionString();
        String language = TimeEditVersion.CURRENT.getLangVersionString();
        // Carriage returns are stripped so the exact comparison holds with Windows line endings
        // too.
        assertEquals("Version: " + client + "\nLanguage: " + language + "\n", run("-v").replace("\r", ""));
        assertEquals(client, run("-vc").trim());
        // The long spelling must print the same language version string as the short option.
        assertEquals(language, run("-version_language").trim());
    }

    @Test
    void propertiesAreListedSorted() throws Exception {
        String out = run("-p");
        assertTrue(out.contains("java.version=" + System.getProperty("java.version")));
        // "java.version" sorts before "user.name", so the index order checks the sorting. If
        // user.name is missing, indexOf returns -1 and the check fails.
        assertTrue(out.indexOf("java.version=") < out.indexOf("user.name="));
        assertTrue(run("-lp").contains("Language code: "));
    }

    @Test
    void bundledLanguageIsListedAndPrinted() throws Exception {
        // Exactly one bundled language must be listed, in the form code/name.
        assertEquals("en/English", run("-ll").trim());
        String xml = run("-l", "en");
        assertTrue(xml.contains("code=\"en\""), xml);
        assertTrue(xml.contains("<id>connecting_message</id>"));
    }

    @Test
    void languageTemplates() throws Exception {
        assertEquals("No missing strings", run("-lx").trim());
        String all = run("-la", "en");
        assertTrue(all.contains("<id>connecting_message</id>") && all.contains("lang=\"English\""), all);
    }

    @Test
    void helpUrlsCarryTheLanguage() throws Exception {
        // \R splits on any line break, so the count of three holds on every platform.
        String[] urls = run("-hu", "en").trim().split("\\R");
        assertEquals(3, urls.length);
        // The first URL carries lang=en and an empty country.
        assertTrue(urls[0].endsWith("server_select?lang=en&country="), urls[0]);
    }

    @Test
    void unknownOptionIsReported() throws Exception {
        // An unknown option prints a single line and still returns normally, since run would
        // otherwise throw.
        assertEquals("Invalid argument -x. Use option -h for command line help.", run("-x").trim());
    }
}

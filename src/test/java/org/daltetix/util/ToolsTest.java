/*
 * Tests the Masker and UTFFileEncoder command-line tools, calling their main methods inside the
 * test JVM, except for the exit-code checks, which run Masker in a child JVM. keytool creates two
 * keystores once for the class: one holding the key pair used to mask, and one holding only its
 * certificate, used to unmask. Before each test baseDir copies both keystores into a fresh folder
 * with in/ and out/ directories; props then writes a properties file pointing Masker at that
 * folder and one of the keystores.
 */
package org.daltetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line tools Masker and UTFFileEncoder, run through their main methods. */
public class ToolsTest {

    /**
     * Class-level folder, so keytool runs once for all the tests; the per-test folder below holds
     * the files that the tests change.
     */
    @ClassRule
    public static TemporaryFolder keys = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Root of the per-test folder, set in baseDir before each test.
     */
    private File base;

    /** signer.p12 (key pair "signer") and verifier.p12 (only its certificate, "trusted"). */
    @BeforeClass
    public static void keystores() throws Exception {
        // An RSA key pair under the alias signer, valid for 30 days, created in the class folder
        // because keytool runs there.
        keytool("-genkeypair", "-keystore", "signer.p12", "-storepass", "changeit", "-alias", "signer",
                "-keyalg", "RSA", "-dname", "CN=Signer", "-validity", "30");
        // Exports the certificate so the verifier store can be built from it.
        keytool("-exportcert", "-keystore", "signer.p12", "-storepass", "changeit", "-alias", "signer",
                "-file", "signer.cer");
        // -noprompt keeps keytool from asking whether to trust the certificate, which would
        // otherwise leave the child process waiting for input.
        keytool("-importcert", "-noprompt", "-keystore", "verifier.p12", "-storepass", "changeit",
                "-alias", "trusted", "-file", "signer.cer");
    }

    /** A base dir with both keystores, in/ (two .xml files and a .txt) and an empty out/. */
    @Before
    public void baseDir() throws Exception {
        base = tmp.getRoot();
        // Each test works on its own copies of the two keystores.
        for (String name : new String[] {"signer.p12", "verifier.p12"})
            Files.copy(new File(keys.getRoot(), name).toPath(), new File(base, name).toPath());
        new File(base, "in").mkdir();
        new File(base, "out").mkdir();
        write("in/a.xml", "<a>uno</a>");
        write("in/b.xml", "<b>dos</b>");
        write("in/c.txt", "not masked");
    }

    @Test
    public void maskThenUnmaskWithTheCertificateGivesBackTheFiles() throws Exception {
        // Masking with the signing store writes config.jar.signed into BASE_DIR and removes the
        // masked .xml inputs; c.txt stays because only the .xml extension is masked.
        Masker.main(new String[] {props("signer.p12", null).getPath(), "MASK"});
        assertTrue(new File(base, "config.jar.signed").isFile());
        assertEquals("[c.txt]", Arrays.toString(new File(base, "in").list()));

        // Unmasking with the certificate-only store restores the two .xml files into out/ and
        // deletes the signed jar.
        Masker.main(new String[] {props("verifier.p12", null).getPath(), "UNMASK"});
        assertEquals("<a>uno</a>", read("out/a.xml"));
        assertEquals("<b>dos</b>", read("out/b.xml"));
        assertFalse(new File(base, "out/c.txt").exists());
        assertFalse(new File(base, "config.jar.signed").exists());
    }

    @Test
    public void maskOfEveryFileLeavesTheFoldersOfTheInput() throws Exception {
        new File(base, "in/sub").mkdir();
        File props = props("signer.p12", null);
        // The appended line repeats MASK_INPUT_EXTENSION; java.util.Properties keeps the last
        // value it loads for a key, so the extension becomes *.
        Files.write(props.toPath(), "MASK_INPUT_EXTENSION=*\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        Masker.main(new String[] {props.getPath(), "MASK"});
        // Every file is masked, but the empty sub folder is left in in/.
        assertEquals("[sub]", Arrays.toString(new File(base, "in").list()));
        assertTrue(new File(base, "config.jar.signed").isFile());
    }

    @Test
    public void tamperedSignedJarIsRefused() throws Exception {
        Masker.main(new String[] {props("signer.p12", null).getPath(), "MASK"});
        File signed = new File(base, "config.jar.signed");
        byte[] signature;
        // The rewrite below keeps the entry names config.jar.unsigned and Signature in that order,
        // so the second entry read here is taken as the original signature bytes.
        try (JarInputStream in = new JarInputStream(new FileInputStream(signed))) {
            in.getNextJarEntry();
            in.getNextJarEntry();
            signature = in.readAllBytes();
        }
        // An inner jar with the same entry name, a.xml, but different content.
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(inner)) {
            jar.putNextEntry(new JarEntry("a.xml"));
            jar.write("<a>forged</a>".getBytes(StandardCharsets.UTF_8));
        }
        // The signed jar is rewritten with the forged inner jar and the old signature, so the
        // signature no longer matches its content.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(signed))) {
            jar.putNextEntry(new JarEntry("config.jar.unsigned"));
            jar.write(inner.toByteArray());
            jar.putNextEntry(new JarEntry("Signature"));
            jar.write(signature);
        }

        Masker.main(new String[] {props("verifier.p12", null).getPath(), "UNMASK"});
        // The refused jar produces no output files and is left where it was.
        assertEquals(0, new File(base, "out").list().length);
        assertTrue(signed.exists());
    }

    @Test
    public void missingMandatoryKeyEndsWithItsExitCode() throws Exception {
        // Runs in a child JVM so its exit status can be read; waitFor gives the status without a
        // byte cast, so the codes are compared in the 0..255 range.
        assertEquals(253, runMasker(props("signer.p12", "CERTIFICATE_ALIAS"), "MASK"));
        assertEquals(251, runMasker(props("verifier.p12", "UNMASK_INPUT_FILE"), "UNMASK"));
    }

    @Test
    public void encoderWritesCharacterReferencesAndKeepsTheBackup() throws Exception {
        Charset platform = Charset.defaultCharset();
        // Written in the platform charset, which is what the encoder reads, and with a trailing
        // newline.
        Files.write(new File(base, "menu.xml").toPath(), "<i>Café</i>\n".getBytes(platform));
        UTFFileEncoder.main(new String[] {".xml", base.getPath()});
        // Each non-ASCII character becomes a decimal character reference: é, code point 233,
        // becomes &#233;. trim drops any trailing line break before comparing.
        assertEquals("<i>Caf&#233;</i>", read("menu.xml").trim());
        // The .bck backup keeps the original bytes.
        assertEquals("<i>Café</i>\n", new String(Files.readAllBytes(new File(base, "menu.xml.bck").toPath()), platform));
        // in/a.xml reads the same after the encoder ran.
        assertEquals("<a>uno</a>", read("in/a.xml"));
    }

    /**
     * Writes a full Masker configuration for keystore, less the key named by without when that is
     * not null; tmp.newFile gives each call its own file name.
     */
    private File props(String keystore, String without) throws Exception {
        Properties p = new Properties();
        // An absolute path, so the logger config is found whatever directory the tool works in.
        p.setProperty("LOGGER_FILE", new File("examples/masker/masker_logger.conf").getAbsolutePath());
        p.setProperty("BASE_DIR", base.getPath());
        p.setProperty("KEYSTORE_PATH", keystore);
        String[] pairs = {"KEYSTORE_PASS", "changeit", "PRIVATE_KEY_ALIAS", "signer", "PRIVATE_KEY_PASS", "changeit",
                "CERTIFICATE_ALIAS", "trusted", "SIGNATURE_ALGORITHM", "SHA256withRSA", "SIGNATURE_PROVIDER", "SunRsaSign",
                "MASK_INPUT_DIRECTORY", "in", "MASK_INPUT_EXTENSION", ".xml", "MASK_OUTPUT_DIRECTORY", ".",
                "MASK_OUTPUT_FILE", "config", "UNMASK_INPUT_DIRECTORY", ".", "UNMASK_INPUT_FILE", "config",
                "UNMASK_OUTPUT_DIRECTORY", "out"};
        // The array alternates key and value.
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        if (without != null) p.remove(without);
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
        return f;
    }

    private int runMasker(File props, String mode) throws Exception {
        // Same java binary and class path as the test; output goes to masker.out in the base
        // folder.
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Masker.class.getName(), props.getPath(), mode)
                .redirectErrorStream(true).redirectOutput(new File(base, "masker.out")).start().waitFor();
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        // Each keytool step must end with status 0; relative keystore and certificate names
        // resolve in the class folder, the child's working directory.
        assertEquals(0, new ProcessBuilder(command).directory(keys.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(keys.getRoot(), "keytool.out")).start().waitFor());
    }

    private void write(String name, String text) throws Exception {
        // Files are written and read below as UTF-8.
        Files.write(new File(base, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(base, name).toPath()), StandardCharsets.UTF_8);
    }
}

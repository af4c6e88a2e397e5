/*
 * Drives SymtabToolAndroid.main the way a user runs the jar, capturing its console output, and
 * checks the zips it writes and the static fields extracted, uploaded and symtabFileName that main
 * leaves set. The input is a prebuilt x86_64 libx.so resource copied into a per-test temporary
 * folder. Some tests patch bytes of the copy's ELF header or its GNU note to steer architecture
 * and build-ID detection. UploadTest reuses so and run.
 */
package com.tencent.bugly.symtabtool.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tool's local jobs, run through main as a user runs the jar. */
public class SymtabToolAndroidTest {
    // libx.so: x86_64, built with gcc from symtab_add, symtab_four and the static symtab_twice
    static final String BUILD_ID = "447aac6af51d6adbb885a7bc7f3cd5e83d75ceb9";

    /**
     * Each test gets a fresh folder, so the zips written beside the copied SOs never leak into
     * another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Copies the test SO into the folder under the given name. */
    static File so(File folder, String name) throws IOException {
        File so = new File(folder, name);
        // Creates parent folders, so nested names such as sub/liby.so work.
        so.getParentFile().mkdirs();
        // The resource sits at the classpath root. REPLACE_EXISTING lets a test copy over a name
        // it has already used.
        try (InputStream in = SymtabToolAndroidTest.class.getResourceAsStream("/libx.so")) {
            Files.copy(in, so.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return so;
    }

    /** Runs the tool and returns what it printed. */
    static String run(String... args) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Everything main prints goes into the buffer. The finally block restores the real console
        // even when main throws, so later tests print normally.
        System.setOut(new PrintStream(out, true));
        try {
            SymtabToolAndroid.main(args);
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    static String entry(File zip, String name) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry entry = file.getEntry(name);
            // Gives null for a missing entry instead of throwing, so callers can test for absence.
            return entry == null ? null : new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * RandomAccessFile.write(int) keeps only the low 8 bits, so each int becomes one byte at
     * consecutive offsets. Little-endian 16-bit fields are therefore passed low byte first, e.g.
     * 183 as (183, 0).
     */
    static void patch(File file, long pos, int... bytes) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(pos);
            for (int b : bytes) {
                raf.write(b);
            }
        }
    }

    @Test
    public void usageWhenNothingUsableIsGiven() {
        // Set beforehand to show that a run which only prints usage leaves the flag alone.
        SymtabToolAndroid.extracted = true;
        String usage = run();
        assertTrue(usage.contains("-package  APP包名"));
        assertFalse(usage.contains("[Info]"));
        assertTrue(SymtabToolAndroid.extracted);
        // With -bugly 2.x, the usage text adds the mapping, version and channel options.
        assertTrue(run("-bugly", "2.x").contains("[-mapping <mapping file> -version <APP version> -channel <APP channel>]"));
        // -i without its path gives the "not enough" message followed by the usage.
        String missing = run("-d", "-i");
        assertTrue(missing.contains("The arguments are not enough!"));
        assertTrue(missing.contains("-package  APP包名"));
    }

    @Test
    public void extractsTheFunctionsOfAnSoIntoAZipBesideIt() throws IOException {
        File so = so(tmp.getRoot(), "libx.so");
        String out = run("-i", so.getPath());
        File zip = new File(tmp.getRoot(), "libx.zip");
        // The zip is named after the SO, with .zip in place of .so, in the same folder, and the
        // path is recorded as absolute.
        assertEquals(zip.getAbsolutePath(), SymtabToolAndroid.symtabFileName);
        assertTrue(SymtabToolAndroid.extracted);
        assertFalse(SymtabToolAndroid.uploaded);
        assertFalse(out.contains("[Debug]"));
        // Entries are keyed by architecture folder, then the SO name with .symtab appended.
        String symtab = entry(zip, "x86_64/libx.so.symtab");
        // Each symbol line is start and length in hex, then the name. 0x4c9 + 0x14 = 0x4dd, where
        // symtab_twice begins, and 0x4dd + 0xe = 0x4eb.
        assertTrue(symtab.contains("UUID: " + BUILD_ID));
        // the static function is only in .symtab; lines are sorted by start
        assertTrue(symtab.contains("\n4c9\t14\tsymtab_add\n4dd\te\tsymtab_twice\n4eb\t1e\tsymtab_four\n"));
    }

    @Test
    public void extractsEverySoOfAFolderIntoOneZipInTheOutputFolder() throws IOException {
        File in = tmp.newFolder("in");
        so(in, "libx.so");
        so(in, "sub/liby.so");
        // The folder walk has to reach the subfolder and skip this file, which is not an SO.
        Files.writeString(new File(in, "notes.txt").toPath(), "not an SO");
        File out = tmp.newFolder("out");
        run("-i", in.getPath(), "-o", out.getPath());
        File[] zips = out.listFiles();
        // The whole folder goes into one zip in the -o folder. Its name is not asserted, only that
        // it is the only file there.
        assertEquals(1, zips.length);
        assertTrue(entry(zips[0], "x86_64/libx.so.symtab").contains("symtab_add"));
        assertTrue(entry(zips[0], "x86_64/liby.so.symtab").contains("symtab_add"));
    }

    @Test
    public void offsetShiftsEveryStartAndABadOneIsRefused() throws IOException {
        File so = so(tmp.getRoot(), "libx.so");
        File zip = new File(tmp.getRoot(), "libx.zip");
        // The offset is read as hex: 0x4c9 + 0x1000 = 0x14c9. Read as decimal, it would have given
        // 0x8b1.
        run("-i", so.getPath(), "-oa", "1000");
        assertTrue(entry(zip, "x86_64/libx.so.symtab").contains("\n14c9\t14\tsymtab_add\n"));
        // A 0x prefix is refused. The run still extracts without an offset, overwriting the zip
        // with the unshifted start 0x4c9.
        String out = run("-i", so.getPath(), "-oa", "0x10");
        assertTrue(out.contains("Failed to parse offset address: Wrong format!"));
        assertTrue(entry(zip, "x86_64/libx.so.symtab").contains("\n4c9\t14\tsymtab_add\n"));
    }

    @Test
    public void inputThatIsNoSharedObjectIsRefused() throws IOException {
        File notes = tmp.newFile("notes.txt");
        Files.writeString(notes.toPath(), "not an SO");
        File executable = so(tmp.getRoot(), "app.so");
        patch(executable, 16, 2); // e_type ET_EXEC
        // Plain text and an ELF executable are both turned away with the same messages.
        for (File input : new File[] {notes, executable}) {
            String out = run("-i", input.getPath());
            assertTrue(out.contains("The file is not a SO file!"));
            assertTrue(out.contains("There is no SO file in the path"));
            assertFalse(SymtabToolAndroid.extracted);
        }
        // Only the two inputs remain in the folder, so no zip was written for either.
        assertEquals(2, tmp.getRoot().list().length);
    }

    @Test
    public void settingsFileFillsOnlyWhatTheCommandLineLeftUnset() throws IOException {
        File so = so(tmp.getRoot(), "libx.so");
        File settings = tmp.newFile("my.txt");
        // Spaces around '=' are accepted. The starts below show that the offset in effect is 1000,
        // not the 2000 on the line beginning with '*'.
        Files.writeString(settings.toPath(), "input = " + so.getPath() + "\noffset=1000\ndebug=true\n* offset=2000\n");
        String out = run("-s", settings.getPath());
        File zip = new File(tmp.getRoot(), "libx.zip");
        assertTrue(entry(zip, "x86_64/libx.so.symtab").contains("\n14c9\t14\tsymtab_add\n"));
        assertTrue(out.contains("[Debug]"));
        // The command-line -oa wins over the settings file (0x4c9 + 0x20 = 0x4e9), while the input
        // still comes from the file.
        run("-oa", "20", "-s", settings.getPath());
        assertTrue(entry(zip, "x86_64/libx.so.symtab").contains("\n4e9\t14\tsymtab_add\n"));
    }

    @Test
    public void settingsBesideTheJarAreReadWithoutS() throws Exception {
        File so = so(tmp.getRoot(), "libx.so");
        // settings.txt is placed in the code-source location of Arguments, i.e. beside the tool's
        // classes. It is deleted in finally because it would otherwise feed every later run() that
        // has no input.
        File beside = new File(new File(Arguments.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "settings.txt");
        Files.writeString(beside.toPath(), "input=" + so.getPath() + "\n");
        try {
            run();
            assertTrue(new File(tmp.getRoot(), "libx.zip").exists());
        } finally {
            beside.delete();
        }
    }

    @Test
    public void debugModePrintsDebugLines() throws IOException {
        File so = so(tmp.getRoot(), "libx.so");
        assertTrue(run("-i", so.getPath(), "-d").contains("[Debug] 9 functions in libx.so"));
    }

    @Test
    public void uuidAndArchOfAnSo() throws IOException {
        File so = so(tmp.getRoot(), "libx.so");
        // The UUID is the hex of the SO's GNU build-ID note.
        assertEquals(BUILD_ID, SymtabToolAndroid.getSoFileUuid(so.getPath()));
        assertEquals("x86_64", SymtabToolAndroid.getSoFileArch(so.getPath()));
        // The patches at offset 18 rewrite the little-endian e_machine: 40 (EM_ARM), 183
        // (EM_AARCH64) and 3 (EM_386) map to Android ABI names, and an unlisted value gives null.
        // Each patch overwrites the previous one.
        String[] abis = {"armeabi", "arm64-v8a", "x86", null};
        int[] machines = {40, 183, 3, 99};
        for (int i = 0; i < abis.length; i++) {
            patch(so, 18, machines[i], machines[i] >> 8);
            assertEquals(abis[i], SymtabToolAndroid.getSoFileArch(so.getPath()));
        }
        byte[] bytes = Files.readAllBytes(so.toPath());
        List<Integer> notes = new ArrayList<Integer>();
        for (int i = 0; i + 4 <= bytes.length; i++) {
            // This matches a note's name "GNU\0" whose preceding 4-byte n_type has low byte 3
            // (NT_GNU_BUILD_ID), and it records where n_type starts.
            if (bytes[i] == 'G' && bytes[i + 1] == 'N' && bytes[i + 2] == 'U' && bytes[i + 3] == 0 && bytes[i - 4] == 3) {
                notes.add(i - 4);
            }
        }
        // Exactly one match, so the patch below hits the build-ID note and not stray bytes.
        assertEquals(1, notes.size());
        patch(so, notes.get(0), 4); // another note type than NT_GNU_BUILD_ID
        assertNull(SymtabToolAndroid.getSoFileUuid(so.getPath()));
    }

    @Test
    public void bigEndianElfOfEitherClass() throws IOException {
        for (int elfClass = 1; elfClass <= 2; elfClass++) {
            File so = tmp.newFile("libmips" + elfClass + ".so");
            byte[] header = new byte[64];
            // Class 1 is 32-bit and 2 is 64-bit ELF, data encoding 2 is big-endian, and version is
            // 1; the rest of the 64-byte header stays zero.
            byte[] ident = {0x7f, 'E', 'L', 'F', (byte) elfClass, 2, 1};
            System.arraycopy(ident, 0, header, 0, ident.length);
            // In big-endian order, the low byte of e_type sits at 17 and that of e_machine at 19.
            header[17] = 3; // ET_DYN, big-endian
            header[19] = 8; // EM_MIPS
            Files.write(so.toPath(), header);
            assertEquals(elfClass == 1 ? "mips" : "mips64", SymtabToolAndroid.getSoFileArch(so.getPath()));
            // A header with no notes has no build ID.
            assertNull(SymtabToolAndroid.getSoFileUuid(so.getPath()));
        }
        File text = tmp.newFile("text.so");
        Files.writeString(text.toPath(), "no ELF");
        // Non-ELF input gives null for both, not an exception.
        assertNull(SymtabToolAndroid.getSoFileArch(text.getPath()));
        assertNull(SymtabToolAndroid.getSoFileUuid(text.getPath()));
    }
}

/*
 * Tests the util classes on files in a JUnit temporary folder. It checks that PropertiesLoader
 * wraps a read failure with the file name and its cause, that Padder formats the same whatever the
 * default locale, that Directory filters and recurses, and that DirectoryCleaner leaves an empty
 * directory. The relativeNames helper turns listed files into sorted paths relative to the folder,
 * so assertions do not depend on listing order.
 */
package cl.solnoria.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    /**
     * TemporaryFolder gives each test a new directory and deletes it afterwards, so files made by
     * one test never show up in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void missingPropertiesFileHasFileNotFoundCause() {
        String fileName = new File(folder.getRoot(), "x.patrones").getPath();
        try {
            new PropertiesLoader().load(fileName);
            fail();
        } catch(PropertiesLoaderException e) {
            assertTrue(e.getMessage().contains(fileName));
            // FileInputStream throws FileNotFoundException for a missing path, and
            // PropertiesLoader passes that exception on as the cause.
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }

    @Test
    public void padderUsesFixedSeparatorsWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        // Germany uses '.' for thousands and ',' for decimals, so a locale-dependent format would
        // give "2.000". The finally restores the old default for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("2,000", Padder.padSeparators(2000).trim());
            // padSeparators always pads to width 26, so 7 and -1,234,567 come out the same length.
            assertEquals(Padder.padSeparators(7).length(), Padder.padSeparators(-1234567).length());
            // "25.00" is five characters and the width is 6, so one space goes on the left.
            assertEquals(" 25.00", Padder.lpadSeparators(25.0, 6, 2));
            // The width is only a minimum, so 1234.54 rounded to one decimal still shows in full
            // as "1,234.5" even though it is wider than 3.
            assertEquals("1,234.5", Padder.lpadSeparators(1234.54, 3, 1));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void directoryListsFilteredFilesRecursively() throws Exception {
        folder.newFile("a.pdf");
        folder.newFile("b.txt");
        folder.newFolder("sub");
        folder.newFile("sub/c.pdf");
        FilenameFilter pdf = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".pdf");
            }
        };
        Directory directory = new Directory(folder.getRoot().getPath());
        // The filter rejects the name "sub", yet sub/c.pdf is found, because recursion does not
        // depend on the filter.
        assertEquals(
            Arrays.asList(new String[] {"a.pdf", "sub/c.pdf"}),
            relativeNames(directory.getEntries(true, false, pdf))
        );
        assertEquals(
            Arrays.asList(new String[] {"a.pdf"}),
            relativeNames(directory.getEntries(false, false, pdf))
        );
        // A null filter accepts every name, and includeDirectories adds "sub" itself.
        assertEquals(
            Arrays.asList(new String[] {"a.pdf", "b.txt", "sub"}),
            relativeNames(directory.getEntries(false, true, null))
        );
        // A directory that does not exist cannot be listed, so getEntries returns null.
        assertNull(new Directory(new File(folder.getRoot(), "none").getPath()).getEntries(true, false, pdf));
    }

    @Test
    public void cleanerLeavesAnEmptyDirectory() throws Exception {
        File dir = folder.newFolder("docs");
        folder.newFolder("docs", "sub");
        folder.newFile("docs/sub/a.pdf");
        DirectoryCleaner.renameAndCleanup(dir.getPath());
        // The directory exists again and is empty. The root holds only "docs", so the renamed copy
        // with its time suffix was deleted.
        assertArrayEquals(new String[0], dir.list());
        assertArrayEquals(new String[] {"docs"}, folder.getRoot().list());

        File missing = new File(folder.getRoot(), "missing");
        // A path that is not a directory makes the cleaner return early without creating anything.
        DirectoryCleaner.renameAndCleanup(missing.getPath());
        assertFalse(missing.exists());
    }

    /**
     * relativize gives names such as "sub/c.pdf". Sorting removes the dependence on listFiles
     * order.
     */
    private List relativeNames(File[] files) {
        String[] names = new String[files.length];
        for(int i = 0; i < files.length; i++) {
            names[i] = folder.getRoot().toPath().relativize(files[i].toPath()).toString();
        }
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}

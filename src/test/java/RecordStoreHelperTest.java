/*
 * The tests check RecordStoreHelper's save and load rules on the emulator's record store. The
 * store is started once in memory mode before the tests run. Each test uses its own store name, so
 * records never mix between tests. The last test switches to file mode to make a store that cannot
 * open, and it always restarts in memory mode afterwards.
 */
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** RecordStoreHelper's rules, on the emulator's record store. */
public class RecordStoreHelperTest extends Phone {

    @BeforeClass
    public static void startEmulator() throws Exception {
        start("memory");
    }

    @Test
    public void idPastTheCountAppendsAndIdZeroWritesNothing() {
        RecordStoreHelper helper = new RecordStoreHelper("rules");
        // Id 5 on an empty store adds the record as record 1. Id 0 returns true but changes
        // nothing.
        assertTrue(helper.saveRecord(5, new byte[] { 7 }));
        assertArrayEquals(new byte[] { 7 }, helper.loadRecord(1));
        assertNull(helper.loadRecord(2));
        assertTrue(helper.saveRecord(0, new byte[] { 9 }));
        assertNull(helper.loadRecord(2));
        assertArrayEquals(new byte[] { 7 }, helper.loadRecord(1));
        helper.saveRecord(1, new byte[] { 8, 8 });
        assertArrayEquals(new byte[] { 8, 8 }, helper.loadRecord(1));
    }

    @Test
    public void loadOutsideTheRecordsIsNull() {
        assertNull(new RecordStoreHelper("missing").loadRecord(1));
        RecordStoreHelper helper = new RecordStoreHelper("range");
        helper.saveRecord(1, new byte[] { 1 });
        assertNull(helper.loadRecord(0));
        assertNull(helper.loadRecord(2));
    }

    @Test
    public void aStoreThatCannotOpenIsNotSaved() throws Exception {
        start("file");
        RecordStoreHelper helper = new RecordStoreHelper("unopened");
        assertTrue(helper.saveRecord(1, new byte[] { 1 }));
        // Replacing the suite folder with a plain file makes the store unable to open, so the save
        // returns false.
        File suite = new File(HOME, ".microemulator").listFiles((dir, name) -> name.startsWith("suite-"))[0];
        deleteAll(suite);
        try {
            assertTrue("a file where the store's folder was", suite.createNewFile());
            assertFalse(helper.saveRecord(1, new byte[] { 2 }));
        } finally {
            suite.delete();
            start("memory");
        }
    }
}

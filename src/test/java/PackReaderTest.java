/*
 * Each test starts by opening the test pack /packs/p with loadResource. It then reads entries by
 * index through GameCanvas's own methods, called by reflection through GameClasses. readChunk
 * returns an entry's raw bytes, whether stored or compressed. readObject decodes tagged values
 * into typed, possibly nested arrays. The string tests merge string tables and fill %s
 * placeholders with formatString.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/**
 * The pack reader of GameCanvas on the packs of src/test/resources/packs (tools/make_data.py test),
 * and its text.
 */
public class PackReaderTest {
    /**
     * The parameter types of the one-index reader methods.
     */
    private static final Class<?>[] INT = {int.class};
    private GameClasses game;

    @Before
    public void openPack() throws Exception {
        game = new GameClasses();
        game.call("loadResource", new Class[] {String.class}, "/packs/p");
    }

    private byte[] chunk(int index) throws Exception {
        return (byte[]) game.call("readChunk", INT, index);
    }

    @Test
    public void storedAndCompressedEntriesReadBackWhole() throws Exception {
        assertEquals("stored", new String(chunk(0), "UTF-8"));
        StringBuffer packed = new StringBuffer();
        // Forty repeats of the 7-character "packed " give 280 bytes, read whole from compressed
        // entry 6.
        for (int i = 0; i < 40; i++) {
            packed.append("packed ");
        }
        assertEquals(packed.toString(), new String(chunk(6), "UTF-8"));
        // the type byte of a compressed entry, less 127
        assertEquals(5, game.get("chunkType"));
    }

    @Test
    public void anEntryOfTheSecondChunkComesFromItsOwnFileAndTheFirstCanBeReadAgain() throws Exception {
        // -70000 is outside the 16-bit range, so this entry is expected back as an int array.
        // Reading chunk 0 afterwards shows the reader can return to the first file.
        assertArrayEquals(new int[] {1, -70000}, (int[]) game.call("readObject", INT, 4));
        assertEquals("stored", new String(chunk(0), "UTF-8"));
    }

    @Test
    public void taggedValuesKeepTheirTypeSignAndNesting() throws Exception {
        // -2 keeps its sign and 300 exceeds a byte, so both the signed type and the full 16 bits
        // survive in a short array.
        assertArrayEquals(new short[] {7, -2, 300}, (short[]) game.call("readObject", INT, 2));
        short[][] nested = (short[][]) game.call("readObject", INT, 3);
        assertArrayEquals(new short[] {7, -2, 300}, nested[0]);
        assertArrayEquals(new short[] {5, -5}, nested[1]);
    }

    @Test
    public void theSecondTableFollowsEntryOneAndAnEmptyStringIsNull() throws Exception {
        game.call("mergeStringTables", new Class[] {String.class, int.class, int.class}, "/packs/p", 1, 5);
        assertEquals("one", game.call("getString", INT, 0));
        // Entry 1 holds an empty string and comes back as null.
        assertNull(game.call("getString", INT, 1));
        assertEquals("three", game.call("getString", INT, 2));
        assertEquals("four", game.call("getString", INT, 3));
    }

    @Test
    public void formattingPutsTheArgumentForPercentSDigitAndKeepsAPercentSAtTheEnd() throws Exception {
        Class<?>[] format = {String.class, String[].class};
        String[] args = {"x"};
        // %s0 is replaced by args[0]. A %s with no digit after it, at the end of the string, is
        // left as it is.
        assertEquals("a x b", game.call("formatString", format, "a %s0 b", args));
        assertEquals("a x 5%s", game.call("formatString", format, "a %s0 5%s", args));
    }
}

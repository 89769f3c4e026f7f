/*
 * Calls GameCanvas and Engine methods by reflection through GameClasses, which the @Before method
 * creates anew for each test. One test builds a viewport and a 2 x 1 layer of 8-pixel tiles and
 * decodes a packed flag table. It then asks isPassable and isSolid about pixel points inside the
 * map, right of it and above it. The other test feeds raw object records to loadObjectData and
 * reads the fields of the objects it builds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The tile flags and the object records of a level, through GameCanvas's own code. */
public class LevelRulesTest {
    /**
     * The parameter types of the (x, y) tile rules, which game.call uses to find the method.
     */
    private static final Class<?>[] XY = {int.class, int.class};
    private GameClasses game;

    @Before
    public void loadClasses() throws Exception {
        game = new GameClasses();
    }

    /**
     * Calls the named rule with a pixel x and y and unboxes its Boolean result.
     */
    private boolean tile(String rule, int x, int y) throws Exception {
        return (Boolean) game.call(rule, XY, x, y);
    }

    @Test
    public void nibbleFlagsGiveEachTileItsFlagsAndPastTheMapEdgeNothingIsPassable() throws Exception {
        // a 2 x 1 layer of 8-pixel tiles: tile 0 then tile 1; tile 0 has flag 8, tile 1 flag 2
        game.callOn("Engine", "initViewport", new Class[] {int.class, int.class, int.class, int.class}, 128, 134, 8, 8);
        byte[] map = {2, 0, 1, 0, 0, 1};
        game.callOn("Engine", "loadLayer", new Class[] {int.class, byte[].class, byte[].class, Object.class,
            game.type("Sprite"), boolean.class, int.class, int.class, int.class}, 1, map, new byte[0], null, null, true, 16, 0, 0);
        // The byte 0x82 yields flag 8 for tile 0 from its high nibble and flag 2 for tile 1 from
        // its low nibble, as the next line asserts.
        game.call("decodeNibbles", new Class[] {byte[].class}, new byte[] {(byte) 0x82});
        assertArrayEquals(new byte[] {8, 2}, (byte[]) game.get("tileFlags"));

        assertFalse("flag 8: not passable", tile("isPassable", 3, 3));
        assertFalse(tile("isSolid", 3, 3));
        // With 8-pixel tiles, x = 12 falls in column 12 / 8 = 1, so tile 1 and its flag 2. x = 3
        // falls in column 0, tile 0.
        assertTrue(tile("isPassable", 12, 3));
        assertTrue("flag 2: solid", tile("isSolid", 12, 3));
        // past the right edge and above the top only flags 4 and 8 hold
        assertFalse(tile("isPassable", 16, 3));
        assertFalse(tile("isPassable", 3, -1));
        assertFalse(tile("isSolid", 16, 3));
    }

    @Test
    public void objectRecordsAreReadAsUnsignedWordsAfterTheHero() throws Exception {
        // type 1 (the player) id 7 at (8, 16) with parameters 100 and 65535; then type 19 id 2
        byte[] records = {1, 0, 7, 0, 8, 0, 16, 0, 2, 0, 100, 0, (byte) 255, (byte) 255,
                19, 0, 2, 0, 0, 0, 0, 0, 0, 0};
        game.call("loadObjectData", new Class[] {byte[].class}, records);
        Object cameraObject = game.get("cameraObject");
        Object player = game.get("player");
        // The camera object (type 3) heads the chain, and its next is the type-19 record. The
        // type-1 record is reached through player instead.
        assertEquals(3, field(cameraObject, "objectType"));
        assertEquals(7, field(player, "id"));
        // Positions keep 8 fractional bits: y = 16 is stored as 16 << 8 = 4096.
        assertEquals(16 << 8, field(player, "posY"));
        assertArrayEquals(new int[] {100, 65535}, (int[]) field(player, "params"));
        assertEquals(19, field(field(cameraObject, "next"), "objectType"));
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException here.
     */
    private static Object field(Object object, String name) throws Exception {
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }
}

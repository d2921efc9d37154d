/*
 * Checks the game's rules directly, without playing: ResourceReader and StringTable reading a
 * pack, SaveData packing, and the equipment and level rules on a fresh PlayerState.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under the jobs: reading the packs, packing the save, equipment and levels. */
@RunWith(Emulator.class)
public class RulesTest {

	@Test
	public void packsReadInOrderFromTheFirstEntryAndByIndex() throws Exception {
		ResourceReader reader = new ResourceReader('r', 10, 0);
		// With 10 as the first entry, skipping 13 makes 23 the next one. openStream reads entry 23
		// and moves on to 24, and seek(1) then gives 25.
		reader.seek(13);
		assertEquals("entry 23, the title sound", 6, reader.readLength());
		byte[] sound = new byte[6];
		reader.openStream().read(sound);
		assertEquals(0x02, sound[0]);
		reader.seek(1);
		assertEquals("the credits", 12, new StringTable(reader.openStream()).count);
		// reset goes back to entry 10 for readImage. With base 0, openStream(25) reaches the same
		// credits entry, 25.
		reader.reset();
		assertEquals(48, reader.readImage().getWidth());
		assertSame(reader.getImage(8), reader.getImage(8));
		assertNotSame(reader.loadImage(8), reader.loadImage(8));
		assertEquals(12, new StringTable(reader.openStream(25)).count);
		try {
			// There is no resource "/x", so the constructor's first read fails and it throws.
			new ResourceReader('x', 0, 0);
			fail("there is no pack x");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void aStringTableKeepsWhatItReadBeforeAnError() {
		// A count of 3, then "a" and "b" of length 1, then a third string claiming 5 bytes with
		// only 1 left. That read fails, and the 2 strings read before it stay.
		byte[] data = { 0, 3, 0, 1, 'a', 0, 1, 'b', 0, 5, 'c' };
		StringTable table = new StringTable(new DataInputStream(new ByteArrayInputStream(data)));
		assertEquals(2, table.count);
		assertEquals("b", table.get(1));
	}

	@Test
	public void saveValuesAreLittleEndianAndStopAtTheRecordsEnd() {
		SaveData save = new SaveData();
		save.writePacked(0x1234, 0x20010005, 0);
		assertEquals(0x1234, save.readPacked(0x20010005, 0));
		assertEquals(0x34, save.readByte(0x10010005));
		save.writePacked(-1, 0x200100C5, 0);
		assertEquals("only byte 197 is in the record", 255, save.readPacked(0x200100C5, 0));
		assertEquals(0, save.readPacked(0x200100C5, 1));
	}

	@Test
	public void betterEquipmentSwapsTheDifferenceAndLevelsComeTogether() {
		SceneManager scenes = new SceneManager(new GameCanvas());
		scenes.init();
		PlayerState hero = scenes.gameState.player;
		hero.reset();
		assertTrue(hero.equipItem(2));
		assertTrue(hero.equipItem(4));
		// Item 4 replaces item 2 in the weapon slot, so only its 25 is added to the base attack of
		// 20.
		assertEquals("20 + 25, not 20 + 15 + 25", 45, hero.attack);
		assertFalse(hero.equipItem(3));
		assertFalse(hero.equipItem(12));
		hero.level = 2;
		// At level 2, 45 experience covers two levels with 5 left over, so going from level 2 to 4
		// takes 40.
		hero.exp = 45;
		assertTrue(hero.levelUp());
		assertEquals(4, hero.level);
		assertEquals(5, hero.exp);
		assertEquals(2, hero.levelUps);
	}
}

/*
 * Checks ProximityPattern on raw cover durations: calls return -1 until a group of four is
 * complete, then that group's code, after which a new group starts; near-equal durations code as
 * 0, and clearBuffer drops a partial group.
 */
package dravobex.net.btrfid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProximityPatternTest {
	@Test
	public void codesEveryFourDurations() {
		ProximityPattern pattern = new ProximityPattern();
		assertEquals(-1, pattern.updatePattern(800));
		assertEquals(-1, pattern.updatePattern(200));
		assertEquals(-1, pattern.updatePattern(800));
		assertEquals(10, pattern.updatePattern(200)); // longer than the midpoint: 1010
		assertEquals(-1, pattern.updatePattern(200)); // starts over after a code
		assertEquals(-1, pattern.updatePattern(200));
		assertEquals(-1, pattern.updatePattern(900));
		// Only 900 lies above the midpoint, so 0010 gives 2.
		assertEquals(2, pattern.updatePattern(200));
		for (long duration : new long[] {500, 510, 490}) pattern.updatePattern(duration);
		assertEquals(0, pattern.updatePattern(505)); // near-equal
		for (long duration : new long[] {800, 200, 800}) pattern.updatePattern(duration);
		pattern.clearBuffer();
		assertEquals(-1, pattern.updatePattern(800));
	}
}

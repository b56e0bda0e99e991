/*
 * Checks the cap on StringKeyLinkedMap, and the waiting get and bounded put of RequestQueue.
 */
package valvadex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CollectionsTest {

	@Test
	void stringKeyLinkedMapCapDropsTheOldest() {
		StringKeyLinkedMap<Long> m = new StringKeyLinkedMap<Long>() {
			@Override
			protected Long create(String key) {
				return (long) key.length();
			}
		}.setMax(2);
		m.put("a", 1L);
		m.put("b", 2L);
		// intern creates "ccc" with the value 3 from its key length, and with a max of 2 the
		// oldest key, "a", is dropped.
		assertEquals(3L, m.intern("ccc"));
		assertArrayEquals(new String[] { "b", "ccc" }, m.keyArray());
	}

	@Test
	void requestQueueGetWaitsForAPut() throws Exception {
		RequestQueue<String> q = new RequestQueue<String>(1);
		assertNull(q.get(50));
		Thread putter = new Thread(() -> {
			ThreadUtil.sleep(100);
			q.put("x");
		});
		putter.start();
		assertEquals("x", q.get());
		putter.join();
		q.put("y");
		// With capacity 1, "y" fills the queue, so "z" is refused with false.
		assertEquals(false, q.put("z"));
	}
}

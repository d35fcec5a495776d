/*
 * Exercises WorksRm adding and listing work items for user ann, with start and end passed as text
 * dates. A start after the end is expected to be refused with 417 on works_end and store nothing.
 * A token that matches no user gets 403.
 */
package com.cybefen.remoting.works;

import static com.cybefen.Fixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import net.tekinfo.remoting.Result;

import org.junit.Before;
import org.junit.Test;

public class WorksRmTest {
	private final WorksRm rm = new WorksRm();

	@Before
	public void setUp() throws Exception {
		reset();
		user("ann", 0);
	}

	@Test
	public void addThenList() {
		long id = add(rm, "ann", "works_name=Report", "works_start=2026-01-05", "works_end=2026-02-01");
		Result list = call(rm, "list", "ann");
		assertEquals(0, list.getCode());
		// The list is expected to hold only the one added row, with the id that add returned.
		assertEquals(Arrays.asList(String.valueOf(id)), column(list, "works_id"));
		assertEquals(Arrays.asList("Report"), column(list, "works_name"));
	}

	@Test
	public void startAfterEndIsRefusedOnWorksEnd() throws Exception {
		Result result = call(rm, "add", "ann", "works_name=Bad", "works_start=2026-03-05", "works_end=2026-02-01");
		assertEquals(417, result.getCode());
		// The text is passed as the assert message, so a failure shows it.
		assertTrue(result.getText(), result.getText().contains("works_end"));
		assertEquals(0, count("SELECT COUNT(*) FROM Works"));
	}

	@Test
	public void callerWhoIsNoUserMayNotAdd() {
		assertEquals(403, call(rm, "add", "nobody", "works_name=Report", "works_start=2026-01-05", "works_end=2026-02-01").getCode());
	}
}

/*
 * Exercises EvaluationRm read and modify on one evaluation of 80 points, which ties the evaluated
 * user to a creator. Reading is expected for those two and for service and auditor, made with 1
 * and 2 as second argument, and refused for other. Modify is expected to accept any score from 0
 * up and refuse negatives with 417.
 */
package com.cybefen.remoting.works;

import static com.cybefen.Fixture.*;
import static org.junit.Assert.*;

import net.tekinfo.remoting.Field;
import net.tekinfo.remoting.Result;

import org.junit.Before;
import org.junit.Test;

public class EvaluationRmTest {
	private final EvaluationRm rm = new EvaluationRm();
	private long evaluation;

	@Before
	public void setUp() throws Exception {
		reset();
		long evaluated = user("evaluated", 0);
		long creator = user("creator", 0);
		user("other", 0);
		user("service", 1);
		user("auditor", 2);
		evaluation = insert("Evaluation", "evaluation_name", "Year 2026", "evaluation_user", evaluated, "evaluation_creator", creator, "evaluation_score", 80);
	}

	@Test
	public void readIsForTheEvaluatedUserCreatorAndRoles() {
		for (String token : new String[] {"evaluated", "creator", "service", "auditor"}) {
			Result read = call(rm, "read", token, "evaluation_id=" + evaluation);
			assertEquals(token, 0, read.getCode());
			assertEquals("80", field((Field[]) read.getValue(), "evaluation_score").getValue());
		}
		// other is neither party and was made with 0, so 403.
		assertEquals(403, call(rm, "read", "other", "evaluation_id=" + evaluation).getCode());
	}

	@Test
	public void modifyStoresScoresFromZeroUp() throws Exception {
		// 0 is accepted, so the lower bound is inclusive.
		assertEquals(0, call(rm, "modify", "creator", "evaluation_id=" + evaluation, "evaluation_score=0").getCode());
		assertEquals(0, count("SELECT evaluation_score FROM Evaluation"));
		Result negative = call(rm, "modify", "evaluated", "evaluation_id=" + evaluation, "evaluation_score=-5");
		assertEquals(417, negative.getCode());
		assertTrue(negative.getText().contains("message.error.evaValueIsNot"));
		// Neither the negative score nor the refused caller changes the stored 0.
		assertEquals(403, call(rm, "modify", "other", "evaluation_id=" + evaluation, "evaluation_score=90").getCode());
		assertEquals(0, count("SELECT evaluation_score FROM Evaluation"));
	}
}

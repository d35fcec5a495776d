/*
 * Exercises ExamsTopicRm, which puts library questions into a test with a score. The test Midterm
 * has write mode 2 in a group where admin joined at 1 and reader at 0, and the library ends a day
 * from now. question() makes questions with a chosen library and end. Adding is expected to check
 * the write right, the score, that the question exists, and whether the question or its library
 * has stopped, storing nothing when refused.
 */
package com.cybefen.remoting.exams;

import static com.cybefen.Fixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ExamsTopicRmTest {
	private final ExamsTopicRm rm = new ExamsTopicRm();
	private final long now = System.currentTimeMillis();
	private long test;
	private long library;

	@Before
	public void setUp() throws Exception {
		reset();
		long group = group("Class");
		member(user("admin", 0), group, 1);
		member(user("reader", 0), group, 0);
		test = insert("ExamsTest", "exams_test_name", "Midterm", "exams_test_group", group, "exams_test_write", 2);
		library = insert("ExamsLibrary", "exams_library_name", "Maths", "exams_library_end", now + DAY);
	}

	/**
	 * End 0 counts as no end: such a question is added in the first test, while end 1000 is
	 * refused as stopped.
	 */
	private long question(long library, long end) throws Exception {
		return insert("ExamsQuestion", "exams_question_name", "Q", "exams_question_library", library, "exams_question_end", end);
	}

	@Test
	public void addThenListTopicsOfTheTest() throws Exception {
		long id = add(rm, "admin", "exams_test_id=" + test, "exams_topic_question=" + question(library, 0), "exams_topic_score=5");
		// A topic of another test, which the list must leave out.
		insert("ExamsTopic", "exams_topic_test", test + 1, "exams_topic_score", 5);
		assertEquals(Arrays.asList(String.valueOf(id)), column(call(rm, "list", "admin", "exams_test_id=" + test), "exams_topic_id"));
		// The topic name shown in the list is expected to be the test's name.
		assertEquals("Midterm", column(call(rm, "list", "admin", "exams_test_id=" + test), "exams_topic_name").get(0));
	}

	@Test
	public void addNeedsWriteRightScoreAndLiveQuestion() throws Exception {
		long live = question(library, 0);
		assertEquals(403, call(rm, "add", "reader", "exams_test_id=" + test, "exams_topic_question=" + live, "exams_topic_score=5").getCode());
		assertTrue(call(rm, "add", "admin", "exams_test_id=" + test, "exams_topic_question=" + live, "exams_topic_score=0").getText().contains("message.error.scoreIsInvalid"));
		// 999 matches no question made here.
		assertTrue(call(rm, "add", "admin", "exams_test_id=" + test, "exams_topic_question=999", "exams_topic_score=5").getText().contains("message.error.infoNotFound"));
		assertTrue(call(rm, "add", "admin", "exams_test_id=" + test, "exams_topic_question=" + question(library, 1000), "exams_topic_score=5").getText().contains("message.error.hasStop"));
		long ended = insert("ExamsLibrary", "exams_library_name", "Old", "exams_library_end", 1000);
		// A live question in a library that ended at 1000 is refused the same way as an ended
		// question.
		assertTrue(call(rm, "add", "admin", "exams_test_id=" + test, "exams_topic_question=" + question(ended, 0), "exams_topic_score=5").getText().contains("message.error.hasStop"));
		assertEquals(0, count("SELECT COUNT(*) FROM ExamsTopic"));
	}
}

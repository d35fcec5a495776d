/*
 * Exercises ExamsQuestionRm through its add, list, read, modify and delete calls. Each call is
 * expected to give code 0 on success, 403 when the caller lacks the right and 417 when a value is
 * refused. Before each test the fixture is reset and a group "Class" is made, with admin joined at
 * 1, reader at 0 and plain in no group. Libraries belong to that group and differ only in write
 * mode and end time, so each test decides which callers may write. Stored questions and answers
 * are checked through count and column.
 */
package com.cybefen.remoting.exams;

import static com.cybefen.Fixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import net.tekinfo.remoting.Field;
import net.tekinfo.remoting.Result;

import org.junit.Before;
import org.junit.Test;

public class ExamsQuestionRmTest {
	private final ExamsQuestionRm rm = new ExamsQuestionRm();
	/**
	 * One DAY after the instance is built, so a library ending then is still open; the ended case
	 * uses 1000 instead, a time long past.
	 */
	private final long future = System.currentTimeMillis() + DAY;
	private long group;

	@Before
	public void setUp() throws Exception {
		reset();
		group = group("Class");
		member(user("admin", 0), group, 1);
		member(user("reader", 0), group, 0);
		user("plain", 0);
	}

	/**
	 * Read mode is fixed at 16. The name joins write and end, so library(8, future) and library(8,
	 * future + 1) give two rows with different names.
	 */
	private long library(int write, long end) throws Exception {
		return insert("ExamsLibrary", "exams_library_name", "Lib" + write + end, "exams_library_group", group, "exams_library_read", 16, "exams_library_write", write, "exams_library_end", end);
	}

	@Test
	public void addStoresQuestionAndItsAnswers() throws Exception {
		long library = library(8, future);
		// Three answer names are sent with index 3 skipped, yet the asserts below expect two
		// answer rows, with A among them marked correct.
		long id = add(rm, "plain", "exams_library_id=" + library, "exams_question_name=Q1", "exams_question_type=2",
				"exams_answer_name1=A", "exams_answer_correct1=1", "exams_answer_name2=B", "exams_answer_name4=D");
		assertEquals(library, count("SELECT exams_question_library FROM ExamsQuestion WHERE exams_question_id = ?", id));
		assertEquals(2, count("SELECT COUNT(*) FROM ExamsAnswer WHERE exams_answer_question = ?", id));
		assertEquals(1, count("SELECT exams_answer_correct FROM ExamsAnswer WHERE exams_answer_question = ? AND exams_answer_name = 'A'", id));
	}

	@Test
	public void addIsUndoneWhenAnAnswerIsRefused() throws Exception {
		long library = library(8, future);
		// Both answers are named A. The 417 and the empty tables below show that the question row
		// is not kept when an answer is refused.
		Result result = call(rm, "add", "plain", "exams_library_id=" + library, "exams_question_name=Q1", "exams_answer_name1=A", "exams_answer_name2=A");
		assertEquals(417, result.getCode());
		assertEquals(0, count("SELECT COUNT(*) FROM ExamsQuestion"));
		assertEquals(0, count("SELECT COUNT(*) FROM ExamsAnswer"));
		add(rm, "plain", "exams_library_id=" + library, "exams_question_name=Q1");
		// The same question name in the same library a second time is refused on the
		// exams_question_name field.
		result = call(rm, "add", "plain", "exams_library_id=" + library, "exams_question_name=Q1");
		assertEquals(417, result.getCode());
		assertTrue(result.getText().contains("exams_question_name"));
	}

	@Test
	public void writeModeAndEndDecideWhoMayAdd() throws Exception {
		// Write mode 1 lets admin add but not reader. With mode 4, reader as a member may add but
		// plain may not. Mode 8 lets plain add, as in the first test.
		long admins = library(1, future);
		assertEquals(403, call(rm, "add", "reader", "exams_library_id=" + admins, "exams_question_name=Q").getCode());
		add(rm, "admin", "exams_library_id=" + admins, "exams_question_name=Q");
		long members = library(4, future);
		assertEquals(403, call(rm, "add", "plain", "exams_library_id=" + members, "exams_question_name=Q").getCode());
		add(rm, "reader", "exams_library_id=" + members, "exams_question_name=Q");
		// End 1000 is long past, so even admin is refused.
		long ended = library(8, 1000);
		assertEquals(403, call(rm, "add", "admin", "exams_library_id=" + ended, "exams_question_name=Q").getCode());
	}

	@Test
	public void listGivesLibraryQuestionsNotYetInTheTest() throws Exception {
		long library = library(8, future);
		long q1 = add(rm, "plain", "exams_library_id=" + library, "exams_question_name=Q1");
		long q2 = add(rm, "plain", "exams_library_id=" + library, "exams_question_name=Q2");
		// A question in a second library, which the list of the first library must leave out.
		add(rm, "plain", "exams_library_id=" + library(8, future + 1), "exams_question_name=Other");
		// This topic row ties q1 to test 7. With test_select=1 and test_id=7 only q2 is listed,
		// while the plain list still gives Q1 and Q2 in that order.
		insert("ExamsTopic", "exams_topic_test", 7, "exams_topic_question", q1, "exams_topic_score", 5);
		assertEquals(Arrays.asList("Q1", "Q2"), column(call(rm, "list", "plain", "exams_library_id=" + library), "exams_question_name"));
		assertEquals(Arrays.asList(String.valueOf(q2)), column(call(rm, "list", "plain", "exams_library_id=" + library, "test_select=1", "test_id=7"), "exams_question_id"));
		// Without exams_library_id the list is refused.
		assertEquals(403, call(rm, "list", "plain").getCode());
	}

	@Test
	public void readModifyAndDeleteFollowTheQuestionsLibrary() throws Exception {
		// Plain may add under write mode 8, and type 4 is expected to read back with the show text
		// "multiple".
		long id = add(rm, "plain", "exams_library_id=" + library(8, future), "exams_question_name=Q1", "exams_question_type=4");
		Result read = call(rm, "read", "plain", "exams_question_id=" + id);
		assertEquals(0, read.getCode());
		assertEquals("multiple", field((Field[]) read.getValue(), "exams_question_type").getShow());
		// Modify and delete go by the question's library, not by who added it: plain, the adder,
		// and reader are refused while admin succeeds.
		assertEquals(403, call(rm, "modify", "plain", "exams_question_id=" + id, "exams_question_name=Q2").getCode());
		assertEquals(403, call(rm, "delete", "reader", "exams_question_id=" + id).getCode());
		assertEquals(0, call(rm, "modify", "admin", "exams_question_id=" + id, "exams_question_name=Q2").getCode());
		assertEquals(0, call(rm, "delete", "admin", "exams_question_id=" + id).getCode());
		assertEquals(0, count("SELECT COUNT(*) FROM ExamsQuestion"));
	}
}

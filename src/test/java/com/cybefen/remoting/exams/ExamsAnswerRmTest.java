/*
 * Checks ExamsAnswerRm against rows seeded in SQL: a group whose member admin is of type 1, a
 * non-member plain, and one question in a library of that group that has read level 16 and ends
 * tomorrow. Answers are added by naming their question, listed per question, and read or deleted
 * under the rights of that question's library.
 */
package com.cybefen.remoting.exams;

import static com.cybefen.Fixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ExamsAnswerRmTest {
	private final ExamsAnswerRm rm = new ExamsAnswerRm();
	private long question;

	@Before
	public void setUp() throws Exception {
		reset();
		long group = group("Class");
		member(user("admin", 0), group, 1);
		user("plain", 0);
		long library = insert("ExamsLibrary", "exams_library_name", "Lib", "exams_library_group", group, "exams_library_read", 16, "exams_library_end", System.currentTimeMillis() + DAY);
		question = insert("ExamsQuestion", "exams_question_name", "Q1", "exams_question_library", library);
	}

	@Test
	public void addThenListAnswersOfTheQuestion() throws Exception {
		// An answer on another question, which the list for the first question must leave out.
		long other = insert("ExamsQuestion", "exams_question_name", "Q2", "exams_question_library", 1);
		insert("ExamsAnswer", "exams_answer_name", "Z", "exams_answer_question", other);
		long id = add(rm, "admin", "exams_question_id=" + question, "exams_answer_name=A", "exams_answer_correct=1");
		assertEquals(question, count("SELECT exams_answer_question FROM ExamsAnswer WHERE exams_answer_id = ?", id));
		assertEquals(Arrays.asList("A"), column(call(rm, "list", "plain", "exams_question_id=" + question), "exams_answer_name"));
		// Without exams_question_id the list is refused with 403.
		assertEquals(403, call(rm, "list", "plain").getCode());
	}

	@Test
	public void sameNameOnTheQuestionIsRefused() throws Exception {
		add(rm, "admin", "exams_question_id=" + question, "exams_answer_name=A");
		assertEquals(417, call(rm, "add", "admin", "exams_question_id=" + question, "exams_answer_name=A").getCode());
		assertEquals(1, count("SELECT COUNT(*) FROM ExamsAnswer"));
	}

	@Test
	public void rightsComeFromTheQuestionsLibrary() throws Exception {
		// plain may read the library but is no member, so adding and deleting are refused while
		// reading is allowed.
		assertEquals(403, call(rm, "add", "plain", "exams_question_id=" + question, "exams_answer_name=A").getCode());
		long id = add(rm, "admin", "exams_question_id=" + question, "exams_answer_name=A");
		assertEquals(0, call(rm, "read", "plain", "exams_answer_id=" + id).getCode());
		assertEquals(403, call(rm, "delete", "plain", "exams_answer_id=" + id).getCode());
		assertEquals(0, call(rm, "delete", "admin", "exams_answer_id=" + id).getCode());
	}
}

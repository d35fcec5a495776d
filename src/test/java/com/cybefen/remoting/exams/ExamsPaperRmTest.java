/*
 * Exercises ExamsPaperRm exam and list, filling in replies through ExamsReplyRm. setUp seeds a
 * group library with one question each of types 2, 4, 8 and 1 and their answers, then adds through
 * ExamsTestRm a test worth 100 that draws single questions by option and sets the others as
 * topics. exam starts or returns the caller's paper, submits and marks it on submit=true or once
 * its end has passed; the tests trace scores and result levels from the answers given.
 */
package com.cybefen.remoting.exams;

import static com.cybefen.Fixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.tekinfo.remoting.Field;
import net.tekinfo.remoting.Result;

import org.junit.Before;
import org.junit.Test;

public class ExamsPaperRmTest {
	private final ExamsPaperRm rm = new ExamsPaperRm();
	private final ExamsReplyRm replies = new ExamsReplyRm();
	private final long now = System.currentTimeMillis();
	private long student;
	private long group;
	private long library;
	private long test;
	private long single;
	private long multiple;
	private long fill;
	private long composition;
	/**
	 * Stored answer ids in order: single right, single wrong, multiple right, multiple right,
	 * multiple wrong.
	 */
	private long[] answers = new long[5];

	@Before
	public void setUp() throws Exception {
		reset();
		group = group("Class");
		member(user("admin", 0), group, 1);
		member(user("reader", 0), group, 0);
		student = user("student", 0);
		user("service", 1);
		library = insert("ExamsLibrary", "exams_library_name", "Maths", "exams_library_group", group, "exams_library_end", now + DAY);
		single = question("1+1", 2);
		answers[0] = answer(single, "2", 1);
		answers[1] = answer(single, "3", 0);
		multiple = question("Even numbers", 4);
		answers[2] = answer(multiple, "2", 1);
		answers[3] = answer(multiple, "4", 1);
		answers[4] = answer(multiple, "5", 0);
		fill = question("Capital of France", 8);
		answer(fill, "Paris", 1);
		composition = question("Essay", 1);
		answer(composition, "Essay text", 1);
		test = examsTest("1,10");
	}

	private long question(String name, int type) throws Exception {
		return insert("ExamsQuestion", "exams_question_name", name, "exams_question_type", type, "exams_question_library", library);
	}

	private long answer(long question, String name, int correct) throws Exception {
		return insert("ExamsAnswer", "exams_answer_name", name, "exams_answer_question", question, "exams_answer_correct", correct);
	}

	/** A test open to every user: the option's single choices, and topics for the other questions. */
	private long examsTest(String singles) throws Exception {
		// option_type_single is read as count,score: 1,10 draws one single question worth 10, as a
		// later test checks, and 2,10 asks for two where the library holds one.
		long id = add(new ExamsTestRm(), "admin", "group_id=" + group, "create_right=2", "exams_test_name=Midterm", "exams_test_score=100",
				"exams_test_level=high=90;middle=60;low=30", "exams_test_read=8", "exams_test_write=2", "exams_test_exam=8",
				"exams_test_start=" + (now - DAY), "exams_test_end=" + (now + DAY), "exams_test_duration=3600", "option_library=" + library,
				"option_type_single=" + singles, "option_type_multiple=0,0", "option_type_fillblanks=0,0", "option_type_composition=0,0");
		// Topic scores 20, 30 and 40 plus 10 for the single question give the test score of 100.
		long[][] topics = {{multiple, 20}, {fill, 30}, {composition, 40}};
		for (long[] topic : topics) {
			insert("ExamsTopic", "exams_topic_test", id, "exams_topic_question", topic[0], "exams_topic_score", topic[1]);
		}
		return id;
	}

	private Field[] exam(String... more) {
		String[] parameters = Arrays.copyOf(new String[] {"exams_test_id=" + test}, 1 + more.length);
		System.arraycopy(more, 0, parameters, 1, more.length);
		Result result = call(rm, "exam", "student", parameters);
		assertEquals(result.getText(), 0, result.getCode());
		return (Field[]) result.getValue();
	}

	/** Answers each reply of the paper through ExamsReplyRm, by the question it asks. */
	private void answer(String singleAnswer, String multipleAnswer, String fillAnswer, String compositionAnswer) {
		Result list = call(replies, "list", "student");
		List<String> ids = column(list, "exams_reply_id");
		List<String> questions = column(list, "exams_reply_question");
		for (int i = 0; i < ids.size(); i++) {
			long question = Long.parseLong(questions.get(i));
			// Each reply is matched to its answer by question id, so the order of the list does
			// not matter.
			String name = question == single ? singleAnswer : question == multiple ? multipleAnswer : question == fill ? fillAnswer : compositionAnswer;
			assertEquals(0, call(replies, "modify", "student", "exams_reply_id=" + ids.get(i), "exams_reply_name=" + name).getCode());
		}
	}

	@Test
	public void examBuildsAndStartsThePaper() throws Exception {
		Field[] paper = exam();
		// Status 4 marks a started paper.
		assertEquals("4", field(paper, "exams_paper_status").getValue());
		assertEquals(String.valueOf(student), field(paper, "exams_paper_owner").getValue());
		long start = Long.parseLong(field(paper, "exams_paper_start").getValue());
		// The end is the start plus exams_test_duration of 3600 seconds, in milliseconds.
		assertEquals(start + 3600 * 1000L, Long.parseLong(field(paper, "exams_paper_end").getValue()));
		// One reply for the drawn single question and one per topic: four.
		assertEquals(4, count("SELECT COUNT(*) FROM ExamsReply WHERE exams_reply_paper = ?", field(paper, "exams_paper_id").getValue()));
		assertEquals(10, count("SELECT exams_reply_score FROM ExamsReply WHERE exams_reply_question = ?", single));
	}

	@Test
	public void answeredPaperIsSubmittedAndMarked() throws Exception {
		exam();
		// Multiple answers are answer ids joined by ';', here in reverse order, while fill and
		// composition take text.
		answer(String.valueOf(answers[0]), answers[3] + ";" + answers[2], "Paris", "Essay text");
		Field[] paper = exam("submit=true");
		assertEquals("10", field(paper, "exams_paper_status").getValue());
		assertEquals(100, count("SELECT exams_paper_score FROM ExamsPaper"));
		// All correct gives 100 with status 10 for submitted, and result 4, since 100 reaches the
		// high level of 90.
		assertEquals("4", field(paper, "exams_paper_result").getValue());
	}

	@Test
	public void eachTypeIsMarkedByItsOwnRule() throws Exception {
		exam();
		// Wrong single, one of the two right multiple answers, lower-case paris and the exact
		// essay text: only the essay's 40 counts, so partial multiple answers and a case
		// difference score nothing.
		answer(String.valueOf(answers[1]), String.valueOf(answers[2]), "paris", "Essay text");
		exam("submit=true");
		assertEquals(40, count("SELECT exams_paper_score FROM ExamsPaper"));
		// Papers and replies are emptied so the next exam builds a new paper.
		execute("DELETE FROM ExamsPaper");
		execute("DELETE FROM ExamsReply");
		exam();
		// Right single 10, multiple with an extra wrong answer 0, Paris 30, changed essay 0: 40
		// lies between low 30 and middle 60 and gives result 2.
		answer(String.valueOf(answers[0]), answers[2] + ";" + answers[3] + ";" + answers[4], "Paris", "essay");
		assertEquals("2", field(exam("submit=true"), "exams_paper_result").getValue());
		assertEquals(40, count("SELECT exams_paper_score FROM ExamsPaper"));
	}

	@Test
	public void paperPastItsEndIsSubmittedOnTheNextCall() throws Exception {
		exam();
		// A second call before the end returns the same started paper.
		assertEquals("4", field(exam(), "exams_paper_status").getValue());
		// With the end moved into the past, the next exam call submits the unanswered paper with
		// result 1.
		execute("UPDATE ExamsPaper SET exams_paper_end = ?", now - 1000);
		Field[] paper = exam();
		assertEquals("10", field(paper, "exams_paper_status").getValue());
		assertEquals("1", field(paper, "exams_paper_result").getValue());
	}

	@Test
	public void examIsRefusedWithoutTestOrEnoughQuestions() throws Exception {
		// Without exams_test_id no test is found.
		assertTrue(call(rm, "exam", "student").getText().contains("message.error.testNotFound"));
		test = examsTest("2,10");
		Result result = call(rm, "exam", "student", "exams_test_id=" + test);
		assertEquals(417, result.getCode());
		assertTrue(result.getText().contains("message.error.questionIsNotEnough"));
		assertEquals(0, count("SELECT COUNT(*) FROM ExamsPaper WHERE exams_paper_status <> 0"));
	}

	private HashSet<String> owners(Result list) {
		assertEquals(0, list.getCode());
		return new HashSet<String>(column(list, "exams_paper_owner"));
	}

	@Test
	public void listShowsOwnPapersOrTheGroupsAndHidesScores() throws Exception {
		long reader = count("SELECT user_id FROM User WHERE user_token = 'reader'");
		insert("ExamsPaper", "exams_paper_test", test, "exams_paper_owner", student, "exams_paper_score", 70);
		insert("ExamsPaper", "exams_paper_test", test, "exams_paper_owner", reader, "exams_paper_score", 50);
		HashSet<String> both = new HashSet<String>(Arrays.asList(String.valueOf(student), String.valueOf(reader)));
		Result own = call(rm, "list", "student");
		assertEquals(new HashSet<String>(Arrays.asList(String.valueOf(student))), owners(own));
		// The student's own list hides the score field, so column gives a single null.
		assertEquals(Arrays.asList((String) null), column(own, "exams_paper_score"));
		assertEquals(new HashSet<String>(Arrays.asList(String.valueOf(reader))), owners(call(rm, "list", "reader", "exams_test_id=" + test)));
		assertEquals(both, owners(call(rm, "list", "admin", "exams_test_id=" + test)));
		// service sees both papers with their scores; after an Authority row of type 1 and status
		// 1, the student sees its own score.
		assertEquals(new HashSet<String>(Arrays.asList("70", "50")), new HashSet<String>(column(call(rm, "list", "service"), "exams_paper_score")));
		insert("Authority", "authority_user", student, "authority_type", 1, "authority_status", 1);
		assertEquals(Arrays.asList("70"), column(call(rm, "list", "student"), "exams_paper_score"));
	}

	@Test
	public void cmccClientListsFinishedPapersOfItsUser() throws Exception {
		// A client with type 31 and token ct and a user tied to it; the call uses token nobody and
		// names the client and user by client-token and token-code.
		long client = insert("Client", "client_code", "cmcc", "client_type", 31, "client_token", "ct", "client_status", 1);
		long cm = insert("User", "user_status", 1, "user_client", client, "user_token", "cm-token");
		long finished = insert("ExamsPaper", "exams_paper_test", test, "exams_paper_owner", cm, "exams_paper_status", 10);
		insert("ExamsPaper", "exams_paper_test", test, "exams_paper_owner", cm, "exams_paper_status", 4);
		insert("ExamsPaper", "exams_paper_test", test, "exams_paper_owner", student, "exams_paper_status", 10);
		Result list = call(rm, "list", "nobody", "client-token=ct", "token-code=cm-token");
		// Only the user's status 10 paper is listed, not its status 4 one nor another user's, and
		// the owner field is left out.
		assertEquals(Arrays.asList(String.valueOf(finished)), column(list, "exams_paper_id"));
		assertNull(field(((Field[][]) list.getValue())[0], "exams_paper_owner"));
		// A token-code whose user is not tied to the client is refused.
		assertEquals(403, call(rm, "list", "nobody", "client-token=ct", "token-code=student").getCode());
	}
}

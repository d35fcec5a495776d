/*
 * Exercises ExamsTestRm: adding, publishing, reading, listing and deleting tests, with the test
 * option kept as an ObjectOption row. Before each test the group "Class" has admin joined at 1 and
 * reader at 0, plain is in no group, and service is made with 1 as its second argument. One
 * library ends a day from now. test() builds the parameters of a valid draft, and tests override
 * single values by appending them, which relies on a later value winning over an earlier one of
 * the same name. Refusals give 417 with a message key in the text, and missing rights give 403.
 */
package com.cybefen.remoting.exams;

import static com.cybefen.Fixture.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import net.tekinfo.remoting.Field;
import net.tekinfo.remoting.Result;

import org.junit.Before;
import org.junit.Test;

public class ExamsTestRmTest {
	private final ExamsTestRm rm = new ExamsTestRm();
	private final long now = System.currentTimeMillis();
	private long reader;
	private long group;
	private long library;

	@Before
	public void setUp() throws Exception {
		reset();
		group = group("Class");
		member(user("admin", 0), group, 1);
		reader = user("reader", 0);
		member(reader, group, 0);
		user("plain", 0);
		user("service", 1);
		// Ends one DAY after now, so the library is still running when tests are added and
		// published.
		library = insert("ExamsLibrary", "exams_library_name", "Maths", "exams_library_group", group, "exams_library_end", now + DAY);
	}

	/**
	 * Base parameters for a draft worth 20, with levels 18, 14 and 10 inside that score, open from
	 * a day ago to a day ahead, and one single-choice question worth 5 from the library. Extra
	 * parameters go after the base, so test("create_right=4") carries create_right twice. The
	 * later 4 is the one the tests expect to count, as memberAddsTestWithItsOption shows.
	 */
	private String[] test(String... more) {
		String[] base = {"group_id=" + group, "create_right=2", "exams_test_name=Midterm", "exams_test_score=20", "exams_test_level=high=18;middle=14;low=10",
				"exams_test_read=8", "exams_test_write=2", "exams_test_exam=8", "exams_test_start=" + (now - DAY), "exams_test_end=" + (now + DAY),
				"option_library=" + library, "option_type_single=1,5", "option_type_multiple=0,0", "option_type_fillblanks=0,0", "option_type_composition=0,0"};
		String[] all = Arrays.copyOf(base, base.length + more.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	/**
	 * Adds as admin, expects 417 and hands back the text so callers can look for the message key.
	 */
	private String refusal(String... parameters) {
		Result result = call(rm, "add", "admin", test(parameters));
		assertEquals(417, result.getCode());
		return result.getText();
	}

	@Test
	public void memberAddsTestWithItsOption() throws Exception {
		long id = add(rm, "reader", test("create_right=4"));
		assertEquals(1, count("SELECT COUNT(*) FROM ExamsTest WHERE exams_test_id = ? AND exams_test_group = ? AND exams_test_owner = ?", id, group, reader));
		// The option is expected to be stored as one string joining option_library and
		// option_type_single by semicolons, in that order, with more pairs after.
		assertEquals(1, count("SELECT COUNT(*) FROM ObjectOption WHERE option_objectName = 'ExamsTest' AND option_objectId = ? AND option_value LIKE ?", id, "option_library=" + library + ";option_type_single=1,5;%"));
	}

	@Test
	public void createRightFollowsTheCreateRightParameter() {
		// With create_right=4, reader may add but plain may not. With the base 2, reader is
		// refused and admin passes.
		assertEquals(403, call(rm, "add", "plain", test("create_right=4")).getCode());
		assertEquals(403, call(rm, "add", "reader", test()).getCode());
		add(rm, "admin", test());
	}

	@Test
	public void addChecksCatalogTimeOptionScoreAndLevel() throws Exception {
		assertTrue(refusal("exams_test_catalog=none").contains("message.error.catalogNotFound"));
		// A start two days ahead falls after the end one day ahead.
		assertTrue(refusal("exams_test_start=" + (now + 2 * DAY)).contains("message.error.time"));
		assertTrue(refusal("exams_test_level=").contains("message.error.levelIsNull"));
		// Level bounds against a score of 20: low 0 is refused, middle 9 below low 10 is refused,
		// and high 25 above the score is refused.
		assertTrue(refusal("exams_test_level=high=18;middle=14;low=0").contains("message.error.LowScoreNotRight"));
		assertTrue(refusal("exams_test_level=high=18;middle=9;low=10").contains("message.error.MiddleScoreNotRight"));
		assertTrue(refusal("exams_test_level=high=25;middle=14;low=10").contains("message.error.HighScoreNotRight"));
		// From here exams_test_status=1 asks to publish, which brings the option checks: an empty
		// library, a count with no score, a score that is not a number, a test score of 0, and a
		// total above the test score.
		assertTrue(refusal("exams_test_status=1", "option_library=").contains("message.error.library"));
		assertTrue(refusal("exams_test_status=1", "option_type_single=1").contains("message.error.single"));
		assertTrue(refusal("exams_test_status=1", "option_type_composition=1,x").contains("message.error.composition"));
		assertTrue(refusal("exams_test_status=1", "exams_test_score=0").contains("message.error.score"));
		// Single 1 at 5 plus multiple 4 at 5 gives 25, above the score of 20.
		assertTrue(refusal("exams_test_status=1", "option_type_multiple=4,5").contains("message.error.scoreLessThanTotal"));
		long ended = insert("ExamsLibrary", "exams_library_name", "Old", "exams_library_end", 1000);
		// A library that ended at 1000 cannot feed a published test.
		assertTrue(refusal("exams_test_status=1", "option_library=" + ended).contains("message.error.libraryIsStop"));
		assertEquals(0, count("SELECT COUNT(*) FROM ExamsTest"));
	}

	@Test
	public void publishingCountsTheStoredTopics() throws Exception {
		long id = add(rm, "admin", test());
		// A stored topic of 15 points, which publishing counts along with the option.
		insert("ExamsTopic", "exams_topic_test", id, "exams_topic_score", 15);
		String[] publish = test("exams_test_id=" + id, "exams_test_status=1", "option_type_single=2,5");
		// 15 stored plus 2 single questions at 5 gives 25, over 20, so publishing is refused. 1 at
		// 5 gives 20 and is accepted.
		assertTrue(call(rm, "modify", "admin", publish).getText().contains("message.error.scoreLessThanTotal"));
		// The appended option_type_single is the last element, since test() puts extra parameters
		// after the base.
		publish[publish.length - 1] = "option_type_single=1,5";
		assertEquals(0, call(rm, "modify", "admin", publish).getCode());
		assertEquals(1, count("SELECT exams_test_status FROM ExamsTest WHERE exams_test_id = ?", id));
	}

	@Test
	public void readGivesOptionAndJoinStatus() throws Exception {
		long id = add(rm, "admin", test());
		// Plain, in no group, may read because the base read mode is 8.
		Field[] fields = (Field[]) call(rm, "read", "plain", "exams_test_id=" + id).getValue();
		assertEquals(String.valueOf(library), field(fields, "option_library").getValue());
		assertEquals("Maths", field(fields, "option_library").getShow());
		assertEquals("1,5", field(fields, "option_type_single").getValue());
		// With no paper, plain's join_status is 1. A paper of status 4 makes it 2 in the list.
		assertEquals("1", field(fields, "join_status").getValue());
		long plain = count("SELECT user_id FROM User WHERE user_token = 'plain'");
		long paper = insert("ExamsPaper", "exams_paper_test", id, "exams_paper_owner", plain, "exams_paper_status", 4);
		assertEquals(Arrays.asList("2"), column(call(rm, "list", "plain"), "join_status"));
		// With this Authority row for plain, paper status -1 gives join_status 4 and status 10
		// gives 8.
		insert("Authority", "authority_user", plain, "authority_type", 1, "authority_status", 1);
		for (Object[] expected : new Object[][] {{-1, "4"}, {10, "8"}}) {
			execute("UPDATE ExamsPaper SET exams_paper_status = ? WHERE exams_paper_id = ?", expected[0], paper);
			fields = (Field[]) call(rm, "read", "plain", "exams_test_id=" + id).getValue();
			assertEquals(expected[1], field(fields, "join_status").getValue());
		}
		execute("DELETE FROM Authority");
		fields = (Field[]) call(rm, "read", "plain", "exams_test_id=" + id).getValue();
		// Without the Authority row, a paper of status 10 gives 8 | 256, that is 264.
		assertEquals(String.valueOf(8 | 256), field(fields, "join_status").getValue());
	}

	/**
	 * Names of the listed tests as a set, so order is not checked; the list itself must succeed.
	 */
	private HashSet<String> names(String token, String... parameters) {
		Result list = call(rm, "list", token, parameters);
		assertEquals(0, list.getCode());
		return new HashSet<String>(column(list, "exams_test_name"));
	}

	@Test
	public void listShowsWhatReadAndExamModesAllow() throws Exception {
		// editor joins at 2, next to admin at 1 and reader at 0.
		member(user("editor", 0), group, 2);
		// Four tests set only by read mode. Further down, Over has no group and ended 1000 ms
		// before now.
		for (int read : new int[] {1, 4, 8, 16}) {
			insert("ExamsTest", "exams_test_name", "Read" + read, "exams_test_read", read, "exams_test_group", group);
		}
		insert("ExamsTest", "exams_test_name", "Open", "exams_test_exam", 8, "exams_test_start", now - DAY, "exams_test_group", group);
		insert("ExamsTest", "exams_test_name", "Over", "exams_test_exam", 8, "exams_test_start", now - DAY, "exams_test_end", now - 1000);
		insert("ExamsTest", "exams_test_name", "Members", "exams_test_exam", 4, "exams_test_start", now - DAY, "exams_test_group", group);
		insert("ExamsTest", "exams_test_name", "Admins", "exams_test_exam", 2, "exams_test_start", now - DAY, "exams_test_group", group);
		// Token nobody, matching no user, sees only read mode 16. Plain adds read 8 and Open (exam
		// 8), and reader with group_id adds read 4 and Members (exam 4). Editor adds read 1 but
		// still not Admins (exam 2). Service sees all eight, so Over and Admins show only to
		// service.
		assertEquals(new HashSet<String>(Arrays.asList("Read16")), names("nobody"));
		assertEquals(new HashSet<String>(Arrays.asList("Read8", "Read16", "Open")), names("plain"));
		assertEquals(new HashSet<String>(Arrays.asList("Read4", "Read8", "Read16", "Open", "Members")), names("reader", "group_id=" + group));
		assertEquals(new HashSet<String>(Arrays.asList("Read1", "Read4", "Read8", "Read16", "Open", "Members")), names("editor", "group_id=" + group));
		assertEquals(8, names("service").size());
	}

	@Test
	public void cmccClientListsPublishedTestsOfItsGroup() throws Exception {
		// A client row with code cmcc, type 31 and token ct, passed as client-token below.
		insert("Client", "client_code", "cmcc", "client_type", 31, "client_token", "ct", "client_status", 1);
		long cmcc = insert("Group", "group_name", "移动基站代维", "group_status", 2);
		insert("ExamsTest", "exams_test_name", "Shown", "exams_test_group", cmcc, "exams_test_status", 1);
		insert("ExamsTest", "exams_test_name", "Draft", "exams_test_group", cmcc, "exams_test_status", 0);
		// Only Shown is expected in the client list. Draft is not published, and this test is left
		// out although read mode 16 would open it to nobody, since it sits in the other group.
		insert("ExamsTest", "exams_test_name", "Elsewhere", "exams_test_group", group, "exams_test_status", 1, "exams_test_read", 16);
		Result list = call(rm, "list", "nobody", "client-token=ct");
		assertEquals(Arrays.asList("Shown"), column(list, "exams_test_name"));
		// Rows given to the client drop exams_test_status but keep exams_test_score.
		assertNull(field(((Field[][]) list.getValue())[0], "exams_test_status"));
		assertNotNull(field(((Field[][]) list.getValue())[0], "exams_test_score"));
	}

	@Test
	public void deleteRemovesTestAndOption() throws Exception {
		long id = add(rm, "admin", test());
		assertEquals(403, call(rm, "delete", "reader", "exams_test_id=" + id).getCode());
		assertEquals(0, call(rm, "delete", "admin", "exams_test_id=" + id).getCode());
		// Sum of both counts, so the test and its option row must both be gone.
		assertEquals(0, count("SELECT COUNT(*) FROM ExamsTest") + count("SELECT COUNT(*) FROM ObjectOption"));
	}
}

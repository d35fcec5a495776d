/*
 * Drives ExamsLibraryRm.inport with workbooks built in memory and checks the rows it leaves
 * behind. A data row may start a library and a question, and a row whose leading cells are empty
 * adds one more answer to the question above it. The tests check the result code, the imported
 * count in the value and the counts in the text, together with the owner, group, rights and grade
 * that the parameters and the sheet give each library.
 */
package com.cybefen.remoting.exams;

import static com.cybefen.Fixture.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.tekinfo.remoting.Result;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

public class ExamsLibraryImportTest {
	private final ExamsLibraryRm rm = new ExamsLibraryRm();
	private final String future = String.valueOf(System.currentTimeMillis() + DAY);
	private long admin;
	private long group;

	@Before
	public void setUp() throws Exception {
		reset();
		admin = user("admin", 0);
		user("plain", 0);
		group = group("Class");
		member(admin, group, 1);
	}

	/** A workbook with two heading rows, then one row per array: library, grade, question, type, remark, answer, correct. */
	private static ByteArrayInputStream workbook(Object[]... rows) throws IOException {
		return workbook(new XSSFWorkbook(), rows);
	}

	/**
	 * The bytes are copied into a new input stream before the try closes the workbook and the
	 * output stream; XSSFWorkbook writes the xlsx format and HSSFWorkbook the older xls one.
	 */
	private static ByteArrayInputStream workbook(Workbook workbook, Object[]... rows) throws IOException {
		try (Workbook book = workbook; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = book.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("Question bank");
			sheet.createRow(1).createCell(0).setCellValue("library");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r + 2);
				for (int c = 0; c < rows[r].length; c++) {
					// Numbers become numeric cells, strings become text cells, and null leaves the
					// cell out, which is how continuation rows are made.
					if (rows[r][c] instanceof Number) {
						row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
					} else if (rows[r][c] != null) {
						row.createCell(c).setCellValue((String) rows[r][c]);
					}
				}
			}
			book.write(out);
			return new ByteArrayInputStream(out.toByteArray());
		}
	}

	@Test
	public void importsLibrariesQuestionsAndAnswers() throws Exception {
		Result result = rm.inport("admin", "127.0.0.1", params("group_id=" + group, "exams_library_end=" + future, "exams_library_read=16", "exams_library_write=8"), workbook(
				new Object[] {"Bank", 3, "Q1", "multiple", "Pick two", "A", 1},
				new Object[] {null, null, null, null, null, "B", 1},
				new Object[] {null, null, "Q2", "single", null, "X", 0}));
		assertEquals(result.getText(), 0, result.getCode());
		// Three sheet rows, three imported: Q1 with A, the B row joined to Q1, and Q2 with X.
		assertEquals(3, result.getValue());
		assertTrue(result.getText().contains("message.import.successCounts: 3"));
		long library = count("SELECT exams_library_id FROM ExamsLibrary WHERE exams_library_name = 'Bank' AND exams_library_group = ? AND exams_library_owner = ? AND exams_library_read = 16 AND exams_library_write = 8 AND exams_library_grade = 3", group, admin);
		assertNotEquals(0, library);
		// count returns the stored type here: 4 for multiple and 2 for single.
		assertEquals(4, count("SELECT exams_question_type FROM ExamsQuestion WHERE exams_question_name = 'Q1' AND exams_question_library = ?", library));
		assertEquals(2, count("SELECT exams_question_type FROM ExamsQuestion WHERE exams_question_name = 'Q2' AND exams_question_library = ?", library));
		// A and B are both correct answers of Q1, so the continuation row went to the same
		// question.
		assertEquals(2, count("SELECT COUNT(*) FROM ExamsAnswer JOIN ExamsQuestion ON exams_answer_question = exams_question_id WHERE exams_question_name = 'Q1' AND exams_answer_correct = 1"));
		assertEquals(1, count("SELECT COUNT(*) FROM ExamsAnswer WHERE exams_answer_name = 'X' AND exams_answer_correct = 0"));
	}

	@Test
	public void importsOldBinaryWorkbook() throws Exception {
		Result result = rm.inport("admin", "127.0.0.1", params("group_id=" + group, "exams_library_end=" + future), workbook(new HSSFWorkbook(),
				new Object[] {"Bank", null, "Q1", "single", null, "A", 1}));
		assertEquals(result.getText(), 0, result.getCode());
		assertEquals(1, result.getValue());
		assertEquals(1, count("SELECT COUNT(*) FROM ExamsAnswer WHERE exams_answer_name = 'A' AND exams_answer_correct = 1"));
	}

	@Test
	public void importNeedsTokenAndCreateRight() throws Exception {
		// An empty token gives 419; plain, who is not a member of the group, gives 403.
		assertEquals(419, rm.inport("", "127.0.0.1", params("group_id=" + group), workbook()).getCode());
		assertEquals(403, rm.inport("plain", "127.0.0.1", params("group_id=" + group), workbook()).getCode());
	}

	@Test
	public void rowThatCannotBeStoredCountsAsError() throws Exception {
		long kept = add(rm, "admin", "group_id=" + group, "exams_library_name=Kept", "exams_library_end=" + future);
		// exams_library_id names Kept and the end is long past. The row without a library name
		// goes into Kept, Fresh would need a new library and counts as the one error with no
		// library made, and the Kept row joins Kept again, so Kept ends with Q1 and Q3.
		Result result = rm.inport("admin", "127.0.0.1", params("group_id=" + group, "exams_library_id=" + kept, "exams_library_end=1000"), workbook(
				new Object[] {null, null, "Q1", "single", null, "A", 1},
				new Object[] {"Fresh", null, "Q2", "single", null, "B", 1},
				new Object[] {"Kept", null, "Q3", "single", null, "C", 1}));
		assertEquals(0, result.getCode());
		assertEquals(2, result.getValue());
		assertTrue(result.getText().contains("message.import.errorCounts: 1"));
		assertEquals(2, count("SELECT COUNT(*) FROM ExamsQuestion WHERE exams_question_library = ?", kept));
		assertEquals(0, count("SELECT COUNT(*) FROM ExamsLibrary WHERE exams_library_name = 'Fresh'"));
	}
}

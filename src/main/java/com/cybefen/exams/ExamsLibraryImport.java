/*
 * Reads question bank rows from the first sheet of an uploaded workbook and stores them as
 * library, question and answer records. initial must return true before next is called, because
 * next reads the sheet that initial opens. next turns one row at a time into a map of column
 * values, and inport writes that map. inport looks each record up by name and creates it through
 * ExamsLibraryOp, ExamsQuestionOp or ExamsAnswerOp only when none matches, keeping the current
 * library and question in fields between calls. close releases the workbook.
 */
package com.cybefen.exams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.tekinfo.database.Condition;
import net.tekinfo.object.EnumValue;
import net.tekinfo.object.Property;
import net.tekinfo.object.TObject;
import net.tekinfo.object.transfer.TransferInfo;
import net.tekinfo.system.Host;
import net.tekinfo.system.LocaleManager;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Imports a question bank from the first sheet of a workbook. Each row may carry library, question
 * and answer columns, and the current library and question persist across rows. A row with empty
 * library or question cells therefore attaches to the most recent ones, the question only while it
 * belongs to the current library.
 */
public class ExamsLibraryImport {
	/**
	 * These values are stored in type and returned by getType, but none of the import steps in
	 * this class reads them.
	 */
	public static final int TYPE_OVERRIDE = 1;
	public static final int TYPE_NOT_OVERRIDE = 0;
	
	private Host host;
	private TObject tobject;
	private int type;
	
	private StringHash parameters;
	
	private TObject questionObject;
	private TObject answerObject;
	
	private Workbook wb;
	private Sheet sheet;
	/**
	 * Index of the next row that next reads; initial sets it to at least 2, and each next call
	 * advances it by one.
	 */
	private int number;
	
	/**
	 * Starts as the library given by the exams_library_id parameter and is replaced whenever a row
	 * carries a library name; question is replaced the same way by rows that carry a question
	 * name.
	 */
	private ExamsLibrary library;
	private ExamsQuestion question;
	
	private EnumValue[] questionTypes;
	
	public ExamsLibraryImport(Host host, TObject tobject, int type) {
		this.host = host;
		this.tobject = tobject;
		this.type = type;
	}
	
	public boolean initial(InputStream is, String password, StringHash parameters) {
		if (host == null || !host.isAlive() || tobject == null || parameters == null || is == null)
			return false;
		
		this.parameters = parameters;
		
		// The temp directory is only checked here; when it is null the import stops with a
		// localized message before the stream is read.
		File tempDir = host.getPrivateTempDir();
		if (tempDir == null) {
			foregroundMessage(getLocaleObjectString(tobject.getName(), "message.error.tempDirIsNull"));
			return false;
		}
		
		boolean ok = false;
		try {
			// WorkbookFactory picks the format from the stream contents. On failure the error is
			// logged at level 2 and wb stays null, so initial returns false.
			wb = WorkbookFactory.create(is);
		} catch (IOException|InvalidFormatException ioe) {
			StringBuilder br = new StringBuilder();
			br.append("IOException or InvalidFormatException when construct XSSFWorkbook!");
			br.append(" - ");
			if (ioe != null) {
				br.append(ioe.getMessage());
			}
			
			backgroundMessage(2, br.toString());
		}
		if (wb != null) {
			sheet = wb.getSheetAt(0);
			if (sheet != null) {
				number = sheet.getFirstRowNum();
				
				// Rows before index 2 are never read: a sheet whose first row is 0 starts at 2,
				// while one whose first row is 5 starts at 5.
				if (number <= 2) {
					number = 2;
				}
				
				library = ExamsLibrary.GetExamsLibrary(host, DataUtility.StringToLong(parameters.get("exams_library_id")));
				ok = true;
			}
		}
		
		return ok;
	}
	public TransferInfo next() {
		if (number > sheet.getLastRowNum())
			return null;
		
		// The index advances before the null check. A row missing from the sheet returns null just
		// as the end of the sheet does, so the loop in ExamsLibraryOp.inport stops there even when
		// later rows exist.
		Row row = sheet.getRow(number++);
		if (row == null)
			return null;
		
		StringHash info = new StringHash();
		String value = null;
		
		// Columns 0 to 6 hold library name, grade, question name, type, remark, answer name and
		// correctness. A blank or whitespace-only cell leaves its key out, while the values that
		// are kept are not trimmed.
		value = getCellValue(row.getCell(0));
		if (value != null && !value.trim().isEmpty()) {
			info.put("exams_library_name", value);
		}
		
		value = getCellValue(row.getCell(1));
		if (value != null && !value.trim().isEmpty()) {
			info.put("exams_library_grade", value);
		}
		
		value = getCellValue(row.getCell(2));
		if (value != null && !value.trim().isEmpty()) {
			info.put("exams_question_name", value);
		}
		
		value = getCellValue(row.getCell(3));
		if (value != null && !value.trim().isEmpty()) {
			// Stores the numeric type code matched from the displayed type name, not the cell
			// text.
			info.put("exams_question_type", getQuestionType(value));
		}
		
		value = getCellValue(row.getCell(4));
		if (value != null && !value.trim().isEmpty()) {
			info.put("exams_question_remark", value);
		}
		
		value = getCellValue(row.getCell(5));
		if (value != null && !value.trim().isEmpty()) {
			info.put("exams_answer_name", value);
		}
		
		value = getCellValue(row.getCell(6));
		if (value != null && !value.trim().isEmpty()) {
			info.put("exams_answer_correct", value);
		}
		
		TransferInfo transferInfo = new TransferInfo();
		transferInfo.setInfo(info);
		
		return transferInfo;
	}
	/**
	 * Numeric cells are truncated to a whole number, so 3.7 becomes "3". Boolean cells give 1 or 0.
	 * Formula cells give the result saved with the workbook. Other cell types give null.
	 */
	private String getCellValue(Cell cell) {
		if (cell == null)
			return null;
		String value = null;
		int cellType = cell.getCellType();
		if (cellType == Cell.CELL_TYPE_FORMULA) {
			cellType = cell.getCachedFormulaResultType();
		}
		switch (cellType) {
			case Cell.CELL_TYPE_NUMERIC:
				// The cast truncates toward zero, so -2.5 becomes "-2", and a date cell gives its
				// whole serial day number.
				value = (long) cell.getNumericCellValue() + "";
				break;
			case Cell.CELL_TYPE_STRING:
				value = cell.getStringCellValue();
				break;
			case Cell.CELL_TYPE_BOOLEAN:
				value = cell.getBooleanCellValue() ? "1" : "0";
				break;
		}
		
		return value;
	}
	/**
	 * Returns true only when the row ends with an answer found or added. A row that names only a
	 * library or a question still creates it, but counts as a failure.
	 */
	public boolean inport(TransferInfo transferInfo) {
		if (transferInfo == null)
			return false;
		
		StringHash info = transferInfo.getInfo();
		if (info == null)
			return false;
		
		boolean isSuccess = false;
		String value = null;
		
		value = info.get("exams_library_name");
		if (value != null && !value.isEmpty()) {
			// A failed lookup or add sets library to null, so later rows without a library name
			// fail until another library row succeeds; question behaves the same below.
			library = addLibrary(info);
		}
		if (library != null) {
			value = info.get("exams_question_name");
			if (value != null && !value.isEmpty()) {
				question = addQuestion(info);
			}
			// A question from another library is not carried over to this one.
			if (question != null && question.getExamsLibraryId() == library.getId()) {
				isSuccess = addAnswer(info);
			}
		}
		
		return isSuccess;
	}
	private ExamsLibrary addLibrary(StringHash info) {
		// Finds a library with this name in the group from the group_id parameter, or in group 0
		// when there are no parameters.
		Condition con = new Condition();
		long group = 0L;
		if (parameters != null) {
			group = DataUtility.StringToLong(parameters.get("group_id"));
		}
		con.add("exams_library_group", group);
		
		String value = info.get("exams_library_name");
		if (value != null) {
			con.add("exams_library_name", value);
		} else {
			con.addNull("exams_library_name");
		}
		
		con.setCount(1);
		
		Object[] obs = getHost().search(getObject(), con);
		if (obs != null && obs.length > 0 && obs[0] != null) {
			return new ExamsLibrary((StringHash) obs[0]);
		}
		
		// A new library is added through ExamsLibraryOp with the same group, so its validation
		// applies. A zero id from addInfo means nothing was stored, and null is returned.
		ExamsLibraryOp op = new ExamsLibraryOp(getHost());

		StringHash para = new StringHash();
		para.put("group_id", group);
		op.setParameters(para);
		op.setCommand("add");
		
		info = op.getValidInfo(info);
		long refer = op.addInfo(info);
		if (refer != 0L) {
			return op.getExamsLibrary(op.getObjectInfo());
		} else {
			return null;
		}
	}
	private ExamsQuestion addQuestion(StringHash info) {
		Condition con = new Condition();
		con.add("exams_question_library", library.getId());
		
		String value = info.get("exams_question_name");
		if (value != null) {
			con.add("exams_question_name", value);
		} else {
			con.addNull("exams_question_name");
		}
		
		con.setCount(1);
		
		Object[] obs = getHost().search(getQuestionObject(), con);
		if (obs != null && obs.length > 0 && obs[0] != null) {
			return new ExamsQuestion((StringHash) obs[0]);
		}
		
		ExamsQuestionOp op = new ExamsQuestionOp(getHost());

		StringHash para = new StringHash();
		para.put("exams_library_id", library.getId());
		op.setParameters(para);
		op.setCommand("add");
		
		info = op.getValidInfo(info);
		long refer = op.addInfo(info);
		if (refer != 0L) {
			return op.getExamsQuestion(op.getObjectInfo());
		} else {
			return null;
		}
	}
	private boolean addAnswer(StringHash info) {
		// An answer already stored under the current question with this name counts as success and
		// is left unchanged, so a repeated row never updates its correctness value.
		Condition con = new Condition();
		con.add("exams_answer_question", question.getId());
		
		String value = info.get("exams_answer_name");
		if (value != null) {
			con.add("exams_answer_name", value);
		} else {
			con.addNull("exams_answer_name");
		}
		
		int counts = getHost().getTotalRecords(getAnswerObject(), con);
		if (counts > 0)
			return true;
		
		ExamsAnswerOp op = new ExamsAnswerOp(getHost());

		StringHash para = new StringHash();
		para.put("exams_question_id", question.getId());
		op.setParameters(para);
		op.setCommand("add");
		
		info = op.getValidInfo(info);
		long refer = op.addInfo(info);
		if (refer != 0L) {
			return true;
		} else {
			return false;
		}
	}
	public void close() {
		// Does nothing when no workbook was opened; a close error is logged rather than thrown.
		if (wb != null) {
			try {
				wb.close();
			} catch (IOException ioe) {
				StringBuilder br = new StringBuilder();
				br.append("IOException when close Workbook!");
				br.append(" - ");
				if (ioe != null) {
					br.append(ioe.getMessage());
				}
				
				backgroundMessage(2, br.toString());
			}
		}
	}
	
	/**
	 * Compares the cell text exactly with each type's display value in the host locale and returns
	 * that enum's value as an int. Text that matches nothing, or a type list that cannot be
	 * loaded, gives TYPE_SINGLE.
	 */
	private int getQuestionType(String show) {
		if (show == null || show.isEmpty())
			return ExamsQuestion.TYPE_SINGLE;
		
		// While the list stays null, for example when the ExamsQuestion object is not found, each
		// call tries to load it again.
		if (questionTypes == null) {
			TObject tobject = getHost().getObject("ExamsQuestion");
			if (tobject != null) {
				Property property = tobject.getProperty("exams_question_type");
				if (property != null) {
					questionTypes = property.getEnums();
				}
			}
		}
		
		if (questionTypes != null && questionTypes.length > 0) {
			for (EnumValue ev : questionTypes) {
				if (ev == null)
					continue;
				
				if (show.equals(ev.getDisplayValue(getHost().getLocaleManager()))) {
					return DataUtility.StringToInt(ev.getValue());
				}
			}
			return ExamsQuestion.TYPE_SINGLE;
		}
		
		return ExamsQuestion.TYPE_SINGLE;
	}
	
	protected Host getHost() {
		return host;
	}
	protected TObject getObject() {
		return tobject;
	}
	private TObject getQuestionObject() {
		if (questionObject == null) {
			questionObject = getHost().getObject("ExamsQuestion");
		}
		return questionObject;
	}
	private TObject getAnswerObject() {
		if (answerObject == null) {
			answerObject = getHost().getObject("ExamsAnswer");
		}
		return answerObject;
	}
	protected int getType() {
		return type;
	}

	protected void backgroundMessage(int level, String message) {
		Host host = getHost();
		if (host != null) {
			host.backgroundMessage(level, message, 2);
		}
	}
	protected void foregroundMessage(String message) {
		Host host = getHost();
		if (host != null) {
			host.foregroundMessage(message);
		}
	}
	protected String getLocaleObjectString(String objectName, String key) {
		// When the object name, key or locale manager is missing, the key itself is returned as
		// the message text.
		if (objectName == null || objectName.isEmpty() || key == null || key.isEmpty())
			return key;
		
		Host host = getHost();
		if (host != null) {
			LocaleManager manager = host.getLocaleManager();
			if (manager != null) {
				return manager.getObjectString(objectName, key);
			}
		}
		
		return key;
	}
	protected String getLocaleString(String key) {
		if (key == null || key.isEmpty())
			return key;
		
		Host host = getHost();
		if (host != null) {
			LocaleManager manager = host.getLocaleManager();
			if (manager != null) {
				return manager.getString(key);
			}
		}
		
		return key;
	}
}

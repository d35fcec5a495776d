/*
 * Wraps a Works row read into a StringHash, reports Works as its object type and names the columns
 * for its id, code, name, start and end.
 */
package com.cybefen.works;

import net.tekinfo.object.ObjectStructure;
import net.tekinfo.util.StringHash;

/**
 * Works record with its start and end, kept as text.
 */
public class Works extends ObjectStructure {
	public static final String OBJECT = "Works";

	public static final String FIELD_ID = "works_id";
	public static final String FIELD_CODE = "works_code";
	public static final String FIELD_NAME = "works_name";
	public static final String FIELD_START = "works_start";
	public static final String FIELD_END = "works_end";

	public Works(StringHash info) {
		super(info);
	}

	public String getObjectName() {
		return OBJECT;
	}
}

/*
 * Exercises ExamsLibraryRm add, list, read, modify and delete for different callers. admin is an
 * administrator member of the group, plain has role 0 and no membership, service has role 1 and
 * auditor role 3; some tests add an editor member of type 2 or a reader member of type 0.
 * Libraries are added through the Rm itself, so each one records its caller as owner along with
 * the read and write levels given.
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

public class ExamsLibraryRmTest {
	private final ExamsLibraryRm rm = new ExamsLibraryRm();
	private final String future = String.valueOf(System.currentTimeMillis() + DAY);
	private long admin;
	private long group;

	@Before
	public void setUp() throws Exception {
		reset();
		admin = user("admin", 0);
		user("plain", 0);
		user("service", 1);
		user("auditor", 3);
		group = group("Class");
		member(admin, group, 1);
	}

	private long library(String token, String name, int read, String... more) {
		// copyOf pads the four fixed parameters with nulls up to the full length and arraycopy
		// then fills them; with one extra entry such as group_id=5 the array has five entries,
		// write level 1 included.
		String[] all = Arrays.copyOf(new String[] {"exams_library_name=" + name, "exams_library_end=" + future, "exams_library_read=" + read, "exams_library_write=1"}, 4 + more.length);
		System.arraycopy(more, 0, all, 4, more.length);
		return add(rm, token, all);
	}

	@Test
	public void adminMemberAddsGroupLibraryAsOwner() throws Exception {
		long id = library("admin", "Maths", 16, "group_id=" + group);
		assertEquals(1, count("SELECT COUNT(*) FROM ExamsLibrary WHERE exams_library_id = ? AND exams_library_group = ? AND exams_library_owner = ?", id, group, admin));
	}

	@Test
	public void addRightFollowsRoleAndMembership() throws Exception {
		member(user("reader", 0), group, 0);
		assertEquals(403, call(rm, "add", "plain", "exams_library_name=A", "exams_library_end=" + future).getCode());
		// A type 0 member may not add to the group, and plain without group_id may not add a
		// personal library.
		assertEquals(403, call(rm, "add", "reader", "exams_library_name=A", "exams_library_end=" + future, "group_id=" + group).getCode());
		long personal = library("service", "Personal", 16);
		// service adds without group_id, so the library is stored with group 0.
		assertEquals(0, count("SELECT exams_library_group FROM ExamsLibrary WHERE exams_library_id = ?", personal));
	}

	@Test
	public void addChecksNameEndAndCatalog() throws Exception {
		Result empty = call(rm, "add", "service", "exams_library_end=" + future);
		assertEquals(417, empty.getCode());
		assertTrue(empty.getText().contains("exams_library_name"));
		library("service", "Maths", 16);
		// A second personal Maths from the same caller is refused, while the group Maths added
		// next is accepted.
		assertEquals(417, call(rm, "add", "service", "exams_library_name=Maths", "exams_library_end=" + future).getCode());
		library("admin", "Maths", 16, "group_id=" + group);
		Result ended = call(rm, "add", "service", "exams_library_name=Old", "exams_library_end=1000");
		assertEquals(417, ended.getCode());
		assertTrue(ended.getText().contains("exams_library_end"));
		// End 1000 lies in the past: service is refused and the field is named in the text, while
		// auditor is allowed.
		add(rm, "auditor", "exams_library_name=Old", "exams_library_end=1000");
		// The catalog code must exist as an ObjectCatalog row for ExamsLibrary; after the insert
		// the same add goes through.
		assertEquals(417, call(rm, "add", "service", "exams_library_name=Cat", "exams_library_end=" + future, "exams_library_catalog=sci").getCode());
		insert("ObjectCatalog", "catalog_code", "sci", "catalog_object", "ExamsLibrary", "catalog_owner", 0);
		library("service", "Cat", 16, "exams_library_catalog=sci");
		// Personal Maths, group Maths and Cat make three.
		assertEquals(3, count("SELECT COUNT(*) FROM ExamsLibrary WHERE exams_library_name IN ('Maths', 'Cat')"));
	}

	private HashSet<String> names(String token, String... parameters) {
		Result list = call(rm, "list", token, parameters);
		assertEquals(0, list.getCode());
		return new HashSet<String>(column(list, "exams_library_name"));
	}

	@Test
	public void listShowsWhatEachCallerMayRead() throws Exception {
		member(user("editor", 0), group, 2);
		member(user("reader", 0), group, 0);
		library("admin", "Admins", 1, "group_id=" + group);
		library("admin", "Members", 4, "group_id=" + group);
		library("admin", "Users", 16, "group_id=" + group);
		library("admin", "Anyone", 64, "group_id=" + group);
		add(rm, "auditor", "exams_library_name=Ended", "exams_library_end=1000", "exams_library_read=64");
		// By read level: nobody, a token with no user, sees 64; plain adds 16; the reader member,
		// naming the group, adds 4; the editor adds 1; service and auditor see all five, Ended
		// included, which the others miss despite its level of 64.
		assertEquals(new HashSet<String>(Arrays.asList("Anyone")), names("nobody"));
		assertEquals(new HashSet<String>(Arrays.asList("Users", "Anyone")), names("plain"));
		assertEquals(new HashSet<String>(Arrays.asList("Members", "Users", "Anyone")), names("reader", "group_id=" + group));
		assertEquals(new HashSet<String>(Arrays.asList("Admins", "Members", "Users", "Anyone")), names("editor", "group_id=" + group));
		assertEquals(5, names("service").size());
		assertEquals(5, names("auditor").size());
	}

	@Test
	public void listFiltersByOwnerCatalogAndGroup() throws Exception {
		insert("ObjectCatalog", "catalog_code", "sci", "catalog_object", "ExamsLibrary", "catalog_owner", 0);
		library("admin", "Grouped", 16, "group_id=" + group);
		library("service", "Science", 16, "exams_library_catalog=sci");
		// my=true keeps the caller's own libraries and user_id those owned by that user, while
		// catalog_code and group_id keep those filed under them.
		assertEquals(new HashSet<String>(Arrays.asList("Science")), names("service", "my=true"));
		assertEquals(new HashSet<String>(Arrays.asList("Grouped")), names("service", "user_id=" + admin));
		assertEquals(new HashSet<String>(Arrays.asList("Science")), names("plain", "catalog_code=sci"));
		assertEquals(new HashSet<String>(Arrays.asList("Grouped")), names("plain", "group_id=" + group));
	}

	@Test
	public void readGivesFieldsAndChoices() throws Exception {
		long grouped = library("admin", "Grouped", 16, "group_id=" + group);
		long personal = library("service", "Personal", 4);
		Result read = call(rm, "read", "plain", "exams_library_id=" + grouped);
		assertEquals(0, read.getCode());
		Field[] fields = (Field[]) read.getValue();
		assertEquals("Grouped", field(fields, "exams_library_name").getValue());
		assertEquals("users", field(fields, "exams_library_read").getShow());
		// The read choices are level values as strings, and read level 16 shows as users.
		assertEquals(Arrays.asList("1", "4", "16", "64"), Arrays.asList(field(fields, "exams_library_read").getSelects()));
		assertEquals(Arrays.asList("1", "4", "8"), Arrays.asList(field(fields, "exams_library_write").getSelects()));
		fields = (Field[]) call(rm, "read", "service", "exams_library_id=" + personal).getValue();
		// For a library without a group, choice 4 is null in both the read and write lists.
		assertEquals(Arrays.asList("1", null, "16", "64"), Arrays.asList(field(fields, "exams_library_read").getSelects()));
		assertEquals(Arrays.asList("administrators and editors", null, "users"), Arrays.asList(field(fields, "exams_library_write").getShows()));
		// The personal library has read level 4 and no group, so plain is refused.
		assertEquals(403, call(rm, "read", "plain", "exams_library_id=" + personal).getCode());
	}

	@Test
	public void modifyAndDeleteNeedWriteRight() throws Exception {
		long id = library("admin", "Maths", 16, "group_id=" + group);
		library("admin", "Physics", 16, "group_id=" + group);
		assertEquals(403, call(rm, "modify", "plain", "exams_library_id=" + id, "exams_library_grade=3").getCode());
		// With write level 1 on a group library, plain and service are refused and the group
		// administrator may change it.
		assertEquals(403, call(rm, "modify", "service", "exams_library_id=" + id, "exams_library_grade=3").getCode());
		assertEquals(0, call(rm, "modify", "admin", "exams_library_id=" + id, "exams_library_name=Maths", "exams_library_grade=3").getCode());
		assertEquals(3, count("SELECT exams_library_grade FROM ExamsLibrary WHERE exams_library_id = ?", id));
		// Renaming to a name already used in the group is refused.
		assertEquals(417, call(rm, "modify", "admin", "exams_library_id=" + id, "exams_library_name=Physics").getCode());
		assertEquals(403, call(rm, "delete", "plain", "exams_library_id=" + id).getCode());
		assertEquals(0, call(rm, "delete", "admin", "exams_library_id=" + id).getCode());
		assertEquals(0, count("SELECT COUNT(*) FROM ExamsLibrary WHERE exams_library_id = ?", id));
	}
}

/*
 * Holds a test's question-drawing options: a list of question library ids and, for each question
 * type, "total,score" entries kept in the same order as those ids. The string constructor passes
 * the raw option text to DataUtility.StringToInfo with ";" as the separator. The hash constructor
 * then reads each named field and splits it on "|". getTypeValue finds a library's position in the
 * id list and picks the entry at that position for one type constant. getTypeCount and
 * getTypeScore read the first and second comma part of that entry. Library objects are loaded from
 * the host on demand and cached until the ids are replaced.
 */
package com.cybefen.exams;

import net.tekinfo.system.Host;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public class ExamsTestOption {

    public static final String FIELD_OPTION_LIBRARY = "option_library";
    public static final String FIELD_TYPE_SINGLE = "option_type_single";
    public static final String FIELD_TYPE_MULTIPLE = "option_type_multiple";
    public static final String FIELD_TYPE_FILLBLANKS = "option_type_fillblanks";
    public static final String FIELD_TYPE_COMPOSITION = "option_type_composition";

    // 单选题，多选题，填空题，作文题
    public static final int OPTION_SINGLE = 1 << 1;
    /**
     * Each type is matched by exact equality in the is...Type methods, so a combined mask such as
     * OPTION_SINGLE | OPTION_MULTIPLE (6) matches no type and its lookups return null.
     */
    public static final int OPTION_MULTIPLE = 1 << 2;
    public static final int OPTION_FILLBLANKS = 1 << 3;
    public static final int OPTION_COMPOSITION = 1 << 5;

    /**
     * Position i in this array selects element i of every type array, so the type arrays must list
     * their entries in the same order as these ids.
     */
    private long[] libraryId;
    /**
     * Cache filled by getExamsLibrary and reset to null whenever the ids are replaced.
     */
    private ExamsLibrary[] library;
    // format:total,score
    private String[] type_single;
    private String[] type_multiple;
    private String[] type_fillblanks;
    private String[] type_composition;

    public ExamsTestOption(String option) {
        this(DataUtility.StringToInfo(option, ";"));
    }

    public ExamsTestOption(StringHash info) {
        String[] libId = DataUtility.StringToArray(info.get(FIELD_OPTION_LIBRARY),
                "|");
        // With no library field or an empty list, libraryId stays null and every getTypeValue
        // lookup returns null.
        if (libId != null && libId.length > 0) {
            long[] temp = new long[libId.length];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = DataUtility.StringToLong(libId[i]);
            }
            // Goes through the setter rather than the field so that the library cache is cleared
            // together with the ids.
            setExamsLibraryId(temp);
        }
        setSingleType(DataUtility.StringToArray(info.get(FIELD_TYPE_SINGLE),
                "|"));
        setMultipleType(DataUtility.StringToArray(info.get(FIELD_TYPE_MULTIPLE),
                "|"));
        setFillblanksType(DataUtility.StringToArray(info.get(FIELD_TYPE_FILLBLANKS),
                "|"));
        setCompositionType(DataUtility.StringToArray(info.get(FIELD_TYPE_COMPOSITION),
                "|"));
    }

    public void setExamsLibraryId(long[] libraryId) {
        this.libraryId = libraryId;
        // Dropping the cached libraries makes the next getExamsLibrary call load them for the new
        // ids.
        this.library = null;
    }

    public long[] getExamsLibraryId() {
        return libraryId;
    }

    /**
     * Loads each library by id on the first call and keeps the array; when there are no ids
     * nothing is cached, so each call returns null and checks the ids again.
     */
    public ExamsLibrary[] getExamsLibrary(Host host) {
        if (library == null) {
            long[] id = getExamsLibraryId();
            if (id != null && id.length > 0) {
                int length = id.length;
                library = new ExamsLibrary[length];
                for (int i = 0; i < length; i++) {
                    library[i] = ExamsLibrary.GetExamsLibrary(host, id[i]);
                }
            }
        }
        return library;
    }

    public void setSingleType(String[] type) {
        this.type_single = type;
    }

    public String[] getSingleType() {
        return type_single;
    }

    public void setMultipleType(String[] type) {
        this.type_multiple = type;
    }

    public String[] getMultipleType() {
        return this.type_multiple;
    }

    public String[] getFillblanksType() {
        return type_fillblanks;
    }

    public void setFillblanksType(String[] type_fillblanks) {
        this.type_fillblanks = type_fillblanks;
    }

    public String[] getCompositionType() {
        return type_composition;
    }

    public void setCompositionType(String[] type_composition) {
        this.type_composition = type_composition;
    }

    /**
     * Reads the total from the entry found by getTypeValue. Example: with ids 3 and 7 and
     * single-type entries "10,2" and "5,4", getTypeCount(7, OPTION_SINGLE) finds index 1, takes
     * "5,4" and returns 5, while getTypeScore gives 4.
     */
    public int getTypeCount(long libId, int style) {
        if (libId == 0 || style <= 0) {
            return 0;
        }
        int result = 0;
        String info = getTypeValue(libId, style);
        String[] temp = DataUtility.StringToArray(info, ",");
        if (temp.length > 0) {
            result = DataUtility.StringToInt(temp[0]);
        }
        return result;
    }

    public int getTypeScore(long libId, int style) {
        if (libId == 0 || style <= 0) {
            return 0;
        }
        int result = 0;
        String info = getTypeValue(libId, style);
        String[] temp = DataUtility.StringToArray(info, ",");
        // An entry that holds only a total, such as "5", has no second part, so the score stays 0.
        if (temp.length > 1) {
            result = DataUtility.StringToInt(temp[1]);
        }
        return result;
    }

    /**
     * Uses the same parsing as the lookup variant, for an entry string the caller already holds;
     * null gives 0.
     */
    public int getTypeCount(String info) {
        if (info == null) {
            return 0;
        }
        int result = 0;
        String[] temp = DataUtility.StringToArray(info, ",");
        if (temp.length > 0) {
            result = DataUtility.StringToInt(temp[0]);
        }
        return result;
    }

    public int getTypeScore(String info) {
        if (info == null) {
            return 0;
        }
        int result = 0;
        String[] temp = DataUtility.StringToArray(info, ",");
        if (temp.length > 1) {
            result = DataUtility.StringToInt(temp[1]);
        }
        return result;
    }

    public boolean isSingleType(int option) {
        if(option<=0) return false;
        if (option == OPTION_SINGLE) {
            return true;
        }
        return false;
    }

    public boolean isMultipleType(int option) {
        if(option<=0) return false;
        if (option == OPTION_MULTIPLE) {
            return true;
        }
        return false;
    }

    public boolean isFillblanksType(int option) {
        if(option<=0) return false;
        if (option == OPTION_FILLBLANKS) {
            return true;
        }
        return false;
    }

    public boolean isCompositionType(int option) {
        if(option<=0) return false;
        if (option == OPTION_COMPOSITION) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a non-positive id or style, an id that is not in the list, a style that is
     * not exactly one of the four constants, or a type array too short to reach the id's position.
     */
    public String getTypeValue(long libId, int style) {
        if (libId <= 0 || style <= 0) {
            return null;
        }
        int index = -1;
        long[] ids = getExamsLibraryId();
        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                // The first matching position wins, so a repeated id always resolves to its
                // earliest entry.
                if (ids[i] == libId) {
                    index = i;
                    break;
                }
            }
        }
        if (index < 0) {
            return null;
        }
        String[] temp = null;
        if (isSingleType(style)) {
            temp = getSingleType();
        } else if (isMultipleType(style)) {
            temp = getMultipleType();
        } else if (isFillblanksType(style)) {
            temp = getFillblanksType();
        } else if (isCompositionType(style)) {
            temp = getCompositionType();
        }
        if (temp != null && temp.length > index) {
            return temp[index];
        }
        return null;
    }
}

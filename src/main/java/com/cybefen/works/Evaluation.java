/*
 * Data structure for an evaluation record that maps between a StringHash of evaluation_* fields
 * and typed properties. setInfo parses the hash, converting numbers with DataUtility, and getInfo
 * writes the same ten keys back onto the base class hash, so the two mirror each other. User,
 * creator and organization are held as ids, with the matching objects loaded lazily and cleared
 * whenever the id changes. GetEvaluation loads one record by id from the host, and _getRight
 * grants access only to the evaluated user, the creator, or customer service and auditor roles.
 */
package com.cybefen.works;

import com.cybefen.organization.Organization;

import net.tekinfo.object.ObjectStructure;
import net.tekinfo.object.TObject;
import net.tekinfo.system.Host;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public final class Evaluation extends ObjectStructure{
	public static final String OBJECT = "Evaluation";
	
	public static final String FIELD_ID = "evaluation_id";
	public static final String FIELD_CODE = "evaluation_code";
	public static final String FIELD_NAME = "evaluation_name";
	public static final String FIELD_SCORE = "evaluation_score";
	public static final String FIELD_TYPE = "evaluation_type";
	/**
	 * Values expected in evaluation_type; setInfo does not check that a parsed type is one of
	 * them.
	 */
	public static final int TYPE_SYSTEM = 0;
	public static final int TYPE_EGO = 1;
	public static final int TYPE_OTHER = 2;
	public static final int TYPE_ORGANIZATION = 128;
	public static final String FIELD_TAG = "evaluation_tag";
	public static final String FIELD_CATALOG = "evaluation_catalog";	
	public static final String FIELD_STATUS = "evaluation_status";
	/**
	 * Status values for evaluation_status, tested by isStopStatus, isApplyStatus and
	 * isNormalStatus; any other value, such as 0, matches none of the three.
	 */
	public static final int STATUS_STOP = -1;
	public static final int STATUS_APPLY = 1;
	public static final int STATUS_NORMAL = 2;
	public static final String FIELD_USER = "evaluation_user";	
	public static final String FIELD_CREATOR = "evaluation_creator";	
	public static final String FIELD_ORGANIZATION = "evaluation_organization";	
	public static final String FIELD_YEAR = "evaluation_year";	
	public static final String FIELD_REMARK = "evaluation_remark";	

	private int score;
	private int type;
	private String tag;
	private String catalog;
	private int status;
	private long userId;
	/**
	 * Cached objects for userId, creatorId and organizationId; each is reset to null by its id
	 * setter and filled on the first getter call after that.
	 */
	private User user;
	private long creatorId;
	private User creator;
	private long organizationId;
	private Organization organization;
	private String year;
	private String remark;
	
	public Evaluation() {
		super();
	}

	public Evaluation(StringHash stringHash) {
		super(stringHash);
	}
	
	/**
	 * Base fields are set first; on a null hash only the base call runs, and the typed fields keep
	 * their current values.
	 */
	public void setInfo(StringHash stringHash) {
		super.setInfo(stringHash);
		if(stringHash == null) {
			return;
		}
		
		// Numeric fields take whatever the DataUtility converters yield for the text, absent or
		// not; tag, catalog, year and remark are stored as given, possibly null.
		setScore(DataUtility.StringToInt(stringHash.get(FIELD_SCORE)));
		setType(DataUtility.StringToInt(stringHash.get(FIELD_TYPE)));
		setTag(stringHash.get(FIELD_TAG));
		setCatalog(stringHash.get(FIELD_CATALOG));
		setStatus(DataUtility.StringToInt(stringHash.get(FIELD_STATUS)));
		setUserId(DataUtility.StringToLong(stringHash.get(FIELD_USER)));		
		setCreatorId(DataUtility.StringToLong(stringHash.get(FIELD_CREATOR)));		
		setOrganizationId(DataUtility.StringToLong(stringHash.get(FIELD_ORGANIZATION)));		
		setYear(stringHash.get(FIELD_YEAR));		
		setRemark(stringHash.get(FIELD_REMARK));		
	}
	
	public StringHash getInfo() {
		// If the base class returns null, null is returned and no evaluation fields are added.
		StringHash stringHash = super.getInfo();
		if(stringHash != null) {
			stringHash.put(FIELD_SCORE, getScore());
			stringHash.put(FIELD_TYPE, getType());
			stringHash.put(FIELD_TAG, getTag());
			stringHash.put(FIELD_CATALOG, getCatalog());
			stringHash.put(FIELD_STATUS, getStatus());
			stringHash.put(FIELD_USER, getUserId());
			stringHash.put(FIELD_CREATOR, getCreatorId());
			stringHash.put(FIELD_ORGANIZATION, getOrganizationId());
			stringHash.put(FIELD_YEAR, getYear());
			stringHash.put(FIELD_REMARK, getRemark());
		}
		return stringHash;
	}	
	/**
	 * The result is either 0 or 106. A normal user of the host gets 106 when they are the
	 * evaluated user or the creator, or hold the customer service or auditor role; e.g. user 42 on
	 * a record with userId 42 gets 106, while user 43 with neither role gets 0.
	 */
	protected int _getRight(Host host, User user) {
		int right = 0;
		if(user != null && user.isNormalUser(host) && 
			(user.getId() == getUserId() || user.getId() == getCreatorId() || user.isCustomerServiceRole() || user.isAuditorRole())) {
			right = 106;
		}
		return right;
	}
	
	public void setScore(int score) {
		this.score = score;
	}
	public int getScore() {
		return score;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return type;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getTag() {
		return tag;
	}
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
	public String getCatalog() {
		return catalog;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
	public boolean isStopStatus(){
		if(getStatus() == STATUS_STOP) {
			return true;
		}
		return false;
	}

	public boolean isApplyStatus(){
		if(getStatus() == STATUS_APPLY) {
			return true;
		}
		return false;
	}

	public boolean isNormalStatus(){
		if(getStatus() == STATUS_NORMAL) {
			return true;
		}
		return false;
	}
	
	/**
	 * Changing the id drops the cached User, so getUser loads the one for the new id.
	 */
	public void setUserId(long userId) {
		this.userId = userId;
		this.user = null;
	}
	
	public long getUserId() {
		return userId;
	}
	
	/**
	 * Loads at most once per id while the lookup succeeds; if User.GetUser returns null, the
	 * lookup is repeated on the next call.
	 */
	public User getUser(Host host){
		if(user == null){
			user = User.GetUser(host, getUserId());
		}
		return user;
	}
	
	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
		this.creator = null;
	}
	
	public long getCreatorId() {
		return creatorId;
	}
	
	public User getCreator(Host host){
		if(creator == null){
			creator = User.GetUser(host,getCreatorId());
		}
		return creator;
	}

	public void setOrganizationId(long organizationId) {
		this.organizationId = organizationId;
		this.organization = null;
	}
	
	public long getOrganizationId() {
		return organizationId;
	}
	
	/**
	 * Same lazy pattern as getUser: a null result from Organization.GetOrganization is not cached,
	 * so the next call looks it up again.
	 */
	public Organization getOrganization(Host host){
		if(organization == null){
			organization = Organization.GetOrganization(host,getOrganizationId());
		}
		return organization;
	}
	
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getRemark() {
		return remark;
	}
	
	/**
	 * Object type name that GetEvaluation uses to find the TObject on the host.
	 */
	public String getObjectName() {
		return OBJECT;
	}
	
	/**
	 * Returns null for a null host, id 0, an unknown object type or a missing record; otherwise it
	 * builds a new Evaluation from the host's stored hash on every call.
	 */
	public static Evaluation GetEvaluation(Host host,long eid) {
		if(host != null && eid != 0){
			Evaluation eva = null;
			TObject tobject = host.getObject(OBJECT);
			if(tobject != null){
				StringHash evaHash = host.getInfo(tobject, eid);
				if(evaHash != null){
					eva = new Evaluation(evaHash);
				}
			}
			return eva;
		}
		return null;
	}
}

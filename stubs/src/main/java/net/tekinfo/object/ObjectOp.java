/* Stand-in for the net.tekinfo framework, which is not available: the operations on one object for one caller. */
package net.tekinfo.object;

import java.util.ArrayList;
import java.util.List;

import net.tekinfo.database.Condition;
import net.tekinfo.remoting.Field;
import net.tekinfo.system.Host;
import net.tekinfo.system.MessageListener;
import net.tekinfo.system.User;
import net.tekinfo.util.DataUtility;
import net.tekinfo.util.StringHash;

public abstract class ObjectOp {
	private final Host host;
	private StringHash parameters = new StringHash();
	private MessageListener listener;
	private Command command;
	private TObject object;
	/** The record the op works on, loaded once. */
	protected StringHash objectInfo;
	/** The units of the object's properties, made once. */
	protected Unit[] items;

	public ObjectOp(Host host) {
		this.host = host;
	}

	public ObjectOp(String token, String address, MessageListener listener) {
		this(token, address, null, listener);
	}

	public ObjectOp(String token, String address, StringHash parameters, MessageListener listener) {
		this(new Host(token, address));
		setParameters(parameters);
		this.listener = listener;
	}

	public abstract String getObjectName();

	public abstract ObjectStructure getStructure(StringHash info);

	public Host getHost() {
		return host;
	}

	public User getUser() {
		return host.getUser();
	}

	public TObject getObject() {
		if (object == null) {
			object = host.getObject(getObjectName());
		}
		return object;
	}

	public StringHash getParameters() {
		return parameters;
	}

	public void setParameters(StringHash parameters) {
		this.parameters = parameters == null ? new StringHash() : parameters;
	}

	public String getParameterValue(String name) {
		return parameters.get(name);
	}

	public MessageListener getListener() {
		return listener;
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	public Command getCommand(String name) {
		TObject tobject = getObject();
		return tobject == null ? null : tobject.getCommand(name);
	}

	public void setCommand(String name) {
		setCommand(getCommand(name));
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public String getCommandName() {
		return command == null ? null : command.getName();
	}

	public boolean isValidCommandType(String type) {
		return command != null && command.getType().equals(type);
	}

	public boolean isMy() {
		return DataUtility.StringToBoolean(getParameterValue("my"));
	}

	/** The id of the loaded record, else the parameter named by the id column. */
	public long getObjectId() {
		TObject tobject = getObject();
		if (tobject == null) {
			return 0;
		}
		StringHash info = objectInfo != null ? objectInfo : parameters;
		return DataUtility.StringToLong(info.get(tobject.getIdColumn()));
	}

	public StringHash getObjectInfo() {
		if (objectInfo == null) {
			long id = getObjectId();
			if (id != 0) {
				objectInfo = host.getInfo(getObject(), id);
			}
		}
		return objectInfo;
	}

	public int getRight() {
		return _getRight();
	}

	protected int _getRight() {
		return 0;
	}

	public int getIdRight() {
		return _getIdRight();
	}

	protected int _getIdRight() {
		ObjectStructure structure = getStructure(getObjectInfo());
		return structure == null ? 0 : structure._getRight(host, getUser());
	}

	/** A new record's defaults: the caller as its owner where the object has one. */
	public StringHash getInitInfo() {
		StringHash info = new StringHash();
		TObject tobject = getObject();
		User user = getUser();
		String owner = tobject == null ? null : tobject.getIdColumn().replaceAll("_id$", "_owner");
		if (user != null && owner != null && tobject.getProperty(owner) != null) {
			info.put(owner, user.getId());
		}
		return info;
	}

	protected StringHash checkInfo(StringHash oldInfo, StringHash newInfo, boolean isNew) {
		return newInfo;
	}

	/** The new id, 0 when the record is refused or cannot be stored; the op then works on the new record. */
	public long addInfo(StringHash info) {
		StringHash all = getInitInfo();
		if (info != null) {
			all.putAll(info);
		}
		all = checkInfo(null, all, true);
		long id = all == null ? 0 : addHostInfo(host, all);
		if (id != 0) {
			objectInfo = host.getInfo(getObject(), id);
		}
		return id;
	}

	protected long addHostInfo(Host host, StringHash info) {
		return host.addInfo(getObject(), info);
	}

	public boolean modifyInfo(StringHash info) {
		StringHash old = getObjectInfo();
		info = old == null ? null : checkInfo(old, info, false);
		if (info == null || !host.setInfo(getObject(), getObjectId(), info)) {
			return false;
		}
		objectInfo = host.getInfo(getObject(), getObjectId());
		return true;
	}

	public boolean deleteInfo() {
		StringHash old = getObjectInfo();
		long id = getObjectId();
		return old != null && removeAttachments(getObject(), new long[] {id}) && host.delete(getObject(), id, old);
	}

	protected boolean removeAttachments(TObject tobject, long[] objectIds) {
		return true;
	}

	/** The keys that are properties of the object, its id left out. */
	public StringHash getValidInfo(StringHash info) {
		StringHash valid = new StringHash();
		TObject tobject = getObject();
		if (info != null && tobject != null) {
			for (String key : info.keySet()) {
				if (!key.equals(tobject.getIdColumn()) && tobject.getProperty(key) != null) {
					valid.put(key, info.get(key));
				}
			}
		}
		return valid;
	}

	/** From info when it has the key, else from the first old that has it. */
	public String getInfoValue(String key, StringHash info, StringHash... olds) {
		if (info != null && info.containsKey(key)) {
			return info.get(key);
		}
		if (olds != null) {
			for (StringHash old : olds) {
				if (old != null && old.containsKey(key)) {
					return old.get(key);
				}
			}
		}
		return null;
	}

	public Condition getObjectCondition(TObject tobject, StringHash parameters) {
		return new Condition();
	}

	public Unit[] getItemUnits() {
		if (items == null && getObject() != null) {
			List<Unit> units = new ArrayList<Unit>();
			for (Property property : getObject().getProperties()) {
				units.add(new Unit(property.getName()));
			}
			items = units.toArray(new Unit[0]);
		}
		return items;
	}

	public Field[] getFields(TObject tobject, StringHash info, Unit[] units, boolean isGet) {
		List<Field> fields = new ArrayList<Field>();
		if (units != null) {
			for (Unit unit : units) {
				Field field = getField(tobject, info, unit, isGet);
				if (field != null) {
					fields.add(field);
				}
			}
		}
		return fields.toArray(new Field[0]);
	}

	/** Name, value and show; for an enum property also its values and display texts. */
	protected Field getField(TObject tobject, StringHash info, Unit unit, boolean isGet) {
		Field field = new Field(unit.getName(), info.get(unit.getName()));
		Property property = tobject.getProperty(unit.getName());
		EnumValue[] enums = property == null ? null : property.getEnums();
		if (enums != null) {
			String[] selects = new String[enums.length];
			String[] shows = new String[enums.length];
			for (int i = 0; i < enums.length; i++) {
				selects[i] = enums[i].getValue();
				shows[i] = enums[i].getDisplayValue(host.getLocaleManager());
				if (selects[i].equals(field.getValue())) {
					field.setShow(shows[i]);
				}
			}
			field.setSelects(selects);
			field.setShows(shows);
		}
		return field;
	}

	public void foregroundMessage(String message) {
		host.foregroundMessage(message);
	}

	public String getFieldErrorString(String field, String text) {
		return field + ": " + text;
	}

	public String getLocaleString(String key) {
		return host.getLocaleManager().getString(key);
	}

	public String getLocaleObjectString(String key) {
		return host.getLocaleManager().getObjectString(getObjectName(), key);
	}
}

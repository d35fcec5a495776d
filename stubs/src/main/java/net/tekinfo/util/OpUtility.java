/* Stand-in for the net.tekinfo framework, which is not available: helpers for operations. */
package net.tekinfo.util;

import java.util.ArrayList;
import java.util.List;

import net.tekinfo.object.Unit;

public final class OpUtility {
	private OpUtility() {
	}

	/** Leaves out the units whose names are listed. */
	public static Unit[] RemoveInvalidUnits(Unit[] units, List<String> names) {
		if (units == null || names == null || names.isEmpty()) {
			return units;
		}
		List<Unit> valid = new ArrayList<Unit>();
		for (Unit unit : units) {
			if (unit != null && !names.contains(unit.getName())) {
				valid.add(unit);
			}
		}
		return valid.toArray(new Unit[0]);
	}
}

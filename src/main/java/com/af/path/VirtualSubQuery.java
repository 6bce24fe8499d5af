/*
 * Wraps the query of its first child in an outer select that groups by the listed group columns
 * and computes the fields over that child's aliases. Each result row becomes one map, and this
 * node is never split or treated as one-to-many.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VirtualSubQuery extends SubQuery {
	public List<String> groups = new ArrayList<String>();

	public VirtualSubQuery(Delegate delegate) {
		super("virtual", delegate);
	}

	@Override
	protected String getSql() {
		String result = "select " + toSelect();
		for (SubQuery sub : children) {
			String subSql = sub.getSql();
			result += " from (" + subSql + ") " + sub.entity + sub.ID
					+ " group by " + toGroup();
		}
		return result;
	}

	@Override
	protected String toSelect() {
		String result = "";
		SubQuery child = children.get(0);
		String name = child.entity + child.ID + "_";
		for (String s : groups) {
			result += "," + name + s + " " + entity + ID + "_" + s;
		}
		for (Map.Entry<String, String> s : fields.entrySet()) {
			String alias = s.getKey();
			String exp = s.getValue();
			result += "," + exp + " " + entity + ID + "_" + alias;
		}
		if (result.equals("")) {
			return result;
		}
		return result.substring(1);
	}

	/**
	 * Group columns are named with the child's prefix, the same source columns that toSelect
	 * re-aliases.
	 */
	public String toGroup() {
		SubQuery child = children.get(0);
		String name = child.entity + child.ID + "_";
		String result = "";
		for (String str : groups) {
			result += "," + name + str;
		}
		if (result.equals("")) {
			return result;
		}
		return result.substring(1);
	}

	@Override
	protected void split(Map<String, Object> map,
			List<Map<String, Object>> result) {
		result.add(getPartial(map, this, null));
	}

	@Override
	public boolean isOneToMany() {
		return false;
	}

	@Override
	public List<SubQuery> split() {
		List<SubQuery> result = new ArrayList<SubQuery>();
		result.add(this);
		return result;
	}
}

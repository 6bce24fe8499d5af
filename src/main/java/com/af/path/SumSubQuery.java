/*
 * Aggregate node: it reuses its parent's table, its columns are collected by the parent while
 * splitting rows, and it never counts as one-to-many, so it adds no conflicts and no row keys.
 */
package com.af.path;

import java.util.List;
import java.util.Map;

public class SumSubQuery extends SubQuery {
	public SumSubQuery(Delegate delegate) {
		super(delegate);
	}

	// 统计子查询的实体名只是关联属性名，并不是表名和类名
	public SumSubQuery(String entity, Delegate delegate) {
		super(entity, delegate);
	}

	/**
	 * Unlike the base copy, orders is not shared and stays empty.
	 */
	@Override
	protected SubQuery Clone() {
		SubQuery result = new SumSubQuery(delegate);
		result.ID = this.ID;
		result.entity = this.entity;
		result.tableName = this.tableName;
		result.fields = this.fields;
		result.conditions = this.conditions;
		return result;
	}

	@Override
	protected void split(Map<String, Object> map,
			List<Map<String, Object>> result) {
	}

	@Override
	public boolean isOneToMany() {
		return false;
	}

	@Override
	protected String toSelfString() {
		return entity + "," + tableName + "," + true;
	}

	protected void setSelfTableName() {
		if (tableName != null)
			return;
		tableName = parent.tableName;
	}
}

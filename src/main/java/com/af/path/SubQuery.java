/*
 * Builds a tree of nested queries from Hibernate entity metadata, runs it, and folds the flat
 * result rows back into nested maps. Callers attach nodes with Add, which resolves each node's
 * table from the parent's association. removeNullSelect, procArragateSub and split then prune the
 * tree, lift aggregate nodes, and separate one-to-many branches that cannot share a query. execute
 * turns one tree into a statement in which each child is a left-joined derived table whose columns
 * are prefixed with entity plus ID. It then walks the rows in order, using each node's obj field
 * to notice when a new object starts.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.SetType;
import org.hibernate.type.Type;

public class SubQuery {
	/**
	 * Shared counter: each constructor taking an entity claims the next value as ID, and that ID
	 * is built into every alias and column prefix of the node.
	 */
	public static int IDS = 1;
	public Delegate delegate;
	public int ID;
	public SubQuery parent;
	public List<SubQuery> children = new ArrayList<SubQuery>();
	private SumSubQuery arragateSub = null;
	public String entity;
	public String tableName;
	public Map<String, String> fields = new HashMap<String, String>();
	public List<String> conditions = new ArrayList<String>();
	public List<String> orders = new ArrayList<String>();
	/**
	 * Object built for the current row while splitting results; it is kept across rows so that
	 * consecutive rows with the same id merge into it.
	 */
	public Map<String, Object> obj = null;

	public SubQuery(Delegate delegate) {
		this.delegate = delegate;
	}

	public SubQuery(String entity, Delegate delegate) {
		ID = IDS++;
		this.entity = entity;
		this.delegate = delegate;
	}

	/**
	 * The parent is set before tableName is resolved because getTableName reads the parent's
	 * table; a name that is already set is kept, so a moved node keeps its table.
	 */
	public void Add(SubQuery query) {
		children.add(query);
		query.parent = this;
		if (query.tableName == null) {
			query.tableName = query.getTableName();
		}
	}

	/**
	 * The copy shares the fields, conditions and orders lists with this node but starts with no
	 * children, parent or obj, so split can give each variant its own child set.
	 */
	protected SubQuery Clone() {
		SubQuery result = new SubQuery(delegate);
		result.ID = ID;
		result.entity = entity;
		result.tableName = tableName;
		result.fields = this.fields;
		result.conditions = this.conditions;
		result.orders = this.orders;
		return result;
	}

	// 设置集合字段的统计子查询
	public SubQuery getAggragateQuery(String entity, Delegate delegate) {
		if (arragateSub == null) {
			arragateSub = new SumSubQuery(entity, delegate);
			Add(arragateSub);
		}
		return arragateSub;
	}

	// 判断实体对象对于的表名
	protected String getTableName() {
		if (entity.equals("super")) {
			return parent.tableName;
		}
		if (parent instanceof VirtualSubQuery || parent instanceof RootSubQuery) {
			return entity;
		}
		if (this instanceof SumSubQuery) {
			return parent.tableName;
		}
		SessionFactory factory = delegate.session.getSessionFactory();
		ClassMetadata cm = factory.getClassMetadata(parent.tableName);
		Type type = cm.getPropertyType(entity);
		if (type instanceof SetType) {
			SetType set = (SetType) type;
			SessionFactoryImplementor sf = (SessionFactoryImplementor) factory;
			return set.getAssociatedEntityName(sf);
		}
		if (type instanceof ManyToOneType) {
			ManyToOneType t = (ManyToOneType) type;
			return t.getAssociatedEntityName();
		}
		if (type instanceof OneToOneType) {
			OneToOneType t = (OneToOneType) type;
			return t.getAssociatedEntityName();
		}
		throw new RuntimeException("不支持的类型:" + type);
	}

	// 删除没有选择的子查询
	public void removeNullSelect() {
		List<SubQuery> removes = new ArrayList<SubQuery>();
		for (SubQuery sub : children) {
			if (sub.fields.size() == 0) {
				removes.add(sub);
			}
		}
		children.removeAll(removes);
		for (SubQuery sub : children) {
			sub.removeNullSelect();
		}
	}

	// 将下一级子查询中的统计查询提升到本级
	public void procArragateSub() {
		List<SubQuery> removed = new ArrayList<SubQuery>();
		for (SubQuery sub : children) {
			List<SubQuery> oneRemoved = new ArrayList<SubQuery>();
			for (SubQuery child : sub.children) {
				if (child instanceof SumSubQuery) {
					oneRemoved.add(child);
				}
			}
			sub.children.removeAll(oneRemoved);
			removed.addAll(oneRemoved);
		}
		for (SubQuery sub : removed) {
			Add(sub);
		}
		for (SubQuery sub : children) {
			sub.procArragateSub();
		}
	}

	// 将互相冲突的一对多子查询拆分成多个查询
	public List<SubQuery> split() {
		List<SubQuery> queries = new ArrayList<SubQuery>();
		if (children.size() == 0) {
			SubQuery sub = Clone();
			queries.add(sub);
			return queries;
		}
		for (SubQuery sub : children) {
			List<SubQuery> childs = sub.split();
			for (SubQuery child : childs) {
				boolean isConfict = true;
				for (SubQuery already : queries) {
					if (!isChildConfict(already, child)) {
						isConfict = false;
						already.Add(child);
						break;
					}
				}
				if (isConfict) {
					SubQuery self = Clone();
					self.Add(child);
					queries.add(self);
				}
			}
		}
		return queries;
	}

	private static boolean isChildConfict(SubQuery parent, SubQuery sub) {
		// The parent is reassigned before the check because isOneToMany judges the candidate
		// through its parent. If the check fails, the candidate is tried against the next variant
		// and reassigned again.
		sub.parent = parent;
		for (SubQuery child : parent.children) {
			if (isConfict(child, sub)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pairs one and every node below it against two, while isOneConfict covers two's subtree. So
	 * any one-to-many node on each side counts as a conflict, since joining both sets in one row
	 * set would multiply the rows.
	 */
	private static boolean isConfict(SubQuery one, SubQuery two) {
		if (isOneConfict(one, two)) {
			return true;
		}
		for (SubQuery sub : one.children) {
			if (isConfict(sub, two)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOneConfict(SubQuery one, SubQuery two) {
		// A node directly under a virtual node is never in conflict, and its subtree is not
		// searched.
		if (one.parent instanceof VirtualSubQuery
				|| two.parent instanceof VirtualSubQuery) {
			return false;
		}
		if (one.isOneToMany() && two.isOneToMany()) {
			return true;
		}
		for (SubQuery sub : two.children) {
			if (isOneConfict(one, sub)) {
				return true;
			}
		}
		return false;
	}

	// 执行sql，获取列表树形集合
	public List<Map<String, Object>> execute() {
		try {
			String sql = getSql();
			String order = getOrder();
			if (!order.equals("")) {
				sql += " order by " + order;
			}
			return split(SqlHelper.queryToList(delegate.session, sql));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String getPrefix() {
		return this.entity + this.ID + "_";
	}

	/**
	 * Builds the order list from this subtree's aliases; an order "name_desc" on entity a with ID
	 * 3 becomes "a3_name desc". The node's own key is added for top-level and one-to-many nodes so
	 * that rows of one object stay together for split. Children of a virtual node add nothing
	 * here.
	 */
	private String getOrder() {
		String result = "";
		for (String s : orders) {
			if (s.endsWith("_desc")) {
				result += "," + getPrefix() + s.substring(0, s.length() - 5) + " desc";
			} else {
				result += "," + getPrefix() + s;
			}
		}
		if (!(this instanceof VirtualSubQuery)
				&& (parent instanceof VirtualSubQuery
						|| parent instanceof RootSubQuery || parent == null || this
							.isOneToMany())) {
			result += "," + getPrefix() + this.getKey();
		}
		if (!(this instanceof VirtualSubQuery)) {
			for (SubQuery sub : children) {
				String str = sub.getOrder();
				if (!str.equals("")) {
					result += "," + str;
				}
			}
		}
		if (result.equals("")) {
			return result;
		}
		return result.substring(1);
	}

	// 获得子查询sql语句
	protected String getSql() {
		String sql = getSelfSql();
		String result = "";
		for (SubQuery sub : children) {
			String subSql = sub.getSql();
			String join = sub.onString();
			if (sub instanceof SumSubQuery) {
				result += " left join (" + subSql + ") g_" + sub.entity
						+ sub.ID + " on " + join;
			} else {
				result += " left join (" + subSql + ") " + sub.entity + sub.ID
						+ " on " + join;
			}
		}
		result = sql + result + toWhere();
		if (this instanceof SumSubQuery && !(parent instanceof VirtualSubQuery)) {
			String foreignkey = getForeignKey();
			result += " group by " + foreignkey;
		}
		return result;
	}

	// 获取关联字段名
	private String getForeignKey() {
		if (entity.equals("super")) {
			return parent.getForeignKey();
		}
		SessionFactory factory = delegate.session.getSessionFactory();
		return HibernateHelp.getAssociatedField(parent.tableName,
				entity, factory);
	}

	// 获得本查询语句
	private String getSelfSql() {
		String select = toSelect();
		return "select " + select + " from " + tableName;
	}

	// 获取where值
	private String toWhere() {
		String result = "";
		for (String s : conditions) {
			if (!result.equals("")) {
				result += " and ";
			}
			result += s;
		}
		if (!result.equals("")) {
			result = " where " + result;
		}
		return result;
	}

	// 获取on值
	private String onString() {
		SessionFactory factory = delegate.session.getSessionFactory();
		String tableName = parent.tableName;
		if (entity.equals("super")) {
			tableName = parent.parent.tableName;
		}
		String entity = this.entity;
		if (this.entity.equals("super")) {
			entity = parent.entity;
		}
		ClassMetadata cm = factory.getClassMetadata(tableName);
		Type t = cm.getPropertyType(entity);
		if (t instanceof SetType) {
			String key = cm.getIdentifierPropertyName();
			String foreignkey = getForeignKey();
			if (this instanceof SumSubQuery) {
				return parent.tableName + "." + key + "=" + "g_" + this.entity
						+ ID + ".g_" + this.entity + ID + "_" + foreignkey;
			} else {
				return parent.tableName + "." + key + "=" + this.entity + ID
						+ ".c_" + this.entity + ID + "_" + foreignkey;
			}
		}
		if (t instanceof ManyToOneType) {
			String foreignkey = HibernateHelp.getAssociatedField(
					parent.tableName, this.entity, factory);
			String id = getKey();
			return parent.tableName + "." + foreignkey + "=" + this.entity
					+ ID + ".c_" + this.entity + ID + "_" + id;
		}
		if (t instanceof OneToOneType) {
			String foreignkey = HibernateHelp.getAssociatedField(
					parent.tableName, this.entity, factory);
			String id = getKey();
			return parent.tableName + "." + foreignkey + "=" + this.entity
					+ ID + ".c_" + this.entity + ID + "_" + id;
		}
		throw new RuntimeException("不支持的类型!" + t);
	}

	// 获取select内容
	protected String toSelect() {
		String result = "";
		if (!delegate.contains(this)) {
			for (Map.Entry<String, String> s : fields.entrySet()) {
				String alias = s.getKey();
				String exp = s.getValue();
				if (this instanceof SumSubQuery) {
					result += "," + exp + " " + parent.entity + parent.ID + "_"
							+ alias;
				} else {
					result += "," + exp + " " + entity + ID + "_" + alias;
				}
			}
		}
		if (!(this instanceof SumSubQuery)) {
			for (SubQuery q : children) {
				if (q instanceof SumSubQuery) {
					result += ",g_" + q.entity + q.ID + ".*";
				} else {
					result += "," + q.entity + q.ID + ".*";
				}
			}
		}
		SessionFactory factory = delegate.session.getSessionFactory();
		ClassMetadata cm = factory.getClassMetadata(tableName);
		if (cm != null && !(this instanceof SumSubQuery)) {
			String id = cm.getIdentifierPropertyName();
			if (!fields.containsKey(id)) {
				result += ',' + id + " " + entity + ID + "_" + id;
			}
		}
		if (parent != null && !(parent instanceof VirtualSubQuery)) {
			String foreignkey = getForeignKey();
			if (this instanceof SumSubQuery) {
				result += "," + foreignkey + " g_" + entity + ID + "_"
						+ foreignkey;
			} else {
				result += "," + foreignkey + " c_" + entity + ID + "_"
						+ foreignkey;
			}
		}
		if (!result.equals("")) {
			result = result.substring(1);
		}
		return result;
	}

	// 判断父子是否是一对多关系
	public boolean isOneToMany() {
		if (parent == null || parent instanceof RootSubQuery
				|| parent instanceof VirtualSubQuery) {
			return false;
		}
		if (entity.equals("super")) {
			return parent.isOneToMany();
		}
		SessionFactory factory = delegate.session.getSessionFactory();
		ClassMetadata cm = factory.getClassMetadata(parent.tableName);
		if (cm == null) {
			throw new RuntimeException("未找到表：" + parent.tableName);
		}
		Type type = cm.getPropertyType(entity);
		return type instanceof SetType;
	}

	// 获取表的主键
	public String getKey() {
		SessionFactory factory = delegate.session.getSessionFactory();
		ClassMetadata cm = factory.getClassMetadata(tableName);
		return cm.getIdentifierPropertyName();
	}

	// 拆分查询结果的树形结构
	private List<Map<String, Object>> split(List<Map<String, Object>> list) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : list) {
			split(map, result);
		}
		return result;
	}

	// 拆分一行查询结果
	protected void split(Map<String, Object> map,
			List<Map<String, Object>> result) {
		String key = getKey();
		String idName = entity + ID + "_" + key;
		List<Map<String, Object>> children = null;
		if (parent != null && isOneToMany()) {
			children = parent.getSet(entity);
		}
		if (map.get(idName) == null) {
			if (isOneToMany()) {
				return;
			} else {
				parent.obj.put(entity, null);
				return;
			}
		}
		if (obj == null || !obj.get(key).equals(map.get(idName))) {
			obj = getPartial(map, this, null);
			// 新的一行下，子查询的对象也要重新取
			for (SubQuery sub : this.children) {
				sub.obj = null;
			}
			if (parent != null) {
				if (isOneToMany()) {
					children.add(obj);
				} else {
					parent.obj.put(entity, obj);
				}
			} else {
				result.add(obj);
			}
		}
		for (SubQuery sub : this.children) {
			sub.split(map, result);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Map<String, Object>> getSet(String entity) {
		List<Map<String, Object>> children = (List<Map<String, Object>>) obj
				.get(entity);
		if (children == null) {
			children = new ArrayList();
			obj.put(entity, children);
		}
		return children;
	}

	// 获取当前子查询的结果集
	protected Map<String, Object> getPartial(Map<String, Object> map,
			SubQuery sub, String foreignkey) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (foreignkey != null
					&& entry.getKey().equals(
							sub.entity + sub.ID + "_" + foreignkey)
					&& entry.getValue() == null) {
				return null;
			}
			if (entry.getKey().startsWith(sub.entity + sub.ID + "_")) {
				String name = entry.getKey().substring(
						(sub.entity + sub.ID).length() + 1);
				result.put(name, entry.getValue());
			}
		}
		return result;
	}

	// 获取第一个选择字段对应的列表达式
	public String getExpString() {
		if (parent instanceof VirtualSubQuery) {
			return "";
		}
		if (isOneToMany()) {
			if (arragateSub != null) {
				String name = arragateSub.fields.entrySet().iterator().next().getKey();
				return "g_" + arragateSub.entity + arragateSub.ID + "."
						+ parent.entity + parent.ID + "_" + name;
			} else {
				return "";
			}
		} else {
			if (fields.size() == 0) {
				return "";
			}
			String name = fields.entrySet().iterator().next().getKey();
			return entity + ID + "." + entity + ID + "_" + name;
		}
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Each level indents four more spaces and shows the entity, the table and whether the node is
	 * an aggregate.
	 */
	private String toString(int level) {
		String result = space(level) + toSelfString() + "[\n";
		for (SubQuery sub : children) {
			result += sub.toString(level + 1);
		}
		result += space(level) + "]\n";
		return result;
	}

	protected String toSelfString() {
		return entity + "," + tableName + "," + false;
	}

	private String space(int level) {
		String result = "";
		for (int i = 0; i < level; i++) {
			result += "    ";
		}
		return result;
	}
}

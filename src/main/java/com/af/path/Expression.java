/*
 * Holds one parsed node (type, value, children) and turns a tree of them into HQL while building a
 * SubQuery tree. invoke dispatches on type. Operators, constants and identifiers return string
 * fragments. Path, PathList, Alias, Condition, group and order instead attach subqueries, fields,
 * conditions, groups or orders to the parent query. delegate must be set on every node before
 * invoke, as Delegate.invoke does, because path and pathList hand it to new queries. Other
 * failures are wrapped with source and pos.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.List;

// 表达式包含一段表达式经过词法和语法分析后形成的结果。
// 表达式的执行结果为HQL查询语句。
public class Expression {

	public ExpressionType type;

	public Object value;

	/**
	 * Entries may be null; toString prints them as "null" and Delegate.putDelegate skips them.
	 */
	public List<Expression> children = new ArrayList<Expression>();
	
	public Delegate delegate;
	
	/**
	 * source and pos are used only to build the ExpressionException thrown from invoke.
	 */
	private String source;

	private int pos;
	
	private Expression(ExpressionType type, String source, int pos) {
		this.type=type;
		this.source=source;
		this.pos = pos;
	}

	private Expression(ExpressionType type, Object value, String source, int pos) {
		this.type=type; 
		this.value=value;
		this.source=source;
		this.pos = pos;
	}

	@Override
	public String toString() {
		return this.toString(0);
	}

	public String toString(int level) {
		// Each nesting level adds four spaces, so a node at level 2 is prefixed by eight.
		String result = space(level) + "type: " + type + ", value: " + (value != null?value.toString():"null") + "[\n";
		for(Expression child:children){
			result += child!=null?child.toString(level+1):(space(level+1)+"null\n");
		}
		result+=space(level)+ "]\n";
		return result;
	}
	
	private String space(int n){
		String result = "";
		for(int i=0;i<n;i++){
			result +="    ";
		}
		return result;
	}

	/** 编译表达式对象，返回一个委派对象。 */
	public Delegate Compile() {
		return new Delegate(this);
	}

	/** 执行当前表达式，把结果加入父查询或返回HQL片段。 */
	public Object invoke(SubQuery parent) {
		try {
			switch (this.type) {
			case Path:
				return path(parent);
			case PathList:
				return pathList(parent);
			case Alias:
				alias(parent);
				return null;
			case And:
			case Or:
			case GreaterThan:
			case GreaterThanOrEqual:
			case LessThan:
			case LessThanOrEqual:
			case Equal:
			case NotEqual:
			case Add:
			case Subtract:
			case Multiply:
			case Divide:
			case Modulo:
				return twoOperator(parent);
			case Not:
				// The parentheses make the negation cover a whole child such as "a and b".
				return "not (" + this.children.get(0).invoke(parent) + ")";
			case Condition:
				condition(parent);
				return null;
			case Identy:
				return this.value.toString();
			case Const:
				// A null constant yields null, which twoOperator turns into "is null" or "is not
				// null" for Equal and NotEqual.
				if(this.value==null){
					return null;
				}
				if(this.value instanceof String){
					// Single quotes are doubled, e.g. it's becomes 'it''s'.
					return "'" + ((String) this.value).replace("'", "''") + "'";
				}
				return this.value.toString();
			case Method:
				return method(parent);
			default:
				throw new RuntimeException("无效操作!" + this.type);
			}
		} catch (ExpressionException ex) {
			// Rethrown unchanged so that a nested failure keeps its innermost source and pos
			// instead of being wrapped again at every level.
			throw ex;
		} catch (Exception ex) {
			// 包装整个异常堆栈
			throw new ExpressionException(source,pos,ex);
		}
	}

	/**
	 * The children run against a temporary VirtualSubQuery. If none of them produced fields or
	 * groups, only the first child subquery is added to the parent, so this relies on at least one
	 * path having added a subquery.
	 */
	private String pathList(SubQuery parent) {
		VirtualSubQuery query = new VirtualSubQuery(this.delegate);
		// 执行每个path
		for(Expression expression :this.children){
			expression.invoke(query);
		}
		// 没有字段和分组时，直接使用第一个子查询
		if(query.fields.size()==0 && query.groups.size()==0){
			parent.Add(query.children.get(0));
		}else{
			parent.Add(query);
		}
		return "";
	}
	
	/**
	 * The new query is added to the parent before the children run, so attributes and conditions
	 * land on it rather than on the parent.
	 */
	private String path(SubQuery parent) {
		String name = (String) this.value;
		SubQuery query = new SubQuery(name,this.delegate);
		
		parent.Add(query);
		parent = query;
		for (Expression expression : this.children) {
			expression.invoke(parent);
		}
		return parent.getExpString();
	}

	// Alias(value,child)
	private void alias(SubQuery parent) {
		// 取得别名及表达式
		String name = (String) this.value;
		Expression exp = this.children.get(0);
		String str = (String) exp.invoke(parent);

		// A path has already added its own subquery, so no field is recorded for it.
		if (exp.type == ExpressionType.Path) {
			// path不需要别名
			return;
		}
		// Aggregates outside a VirtualSubQuery store their field in the parent's aggregate query.
		// group and order already filled their lists while exp was invoked.
		if (exp.type == ExpressionType.Method && isAggragate((String) exp.value) && !(parent instanceof VirtualSubQuery)) {
			SubQuery query = parent.getAggragateQuery(parent.entity,this.delegate);
			query.fields.put(name, str);
		}else if(exp.type == ExpressionType.Method && (exp.value.equals("group") || exp.value.equals("order"))){
			// 已经处理好了，不需要做什么了
		}else{
			parent.fields.put(name, str);
		}
	}

	private String twoOperator(SubQuery query) {
		Expression left = this.children.get(0);
		Expression right = this.children.get(1);
		String oLeft = (String) left.invoke(query);
		String oRight = (String) right.invoke(query);

		switch (type) {
		case And:
			return oLeft + " and " + oRight;
		case Or:
			// Or is parenthesized so that it keeps its grouping when joined by and.
			return "(" + oLeft + " or " + oRight + ")";
		case GreaterThan:
			return oLeft + ">" + oRight;
		case GreaterThanOrEqual:
			return oLeft + ">=" + oRight;
		case LessThan:
			return oLeft + "<" + oRight;
		case LessThanOrEqual:
			return oLeft + "<=" + oRight;
		case Equal:
			// Only a null right side gives the null test; e.g. x = null becomes "x is null ".
			if(oRight==null){
				return oLeft + " is null ";
			}
			return oLeft + "=" + oRight;
		case NotEqual:
			if(oRight==null){
				return oLeft + " is not null ";
			}
			return oLeft + "!=" + oRight;
		case Add:
			return oLeft + "+" + oRight;
		case Subtract:
			return oLeft + "-" + oRight;
		case Multiply:
			return oLeft + "*" + oRight;
		case Divide:
			return oLeft + "/" + oRight;
		case Modulo:
			return oLeft + "%" + oRight;
		default:
			throw new RuntimeException("不识别的算数操作符");
		}
	}

	private String method(SubQuery query) {
		String name = (String) this.value; 
		// Aggregate calls are moved to the parent's aggregate query, which is given the parent's
		// own condition list object, so both share the same conditions.
		if (isAggragate(name) && !(query instanceof VirtualSubQuery)) {
			SubQuery sub = query.getAggragateQuery(query.entity,this.delegate);
			sub.conditions = query.conditions;
			query = sub;
		}
		if (name.equals("group")) {
			// The cast requires the query to be a VirtualSubQuery; otherwise the
			// ClassCastException is wrapped by invoke.
			return group((VirtualSubQuery)query);
		}
		if (name.equals("order")) {
			return order(query);
		}
		String result = name + "(";
		String params = "";
		for (Expression expression : this.children) {
			String param = (String)expression.invoke(query);
			if(!params.equals("")){
				params += ",";
			}
			// Inside a VirtualSubQuery, arguments of calls other than count get the first child's
			// entity, ID and an underscore as a prefix; e.g. entity t, ID 3 and param amount give
			// t3_amount.
			if( query instanceof VirtualSubQuery  && !name.equals("count")){
				SubQuery child = query.children.get(0);
				params += child.entity + child.ID + "_" + param ;				
			}
			else{
				params += param; 
			}
		}
		result += params+")";
		return result;
	}

	private String group(VirtualSubQuery parent) {
		for (Expression expression : this.children) {
			String param = (String)expression.invoke(parent);
			parent.groups.add(param);
		}
		return "";
	}
	
	private String order(SubQuery parent) {
		for (Expression expression : this.children) {
			String param = (String)expression.invoke(parent);
			parent.orders.add(param);
		}
		return "";
	}

	private void condition(SubQuery parent) {
		Expression exp = this.children.get(0);
		String str = (String) exp.invoke(parent);
		parent.conditions.add(str);		
	}
	
	/**
	 * The check is true only for the exact, case-sensitive names sum, count, min and max.
	 */
	private boolean isAggragate(String name){
		if (!name.equals("sum") && !name.equals("count") && !name.equals("min") && !name.equals("max")) {
			return false;
		}
		return true;
	}

	public static Expression PathList(List<Expression> paths,String source, int pos) {
		Expression result = new Expression(ExpressionType.PathList,null,source,pos);
		result.children = paths;
		return result;
	}

	/**
	 * attrList itself becomes the children list and is extended in place, so attributes run before
	 * conditions.
	 */
	public static Expression Path(Object value, List<Expression> attrList, List<Expression> conditions,String source, int pos) {
		Expression result = new Expression(ExpressionType.Path,value,source,pos);
		result.children = attrList;
		result.children.addAll(conditions);
		return result;
	}

	public static Expression Condition(Expression value,String source, int pos) {
		Expression result = new Expression(ExpressionType.Condition,null,source,pos);
		result.children.add(value);
		return result;
	}

	/**
	 * With a null exp the Alias has no children, and alias() then fails on get(0).
	 */
	public static Expression Alias(Expression exp, String name,String source, int pos) {
		Expression result = new Expression(ExpressionType.Alias,name,source,pos);
		if(exp !=null){
			result.children.add(exp);
		}
		return result;
	}

	public static Expression Identy(String value,String source, int pos) {
		return new Expression(ExpressionType.Identy,value,source,pos);
	}

	public static Expression Const(Object value,String source, int pos) {
		return new Expression(ExpressionType.Const,value,source,pos);
	}

	public static Expression OneOperator(ExpressionType type, Expression value,String source, int pos) {
		Expression result = new Expression(type,null,source,pos);
		result.children.add(value);
		return result;
	}

	public static Expression TwoOperator(ExpressionType type, Expression left,
			Expression right,String source, int pos) {
		Expression result = new Expression(type,null,source,pos);
		result.children.add(left);
		result.children.add(right);
		return result;
	}

	public static Expression Method(String name, List<Expression> params,String source, int pos) {
		Expression result = new Expression(ExpressionType.Method,name,source,pos);
		result.children = params;
		return result;
	}

}

/*
 * Runs a compiled expression tree against Hibernate. invoke marks every node with this delegate,
 * takes the factory's current session when none was set, lets the tree fill a RootSubQuery, and
 * then runs that root. objectNames holds the caller's parameters, and executed records subqueries
 * by ID through putQuery.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

// 委派执行Hibernate查询过程.
// 一个委派对应一个表达式，表达式编译成的查询由委派执行。
public class Delegate {

	public Session session = null;

	public Map<String, Object> objectNames = new HashMap<String, Object>();

	public List<SubQuery> executed = new ArrayList<SubQuery>();

	private Expression exp;

	public Delegate(Expression exp) {
		this.exp = exp;
	}

	/** 执行委派 */
	public Object invoke(SessionFactory factory) {
		return invoke(new HashMap<String, Object>(), factory);
	}

	/** 执行委派  */
	public Object invoke(Map<String, Object> params, SessionFactory factory) {
		// The map is replaced, not merged, so parameters from an earlier call are dropped.
		objectNames = params;
		// 为当前表达式对象所有子元素增加委派对象
		putDelegate(exp);
		if (this.session == null) {
			this.session = factory.getCurrentSession();
		}
		// 创建根查询并执行表达式
		RootSubQuery root = new RootSubQuery(this);
		exp.invoke(root);

		// 执行形成好的查询对象
		return root.run(this.session);
	}

	private void putDelegate(Expression parent) {
		parent.delegate = this;
		for (Expression child : parent.children) {
			if (child == null) {
				continue;
			}
			this.putDelegate(child);
		}
	}

	public Expression GetExpression() {
		return this.exp;
	}

	/**
	 * Matches by ID, not by identity, so two SubQuery objects with equal IDs count as one.
	 */
	public boolean contains(SubQuery query) {
		for (SubQuery sub : executed) {
			if (sub.ID == query.ID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the whole subquery tree depth first, so children are visited even when their parent
	 * was already recorded.
	 */
	public void putQuery(SubQuery query) {
		if (!contains(query)) {
			executed.add(query);
		}
		for (SubQuery q : query.children) {
			this.putQuery(q);
		}
	}
}

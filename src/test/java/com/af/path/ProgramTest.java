/*
 * Tests parsing, and evaluation through a shared session factory, by comparing returned JSON with
 * expected rows. The factory is built once per class. Each test runs in a fresh transaction that
 * is rolled back afterwards, so tests cannot see each other's changes.
 */
package com.af.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// 在示例的映射和数据上（src/test/resources）调用库，检查返回的JSON
public class ProgramTest {

	private static SessionFactory factory;

	@BeforeClass
	public static void open() {
		factory = Example.factory();
	}

	@AfterClass
	public static void close() {
		factory.close();
	}

	@Before
	public void begin() {
		factory.getCurrentSession().beginTransaction();
	}

	@After
	public void rollback() {
		factory.getCurrentSession().getTransaction().rollback();
	}

	private static JSONArray run(String source) {
		// Assumes invoke returns a JSONArray; any other result type throws ClassCastException.
		return (JSONArray) new Program(source).parse().invoke(factory);
	}

	private static void assertRows(String expected, String source) {
		JSONArray actual = run(source);
		// Expected rows use lenient JSON (unquoted keys, single quotes); similar ignores key
		// order.
		assertTrue(source + " gave " + actual, new JSONArray(expected).similar(actual));
	}

	@Test
	public void parse() {
		// The path node holds the table name, child 0 the alias list and child 1 the condition.
		Expression exp = new Program("t_user[age>35].(name)").parse().GetExpression();
		assertEquals(ExpressionType.Path, exp.type);
		assertEquals("t_user", exp.value);
		assertEquals(ExpressionType.Alias, exp.children.get(0).type);
		assertEquals(ExpressionType.Condition, exp.children.get(1).type);
		assertEquals(ExpressionType.GreaterThan, exp.children.get(1).children.get(0).type);
		RuntimeException e = assertThrows(RuntimeException.class, () -> new Program("t_user.(name").parse());
		// An unclosed paren fails at end of input, so the marker follows the whole source.
		assertTrue(e.getMessage(), e.getMessage().endsWith("t_user.(name <- "));
		assertEquals(ExpressionType.Path, new Program("t_user.(name) //c").parse().GetExpression().type);
	}

	@Test
	public void rows() {
		// userid is always returned; bob and carol are 40, so age+1 gives next 41.
		assertRows("[{userid:2,name:'bob',next:41},{userid:3,name:'carol',next:41}]", "t_user[age>35].(name, age+1 next)");
		assertRows("[{userid:2},{userid:3}]", "t_user[age>35]");
	}

	@Test
	public void toOne() {
		assertRows("[{id:10,amount:5,user:{userid:1,name:'alice'}},{id:11,amount:7,user:{userid:1,name:'alice'}},"
				+ "{id:12,amount:9,user:{userid:2,name:'bob'}}]", "t_order.(amount, user.(name))");
		JSONArray users = run("t_user.(name, profile.(bio))");
		assertEquals("hello", users.getJSONObject(0).getJSONObject("profile").get("bio"));
		// User 2 has no profile, so the key stays with a null value.
		assertTrue(users.getJSONObject(1).isNull("profile"));
		assertTrue(users.getJSONObject(1).has("profile"));
		JSONArray orders = run("t_order.(amount, user.(name, addrs.(city)))");
		// Orders 10 and 11 both belong to alice, who has two addrs.
		assertEquals(2, orders.getJSONObject(0).getJSONObject("user").getJSONArray("addrs").length());
		assertEquals(2, orders.getJSONObject(1).getJSONObject("user").getJSONArray("addrs").length());
	}

	@Test
	public void set() {
		assertRows("[{userid:1,name:'alice',orders:[{id:10,amount:5},{id:11,amount:7}]},"
				+ "{userid:2,name:'bob',orders:[{id:12,amount:9}]},{userid:3,name:'carol',orders:[]}]",
				"t_user.(name, orders.(amount))");
	}

	@Test
	public void aggregate() {
		// alice's amounts 5 and 7 leave one above 5; carol, with no orders, gets null rather than
		// 0.
		assertRows("[{userid:1,name:'alice',n:1},{userid:2,name:'bob',n:1},{userid:3,name:'carol',n:null}]",
				"t_user.(name, orders[amount>5].(count(id) n))");
	}

	@Test
	public void group() {
		// The second projection groups the first's rows: one user aged 30, two aged 40.
		assertRows("[{age:30,n:1},{age:40,n:2}]", "t_user.(name, age).(group(age), count(*) n)");
	}

	@Test
	public void order() {
		assertRows("[{userid:2,name:'bob',age:40},{userid:3,name:'carol',age:40},{userid:1,name:'alice',age:30}]",
				"t_user.(name, age, order(age_desc))");
	}

	@Test
	public void twoSets() {
		assertRows("[{userid:1,name:'alice',orders:[{id:10,amount:5},{id:11,amount:7}],addrs:[{id:20,city:'paris'},{id:21,city:'rome'}]},"
				+ "{userid:2,name:'bob',orders:[{id:12,amount:9}],addrs:[]},{userid:3,name:'carol',orders:[],addrs:[]}]",
				"t_user.(name, orders.(amount), addrs.(city))");
	}

	@Test
	public void failureWhileBuilding() {
		ExpressionException e = assertThrows(ExpressionException.class, () -> run("t_user.(name, nosuch.(x))"));
		assertTrue(e.getMessage(), e.getMessage().contains(" <- "));
	}

	@Test
	public void conditions() {
		assertRows("[{userid:2,name:'bob'}]", "t_user[(age=30 or age=40) and name='bob'].(name)");
		// This evaluates as name='bob' and (age=30 or age=40), since carol (age 40) is excluded.
		assertRows("[{userid:2,name:'bob'}]", "t_user[name='bob' and age=30 or age=40].(name)");
		// alice (30): -60+100=40, 30/3=10, 30%7=2; bob (40) gives 20.
		assertRows("[{userid:1,name:'alice'}]", "t_user[-age*2+100 = 40 and age/3 <= 10 and age%7 > 1].(name)");
		assertRows("[]", "t_user[name = null].(name)");
		assertRows("[{userid:1,name:'alice'}]", "t_user[not age>35].(name)");
		// Braces in a string insert the column, so only bob's row yields 'bob!'.
		assertRows("[{userid:2,name:'bob'}]", "t_user['{name}!' = 'bob!'].(name)");
		// carol: 40-1=39 and userid 3 pass; bob's userid 2 fails.
		assertRows("[{userid:3,name:'carol'}]", "t_user[name != null and age-1 >= 39 and userid>2].(name)");
	}
}

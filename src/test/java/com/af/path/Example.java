/*
 * Parses and runs each command-line argument as an expression, printing the argument and then
 * either its result or the error message.
 */
package com.af.path;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

// 示例：对每个命令行参数，打印表达式及其查询结果（H2内存库，见hibernate.cfg.xml）
public class Example {

	public static SessionFactory factory() {
		return new Configuration().configure().buildSessionFactory();
	}

	public static void main(String[] args) {
		SessionFactory factory = factory();
		for (String arg : args) {
			System.out.println(arg);
			// Each argument gets its own transaction, rolled back in finally, so nothing is ever
			// committed.
			factory.getCurrentSession().beginTransaction();
			try {
				System.out.println(new Program(arg).parse().invoke(factory));
			} catch (RuntimeException e) {
				System.out.println(e.getMessage());
			} finally {
				factory.getCurrentSession().getTransaction().rollback();
			}
		}
		factory.close();
	}
}

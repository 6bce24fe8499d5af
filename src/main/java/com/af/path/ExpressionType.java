package com.af.path;

// 表达式操作类型
public enum ExpressionType {

	// 逻辑运算
	And,Or,Not,
	// 比较运算
	GreaterThan, GreaterThanOrEqual, LessThan,LessThanOrEqual, Equal, NotEqual,  
	// 算术运算
	Add, Subtract, Multiply, Divide, Modulo,
	// 库函数
	Method,
	// Where条件
	Condition,
	// 别名
	Alias,
	// 标识符
	Identy,
	// 常量
	Const,
	// 路径列表
	PathList,
	// 路径
	Path,
	
}

/*
 * Turns a path-query source string into a compiled Delegate by recursive descent: GetToken lexes
 * Source on demand, the parser methods build Expression trees through the Expression factories,
 * and parse compiles the tree returned by Logic. Precedence rises from Logic (not, and, or)
 * through Compare, Math (+, -), Mul (*, /, %) and UnarySub to Item, and Item reaches paths, method
 * calls, conditions and attribute lists through PathList and ObjectName. All methods share pos,
 * the lexer's place in Source, and _tokens, where a method offers back a token it read but cannot
 * use. Quoted text switches the lexer into string mode, with inString and the inStrings stack
 * tracking nested {expression} parts.
 */
package com.af.path;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

public class Program {
	public Program(String _source){
		// Text from any "--" to the end of its line is removed first, quoted text included, so
		// GetToken never sees it.
		Source=_source.replaceAll("--[^\n]*", "");
	}
	public String Source;
	/**
	 * One-token lookahead: a parser method offers back the token it read but cannot use, and
	 * GetToken polls this queue before lexing anything new.
	 */
	private Queue<Token> _tokens =new LinkedList<Token>();
	/**
	 * Index of the next unread character of Source; GetExceptionMessage marks errors here, which
	 * can lie past a token still waiting in _tokens.
	 */
	private int pos;
	/**
	 * True while GetToken is between quotes and returns raw text; inStrings saves the outer mode
	 * when a quote or '{' is entered and gives it back at '}' or at the end of a literal.
	 */
	private boolean inString;
	private Stack<Boolean> inStrings=new Stack<Boolean>();
	
	/**
	 * Parses one Logic expression and compiles it; tokens left after it are not read.
	 */
	public Delegate parse(){
		return Logic().Compile();
	}
	/**
	 * After a '.', either one identifier, which may carry its own conditions or attributes and is
	 * aliased by its own name (e.g. "a.b" gives [b aliased b]), or a parenthesised comma list of
	 * Alias entries such as "(b, c+1 total)"; anything else throws.
	 */
	private List<Expression> AttrList(){
		List<Expression> result=new ArrayList<Expression>();
		Token t=GetToken();
		if(t.Type ==TokenType.Identy){
			String name=(String) t.Value;
			Expression exp=ObjectName(name);
			exp=Expression.Alias(exp,name,Source,pos);
			result.add(exp);
			return result;
		}else if(t.Type ==TokenType.Oper && t.Value.equals("(")){
			Expression expression=Alias();
			result.add(expression);
			t=GetToken();
			while(t.Type ==TokenType.Oper && t.Value.equals(",")){
				expression=Alias();
				result.add(expression);
				t=GetToken();
			}
			if(t.Type ==TokenType.Oper && t.Value.equals(")")){
				return result;
			}
			else throw new RuntimeException(GetExceptionMessage("属性列表必须以)结束!"+t));
		}
		throw new RuntimeException(GetExceptionMessage("属性列表必须以(或者标识符开始!"+t));
	}
	/**
	 * An explicit alias is an identifier right after the expression; without one the token is
	 * offered back and only order/group method calls, Path, PathList and Identy expressions fall
	 * back to their own value as name, so "c+1" with no name throws.
	 */
	private Expression Alias(){
		Expression exp=Logic();
		Token t=GetToken();
		if(t.Type ==TokenType.Identy){
			String name=(String) t.Value;
			return Expression.Alias(exp,name,Source,pos);
		}
		_tokens.offer(t);
		if(exp.type==ExpressionType.Method && (exp.value.equals("order")||exp.value.equals("group")))
			return Expression.Alias(exp,(String)exp.value,Source,pos);
		if(exp.type==ExpressionType.Path){
			return Expression.Alias(exp,(String)exp.value,Source,pos);
		}
		if(exp.type==ExpressionType.PathList){
			return Expression.Alias(exp,(String)exp.value,Source,pos);
		}
		if(exp.type==ExpressionType.Identy){
			return Expression.Alias(exp,(String)exp.value,Source,pos);
		}
		throw new RuntimeException(GetExceptionMessage("表达式必须起别名!"+t));
	}
	/**
	 * A leading "not" negates the whole rest, so "not a and b" is Not(a and b). The right side of
	 * and/or is parsed by a recursive Logic call, so "a and b or c" becomes And(a, Or(b, c)).
	 */
	private Expression Logic(){
		Token t=GetToken();
		if(t.Type ==TokenType.Identy && t.Value.equals("not")){
			Expression exp=Logic();
			return Expression.OneOperator(ExpressionType.Not,exp,Source,pos);
		}
		_tokens.offer(t);
		Expression v= Compare();
		t = GetToken();
		while (t.Type ==TokenType.Identy && (t.Value.equals("and") || t.Value.equals("or"))) {
			Expression exp = Logic();
			if (t.Value.equals("and")) {
				v=Expression.TwoOperator(ExpressionType.And,v,exp,Source,pos);
			} else {
				v=Expression.TwoOperator(ExpressionType.Or,v,exp,Source,pos);
			}
			t = GetToken();
		}
		this._tokens.offer(t);
		return v;
	}
	/**
	 * At most one comparison is taken before returning, so in "a<b<c" the second "<" is left for
	 * the caller.
	 */
	private Expression Compare() {
		Expression left = Math();
		Token t = GetToken();
		if (t.Type ==TokenType.Oper
				&& (t.Value.equals(">") || t.Value.equals(">=")
						|| t.Value.equals("<") || t.Value.equals("<="))) {
			Expression rExp = Math();
			if (t.Value.equals(">")) {
				return Expression.TwoOperator(ExpressionType.GreaterThan, left, rExp,Source,pos);
			} else if (t.Value.equals(">=")) 
				return Expression.TwoOperator(ExpressionType.GreaterThanOrEqual, left, rExp,Source,pos);
			else if (t.Value.equals("<")) {
				return Expression.TwoOperator(ExpressionType.LessThan, left, rExp,Source,pos);
			} else if (t.Value.equals("<=")) 
				return Expression.TwoOperator(ExpressionType.LessThanOrEqual, left, rExp,Source,pos);
		} else if (t.Type ==TokenType.Oper	&& (t.Value.equals("=") || t.Value.equals("!="))) {
			Expression rExp = Math();
			if (t.Value.equals("=")) {
				return Expression.TwoOperator(ExpressionType.Equal, left, rExp,Source,pos);
			} else if (t.Value.equals("!=")) 
				return Expression.TwoOperator(ExpressionType.NotEqual, left, rExp,Source,pos);
		}
		this._tokens.offer(t);
		return left;
	}
	/**
	 * Left-associative: "a-b-c" folds into Subtract(Subtract(a,b),c) because each new operand is
	 * combined with the running v.
	 */
	private Expression Math() {
		Expression v= Mul();
		Token t = GetToken();
		while (t.Type ==TokenType.Oper	&& (t.Value.equals("+") || t.Value.equals("-"))) {
			Expression r= Mul();
			if (t.Value.equals("+")) {
				v= Expression.TwoOperator(ExpressionType.Add, v, r,Source,pos);
			} else {
				v= Expression.TwoOperator(ExpressionType.Subtract, v, r,Source,pos);
			}
			t = GetToken();
		}
		this._tokens.offer(t);
		return v;
	}
	/**
	 * Same left fold for *, / and %; operands come from UnarySub, so these bind tighter than + and
	 * -.
	 */
	private Expression Mul() {
		Expression v=UnarySub();
		Token t = GetToken();
		while (t.Type ==TokenType.Oper && (t.Value.equals("*") || t.Value.equals("/") || t.Value.equals("%"))) {
			Expression r=UnarySub();
			if (t.Value.equals("*")) {
				v=Expression.TwoOperator(ExpressionType.Multiply,v,r,Source,pos);
			} else if (t.Value.equals("/")) {
				v=Expression.TwoOperator(ExpressionType.Divide,v,r,Source,pos);
			} else{
				v=Expression.TwoOperator(ExpressionType.Modulo,v,r,Source,pos);
			}
			t = GetToken();
		}
		this._tokens.offer(t);
		return v;
	}
	/**
	 * A leading minus is rewritten as subtraction from zero; its operand is a single Item, so
	 * "-a*b" becomes Multiply(Subtract(0,a), b).
	 */
	private Expression UnarySub(){
		Token t=GetToken();
		if(t.Type==TokenType.Oper&& t.Value.equals("-") ){
			Expression r=Item();
			Expression value= Expression.Const(0,Source,pos);
			return Expression.TwoOperator(ExpressionType.Subtract, value, r,Source,pos);
		}else{
			_tokens.offer(t);
			return Item();
		}
	}
	/**
	 * Operands: a bracketed Logic, a number or boolean literal, a path starting with an
	 * identifier, a lone "*" kept as a constant, a quoted string, or null; any other token throws
	 * with its text.
	 */
	private Expression Item() {
		Token t = GetToken();
		if (t.Type ==TokenType.Oper && t.Value.equals("(")) {
			Expression result= Logic();
			t = GetToken();
			if (t.Type ==TokenType.Oper && t.Value.equals(")"))
				return result;
			else
				throw new RuntimeException(GetExceptionMessage("括号不匹配"));
		} else if (t.Type ==TokenType.Int || t.Type ==TokenType.Double || t.Type ==TokenType.Bool) {
			return Expression.Const(t.Value,Source,pos);
		} else if (t.Type ==TokenType.Identy) {
			String objName=(String) t.Value;
			return PathList(objName);
		} else if (t.Type ==TokenType.Oper && t.Value.equals("*")) 
			return Expression.Const(t.Value,Source,pos);
		else if(t.Type ==TokenType.Oper &&t.Value.equals("'")) 
			return StringUnion();
		else if(t.Type ==TokenType.Null)
			return Expression.Const(null,Source,pos);
		else{
			throw new RuntimeException(GetExceptionMessage("单词类型错误，"+t));
		}
	}
	/**
	 * Called after the opening quote, with the lexer in string mode: text chunks become constants
	 * and each {expression} is parsed with Logic, e.g. 'a{x}b' gives concat(a, x, b). A literal
	 * that is one text chunk comes back as that constant alone. GetToken consumes the closing
	 * quote with the last chunk, so the next token ends the loop and is offered back.
	 */
	private Expression StringUnion(){
		Token t=GetToken();
		// 字符串中的{表达式}与前后文字用concat连接
		List<Expression> parts=new ArrayList<Expression>();
		while(t.Type ==TokenType.String || (t.Type ==TokenType.Oper && t.Value.equals("{"))){
			if(t.Type ==TokenType.String){
				parts.add(Expression.Const(t.Value,Source,pos));
			}else{
				parts.add(Logic());
				t=GetToken();
				if(!(t.Type ==TokenType.Oper && t.Value.equals("}")))
					throw new RuntimeException(GetExceptionMessage("表达式必须以}结束!"+t));
			}
			t=GetToken();
		}
		if(parts.size()==0){
			throw new RuntimeException(GetExceptionMessage("必须是字符串!"+t));
		}
		_tokens.offer(t);
		if(parts.size()==1 && parts.get(0).type==ExpressionType.Const) return parts.get(0);
		return Expression.Method("concat",parts,Source,pos);
	}
	/**
	 * Each segment after the first is parsed by ObjectName under the placeholder name "_"; a bare
	 * Identy "_" means no segment followed and ends the loop, otherwise that expression's children
	 * join the list. A single segment is returned unwrapped.
	 */
	private Expression PathList(String name){
		List<Expression> pathList=new ArrayList<Expression>();
		Expression oneExp=ObjectName(name);
		pathList.add(oneExp);
		Expression objExp=ObjectName("_");
		while(!(objExp.type==ExpressionType.Identy && objExp.value.equals("_"))){
			pathList.addAll(objExp.children);
			objExp=ObjectName("_");
		}
		if(pathList.size()==1) return pathList.get(0);
		return Expression.PathList(pathList,Source,pos);
	}
	/**
	 * A '(' right after the name makes a method call; otherwise [..] conditions and an optional
	 * '.' attribute list make a Path, and a name with neither stays a plain Identy.
	 */
	private Expression ObjectName(String name){
		Token n=GetToken();
		if(n.Type ==TokenType.Oper && n.Value.equals("(")){
			return MethodCall(name);
		}else{
			_tokens.offer(n);
			List<Expression> conditions=condition();
			Expression result = null;
			n=GetToken();
			if(n.Type ==TokenType.Oper && n.Value.equals(".")){
				List<Expression> attrList=AttrList();
				result=Expression.Path(name, attrList, conditions,Source,pos);
			}
			else{
				_tokens.offer(n);
				// 有条件而没有属性列表时，仍是带条件的路径
				result=conditions.size()==0?Expression.Identy(name,Source,pos):Expression.Path(name,new ArrayList<Expression>(),conditions,Source,pos);
			}
			return result;
		}
	}
	/**
	 * Collects consecutive [logic] blocks, e.g. "a[x>1][y]" gives two Conditions; a block not
	 * closed by ']' throws.
	 */
	private List<Expression> condition() {
		List<Expression> conditions = new ArrayList<Expression>();
		Token t = GetToken();
		while (t.Type ==TokenType.Oper && t.Value.equals("[")) {
			Expression logic=Logic();
			conditions.add(Expression.Condition(logic, Source,pos));
			t = GetToken();
			if (t.Type ==TokenType.Oper && t.Value.equals("]")) {
				t = GetToken();
			} else
				throw new RuntimeException(GetExceptionMessage("条件必须以]结束!" + t));
		}
		this._tokens.offer(t);
		return conditions;
	}
	/**
	 * An immediate ')' gives a call with no parameters; otherwise Params reads the arguments and a
	 * closing ')' is required.
	 */
	private Expression MethodCall(String name){
		Token t=GetToken();
		if(t.Type ==TokenType.Oper && t.Value.equals(")")){
			List<Expression> params=new ArrayList<Expression>();
			return Expression.Method(name,params,Source,pos);
		}else{
			_tokens.offer(t);
			List<Expression> params= Params();
			t=GetToken();
			if(t.Type ==TokenType.Oper && t.Value.equals(")"))
				return Expression.Method(name,params,Source,pos);
			else throw new RuntimeException(GetExceptionMessage("函数调用括号不匹配"));
		}
	}
	/**
	 * One or more comma-separated Logic expressions; the token ending the list is offered back for
	 * MethodCall to check.
	 */
	private List<Expression> Params(){
		List<Expression> result=new ArrayList<Expression>();
		result.add(Logic());
		Token t=GetToken();
		while(t.Type ==TokenType.Oper && t.Value.equals(",")){
			result.add(Logic());
			t=GetToken();
		}
		_tokens.offer(t);
		return result;
	}
	/**
	 * Appends the source with " <- " inserted at pos, e.g. Source "ab" at pos 1 gives "a <- b".
	 */
	private String GetExceptionMessage(String msg){
		String result=Source.substring(0,pos)+" <- "+Source.substring(pos,Source.length());
		return msg+", "+result;
	}
	/**
	 * Start position of the next token without consuming it: the token is queued in _tokens if
	 * none is already waiting.
	 */
	private int GetStart(){
		if(_tokens.size()>0)
			return this._tokens.element().StartPos;
		Token t = GetToken();
		this._tokens.add(t);
		return t.StartPos;
	}
	/**
	 * Queued tokens come first; otherwise lexing starts at pos. In string mode raw text is
	 * returned, else blanks and // comments are skipped and End, a number, an identifier or
	 * keyword, or an operator is returned.
	 */
	public Token GetToken(){
	    if(_tokens.size()!=0){
	    	return _tokens.poll();
	    }
	    int sPos = pos;
	    if (pos < Source.length()) {
			// A '{' is checked before the string scan, so inside a literal it opens an embedded
			// expression: the current mode is saved and ordinary lexing resumes.
			if (Source.charAt(pos) == '{') {
				inStrings.push(inString);
				inString=false;
				String str = Source.substring(pos, pos + 1);
				pos = pos + 1;
				return new Token(TokenType.Oper, str,sPos);
			}
		}
		if (inString) {
			int startPos = pos;
			// Text runs to the next '{', quote or '}'; stopping at anything but '{' ends the
			// literal and restores the saved mode.
			while (pos < Source.length() && Source.charAt(pos) != '{'
					&& Source.charAt(pos) != '\''&& Source.charAt(pos) != '}') {
				pos = pos + 1;
			}
			if(pos>=Source.length() || Source.charAt(pos) != '{')
				inString = inStrings.pop();
			Token t = new Token(TokenType.String, Source.substring(startPos, pos),sPos);

			// The closing quote is skipped here, so it never becomes a token of its own.
			if (pos < Source.length() && Source.charAt(pos) == '\'') pos = pos + 1;
	
			return t;
		}
  	 //跳过所有空格
   	while((pos<Source.length()&&(Source.charAt(pos)==' '|| Source.charAt(pos)=='\n'||Source.charAt(pos)=='\t')) || //空格
   			(pos < Source.length() - 1 && Source.charAt(pos) == '/' && Source.charAt(pos+1) == '/')){//注释
   		// Blanks are spaces, newlines and tabs; otherwise a "//" comment is skipped through its
   		// newline.
   		if (pos < Source.length()&&(Source.charAt(pos) == ' '|| Source.charAt(pos) == '\n'|| Source.charAt(pos) =='\t'))
			pos = pos + 1;
		else {
			pos = pos + 2;
			while (pos < Source.length() && Source.charAt(pos) != '\n')
				pos = pos + 1;
			if (pos < Source.length())
				pos = pos + 1;
		}
   	}
		//判断结束
		if (pos == Source.length()) {
			return new Token(TokenType.End, null,sPos);
		}
		// Digits with a '.' part become a BigDecimal Double, e.g. "2.50"; plain digits become an
		// Int via Integer.parseInt, which throws above 2147483647.
		if (Source.charAt(pos) >= '0' && Source.charAt(pos) <= '9') {
			int oldPos = pos;
			while (pos < Source.length() && Source.charAt(pos) >= '0'&& Source.charAt(pos) <= '9') {
				pos = pos + 1;
			}
			if (pos < Source.length() && Source.charAt(pos) == '.') {
				pos = pos + 1;
				while (pos < Source.length() && Source.charAt(pos) >= '0'
						&& Source.charAt(pos) <= '9') {
					pos = pos + 1;
				}
				String str = Source.substring(oldPos, pos);
				return new Token(TokenType.Double, new BigDecimal(str),sPos);
			} else {
				String str = Source.substring(oldPos, pos);
				return new Token(TokenType.Int, Integer.parseInt(str),sPos);
			}
		} else if ((Source.charAt(pos) >= 'a' && Source.charAt(pos) <= 'z')
				|| (Source.charAt(pos) >= 'A' && Source.charAt(pos) <= 'Z')
				|| Source.charAt(pos) == '_') {
			int oldPos = pos;
			while (pos < Source.length()
					&& ((Source.charAt(pos) >= 'a' && Source.charAt(pos) <= 'z')
							|| (Source.charAt(pos) >= 'A' && Source.charAt(pos) <= 'Z')
							|| (Source.charAt(pos) >= '0' && Source.charAt(pos) <= '9') || Source
							.charAt(pos) == '_'))
				pos = pos + 1;
			// true/false become Bool and null becomes Null; these and identifiers record oldPos,
			// the first letter, while other tokens record sPos, taken before blanks were skipped.
			String str = Source.substring(oldPos, pos);
			if (str.equals("false") || str.equals("true")) {
				return new Token(TokenType.Bool, Boolean.parseBoolean(str),sPos);
			} else if(str.equals("null")){
				return new Token(TokenType.Null, null,oldPos);
			}else{
				return new Token(TokenType.Identy, str,oldPos);
			}
		} else if ((Source.charAt(pos) == '&' && Source.charAt(pos + 1) == '&')||
				(Source.charAt(pos) == '|' && Source.charAt(pos + 1) == '|')) {
			String str = Source.substring(pos, pos + 2);
			pos = pos + 2;
			return new Token(TokenType.Oper, str,sPos);
		} else if (Source.charAt(pos) == '+' || Source.charAt(pos) == '-' || Source.charAt(pos) == '*'
				|| Source.charAt(pos) == '/'|| Source.charAt(pos) == '%'
				|| Source.charAt(pos) == '>'|| Source.charAt(pos) == '<'|| Source.charAt(pos) == '!') {
			// A following '=' makes a two-character operator such as ">=", "<=" or "!=".
			if (pos < Source.length() && Source.charAt(pos + 1) == '=') {
				String str = Source.substring(pos, pos + 2);
				pos = pos + 2;
				return new Token(TokenType.Oper, str,sPos);
			} else {
				String str = Source.substring(pos, pos + 1);
				pos = pos + 1;
				return new Token(TokenType.Oper, str,sPos);
			}
		} else if (Source.charAt(pos) == '=') {
			// '=' pairs with a second '=' or '>' to give "==" or "=>", otherwise it stays single.
			if (pos < Source.length()
					&& (Source.charAt(pos + 1) == '=' || Source.charAt(pos + 1) == '>')) {
				String str = Source.substring(pos, pos + 2);
				pos = pos + 2;
				return new Token(TokenType.Oper, str,sPos);
			} else {
				String str = Source.substring(pos, pos + 1);
				pos = pos + 1;
				return new Token(TokenType.Oper, str,sPos);
			}
		} else if (Source.charAt(pos) == '('|| Source.charAt(pos) == ')'|| Source.charAt(pos) == ','
				|| Source.charAt(pos) == ';'|| Source.charAt(pos) == '.'|| Source.charAt(pos) == ':'
				|| Source.charAt(pos) == '@'|| Source.charAt(pos) == '\''|| Source.charAt(pos) == '{'
				||Source.charAt(pos) == '}'|| Source.charAt(pos) == '['|| Source.charAt(pos) == ']') {
			// A quote saves the current mode and enters string mode; in this branch '{' and '}'
			// change mode only while inStrings holds a saved one.
			if(Source.charAt(pos) == '\'') {
				inStrings.push(inString);
				inString=true;
			}
			if(Source.charAt(pos) == '{' && inStrings.size()!=0){
				inStrings.push(inString);
				inString=false;				
			}
			if(Source.charAt(pos) == '}' && inStrings.size()!=0){
				inString=inStrings.pop();
			}
			String str = Source.substring(pos, pos + 1);
			pos = pos + 1;
			return new Token(TokenType.Oper, str,sPos);
		} else {
			throw new RuntimeException(GetExceptionMessage("无效单词：" + Source.charAt(pos)));
		}
	}
}

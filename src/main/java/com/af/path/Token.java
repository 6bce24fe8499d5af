/*
 * Holds one lexed word: its kind, its value and its start offset in the source text.
 */
package com.af.path;

// 词法分析得到的单词
public class Token {

	public TokenType Type;

	public Object Value;

	public int StartPos;

	public Token(TokenType type, Object value, int startPos) {
		this.Type = type;
		this.Value = value;
		this.StartPos = startPos;
	}

	@Override
	public String toString() {
		return "Type: " + Type + ", Value: " + Value;
	}
}

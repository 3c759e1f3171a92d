/*
 * Pretty-prints JSON-like text in one pass, copying every character and adding newlines and
 * four-space indents around object braces and after commas outside arrays. A stack records whether
 * each open bracket began an object or an array, and its depth is the indent level. Two quote
 * flags track whether the scan is inside a double- or single-quoted string, where structural
 * characters are copied unchanged. All of this state lives in the instance and is not reset
 * between calls, so leftovers from one input carry into the next.
 */
package com.quavenor.util;

import java.util.Stack;

public class JsonFormatter {

	protected static final String SPACE = " ";
	protected static final int DEFAULT_INDENT = 0;
	protected static final String INDENT = "    ";

	public enum JsonContextType {
		Object, Array;
	}

	private boolean inDoubleString = false;
	private boolean inSingleString = false;
	private boolean inVariableAssignment = false;
	private char prevChar = '\0';
	/**
	 * Innermost open bracket on top; its size is the indent count.
	 */
	private Stack<JsonContextType> context = new Stack<JsonContextType>();

	/**
	 * Formats the input string and writes the formatted json to a output.
	 * 
	 * @param input
	 *            The text to format.
	 * @param output
	 *            Where to write output to.
	 */
	public void format(String input, StringBuilder output) {
		int inputLength = input.length();
		for (int i = 0; i < inputLength; ++i) {
			char c = input.charAt(i);
			switch (c) {
			case '{':
				if (!inString()) {
					// An object after a colon or nested in another object starts on its own
					// indented line; directly inside an array it stays on the current line.
					if (inVariableAssignment || (context.size() > 0 && context.peek() != JsonContextType.Array)) {
						output.append("\n");
						buildIndents(context.size(), output);
					}

					output.append(c);
					context.push(JsonContextType.Object);
					output.append("\n");
					buildIndents(context.size(), output);
				} else {
					output.append(c);
				}
				break;
			case '}':
				if (!inString()) {
					output.append("\n");
					// Popping before indenting puts the closing brace at its opening brace's
					// level; an unmatched '}' makes pop throw EmptyStackException.
					context.pop();
					buildIndents(context.size(), output);
					output.append(c);
				} else {
					output.append(c);
				}
				break;
			case '[':
				output.append(c);
				if (!inString()) {
					context.push(JsonContextType.Array);
				}
				break;
			case ']':
				if (!inString()) {
					output.append(c);
					context.pop();
				} else {
					output.append(c);
				}
				break;
			case ':':
				if (!inString()) {
					inVariableAssignment = true;
					output.append(SPACE);
					output.append(c);
					output.append(SPACE);
				} else {
					output.append(c);
				}
				break;
			case ',':
				output.append(c);
				if (!inString() && context.peek() != JsonContextType.Array) {
					buildIndents(context.size(), output);
					output.append("\n");
					buildIndents(context.size(), output);
					inVariableAssignment = false;
				}
				break;
			case '\"':
				// A quote right after a backslash is treated as escaped and does not toggle the
				// flag.
				if (!inSingleString && prevChar != '\\') {
					inDoubleString = !inDoubleString;
				}
				output.append(c);
				break;
			case '\'':
				if (!inDoubleString && prevChar != '\\') {
					inSingleString = !inSingleString;
				}
				output.append(c);
				break;
			case '=':
				output.append(c);
				break;
			default:
				output.append(c);
			}
			prevChar = c;

		}
	}

	protected void buildIndents(int indents, StringBuilder output) {
		indents += DEFAULT_INDENT;
		while (indents > 0) {
			output.append(INDENT);
			--indents;
		}
	}

	boolean inString() {
		return inDoubleString || inSingleString;
	}

}

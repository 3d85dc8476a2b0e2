package com.zenlabex.ncmeter;

/**
 * Line counts of one function, FLOC = ELOC + CLOC + BLOC.
 */
public class NCMMethodLOCData {
	// all lines of the function
	public int floc = 0;
	// lines holding code, with or without a comment on them
	public int eloc = 0;
	// lines holding comment text and no code
	public int cloc = 0;
	// empty or whitespace-only lines, inside a block comment too
	public int bloc = 0;

	/**
	 * Counts lines beginLine to endLine (numbered from 1) of the parsed file's lines. A comment
	 * marker inside a string or char literal is code.
	 */
	public NCMMethodLOCData(String[] lines, int beginLine, int endLine) {
		boolean inBlockComment = false;

		for (int ln = beginLine; ln <= endLine; ln++) {
			String line = lines[ln - 1];
			boolean code = false;
			boolean comment = inBlockComment;
			int i = 0;

			floc++;
			while (i < line.length()) {
				char c = line.charAt(i);
				if (inBlockComment) {
					if (line.startsWith("*/", i)) {
						inBlockComment = false;
						i++;
					}
				} else if (line.startsWith("//", i)) {
					comment = true;
					break;
				} else if (line.startsWith("/*", i)) {
					inBlockComment = true;
					comment = true;
					i++;
				} else if (c == '"' || c == '\'') {
					// skip the literal, escapes included
					code = true;
					for (i++; i < line.length() && line.charAt(i) != c; i++) {
						if (line.charAt(i) == '\\') {
							i++;
						}
					}
				} else if (c > ' ') {
					code = true;
				}
				i++;
			}

			if (line.trim().length() == 0) {
				bloc++;
			} else if (code) {
				eloc++;
			} else if (comment) {
				cloc++;
			}
		}
	}
}

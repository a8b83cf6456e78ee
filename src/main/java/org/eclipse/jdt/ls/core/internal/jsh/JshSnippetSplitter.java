package org.eclipse.jdt.ls.core.internal.jsh;

import static org.eclipse.jdt.core.compiler.ITerminalSymbols.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.compiler.IScanner;
import org.eclipse.jdt.core.compiler.InvalidInputException;

/**
 * Cuts {@code .jsh} text into top-level snippets, one import, declaration or statement each. The
 * chunks partition the text in order: white space and comments before a snippet belong to it, and
 * what follows the last snippet is a chunk of its own. JDT's scanner reads the tokens, so a
 * {@code ;} or a brace inside a literal or a comment does not count.
 */
final class JshSnippetSplitter {

	/**
	 * The chunk {@code [start, end)} of the text.
	 */
	record Chunk(int start, int end) {
	}

	private JshSnippetSplitter() {
	}

	static List<Chunk> split(String src) {
		List<Chunk> chunks = new ArrayList<>();
		IScanner scanner = scanner(src);
		int start = 0;
		int depth = 0;
		// The first token of the snippet being read, -1 before it.
		int first = -1;
		// Set after a } that brings the depth back to 0: the next token says whether the snippet ends.
		int pendingEnd = -1;
		for (int token = nextToken(scanner); token != TokenNameEOF; token = nextToken(scanner)) {
			if (pendingEnd >= 0 && !continuesAfterBrace(token, first)) {
				chunks.add(new Chunk(start, pendingEnd));
				start = pendingEnd;
				first = -1;
			}
			pendingEnd = -1;
			if (first < 0) {
				first = token;
			}
			int end = scanner.getCurrentTokenEndPosition() + 1;
			switch (token) {
				case TokenNameLPAREN, TokenNameLBRACKET, TokenNameLBRACE -> depth++;
				case TokenNameRPAREN, TokenNameRBRACKET -> depth = Math.max(0, depth - 1);
				case TokenNameRBRACE -> {
					depth = Math.max(0, depth - 1);
					if (depth == 0) {
						pendingEnd = end;
					}
				}
				case TokenNameSEMICOLON -> {
					if (depth == 0) {
						chunks.add(new Chunk(start, end));
						start = end;
						first = -1;
					}
				}
				default -> {
					// other tokens do not nest
				}
			}
		}
		if (pendingEnd >= 0) {
			chunks.add(new Chunk(start, pendingEnd));
			start = pendingEnd;
		}
		if (start < src.length()) {
			chunks.add(new Chunk(start, src.length()));
		}
		return chunks;
	}

	/**
	 * Whether the token after a closing } at depth 0 carries on the same snippet: an if's else, a
	 * try's catch or finally, a do-block's while, or the rest of an expression that held the block
	 * (a lambda body, an anonymous class, an array initializer, a switch expression).
	 */
	private static boolean continuesAfterBrace(int token, int first) {
		return switch (token) {
			case TokenNameelse, TokenNamecatch, TokenNamefinally, TokenNameSEMICOLON, TokenNameCOMMA, TokenNameDOT,
					TokenNameRPAREN, TokenNameRBRACKET, TokenNameLBRACKET, TokenNameQUESTION, TokenNameCOLON,
					TokenNameCOLON_COLON, TokenNameinstanceof, TokenNameEQUAL, TokenNamePLUS, TokenNameMINUS,
					TokenNameMULTIPLY, TokenNameDIVIDE, TokenNameREMAINDER, TokenNameAND_AND, TokenNameOR_OR,
					TokenNameAND, TokenNameOR, TokenNameXOR, TokenNameEQUAL_EQUAL, TokenNameNOT_EQUAL,
					TokenNameGREATER, TokenNameGREATER_EQUAL, TokenNameLESS_EQUAL -> true;
			case TokenNamewhile -> first == TokenNamedo;
			default -> false;
		};
	}

	/**
	 * A scanner over the text at the newest Java level, so text blocks and records are read.
	 */
	static IScanner scanner(String text) {
		String level = JavaCore.latestSupportedJavaVersion();
		IScanner scanner = ToolFactory.createScanner(false, false, false, level, level);
		scanner.setSource(text.toCharArray());
		return scanner;
	}

	/**
	 * The next token; an unterminated literal or a stray character is skipped as long as the
	 * scanner moves past it.
	 */
	static int nextToken(IScanner scanner) {
		while (true) {
			int before = scanner.getCurrentTokenEndPosition();
			try {
				return scanner.getNextToken();
			} catch (InvalidInputException e) {
				if (scanner.getCurrentTokenEndPosition() <= before) {
					return TokenNameEOF;
				}
			}
		}
	}
}

/*
 * Turns .jsh text into a compilable Java file and a map between the two coordinate spaces. The
 * text is split into chunks, each chunk is classified and parsed as a possible field, and a
 * fixpoint finds the names that cannot live at class scope. Chunks are then sorted into import,
 * declaration and statement pieces and emitted as: fixed imports, user imports, "public class X
 * {", declarations, "void __run__() throws Exception {", statements, "}}". Each verbatim piece
 * records a Segment, and JshWrapResult scans these segments to convert offsets both ways.
 */
package org.eclipse.jdt.ls.core.internal.jsh;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps the user's imperative {@code .jsh} content in a synthetic class so the
 * standard Java pipeline can compile it. Output is a {@link JshWrapResult} whose
 * {@link JshWrapResult#getWrappedSource() wrappedSource} is a fully-declared
 * Java source file; the metadata lets callers translate request / response
 * coordinates between the user's original text and the wrapped form.
 *
 * <p>The points to get right here:</p>
 * <ul>
 *   <li>{@code import} declarations are routed to file scope so they keep working.</li>
 *   <li>Top-level declarations (field, method, inner class) stay at class scope.</li>
 *   <li>Statements move into a synthetic {@code __run__()} method body, kept in
 *       source order.</li>
 *   <li>{@code var} fields, and fields whose text references such unavailable
 *       names (found by a fixpoint pass), are moved into the run body as well;
 *       splittable ones keep a bare declaration at class scope.</li>
 * </ul>
 */
public final class JshSnippetWrapper {

	/**
	 * Prefix of every scratchpad class name; callers append a suffix to keep names unique.
	 */
	public static final String SCRATCHPAD_CLASS_NAME = "__JdtLsJshScratchpad__"; //$NON-NLS-1$
	public static final String SCRATCHPAD_METHOD_NAME = "__run__"; //$NON-NLS-1$

	/**
	 * Common imports automatically prepended at file scope to every snippet,
	 * regardless of whether it actually uses them.
	 */
	private static final String IMPORTS = "import java.io.*;import java.math.*;import java.net.*;import java.nio.file.*;import java.util.*;import java.util.concurrent.*;import java.util.function.*;import java.util.prefs.*;import java.util.regex.*;import java.util.stream.*;"; //$NON-NLS-1$

	/**
	 * Static utility; no instances.
	 */
	private JshSnippetWrapper() {
	}

	/**
	 * Wraps {@code jshSource} into a synthetic class named
	 * {@link #SCRATCHPAD_CLASS_NAME}.
	 */
	public static JshWrapResult wrap(String jshSource) {
		// Uses the bare class name, so results from two callers would share the same class name.
		return wrap(jshSource, SCRATCHPAD_CLASS_NAME);
	}

	/**
	 * Wraps {@code jshSource} into a synthetic class with the given scratchpad
	 * class name. Coordinate translation metadata is included in the returned
	 * {@link JshWrapResult}; callers can ignore it if they don't need request /
	 * response coordinate translation.
	 *
	 * <p>The class name is supplied by the caller so each open {@code .jsh}
	 * gets its own scratchpad — that way multiple {@code .jsh} files can be
	 * open concurrently without conflicting on a shared name.</p>
	 *
	 * @param jshSource the contents of the {@code .jsh} file (may be empty)
	 * @param className the synthetic class name (e.g. {@code __JdtLsJshScratchpad___1})
	 * @return a {@link JshWrapResult} carrying the wrapped source plus
	 *         coordinate translation metadata.
	 */
	public static JshWrapResult wrap(String jshSource, String className) {
		// Null wraps exactly like empty text.
		final String src = jshSource == null ? "" : jshSource; //$NON-NLS-1$

		// Per the Segment contract, the chunks partition [0, src.length()), which is what makes
		// every original offset mappable.
		List<JshSnippetSplitter.Chunk> chunks = JshSnippetSplitter.split(src);

		int n = chunks.size();
		String[] texts = new String[n];
		JshSnippetClassifier.Kind[] kinds = new JshSnippetClassifier.Kind[n];
		JshSnippetClassifier.FieldInfo[] fields = new JshSnippetClassifier.FieldInfo[n];
		for (int i = 0; i < n; i++) {
			texts[i] = src.substring(chunks.get(i).start(), chunks.get(i).end());
			kinds[i] = JshSnippetClassifier.classify(texts[i]);
			// A null FieldInfo means the chunk did not parse as a field; every later check treats
			// it as "not a field".
			fields[i] = JshSnippetClassifier.parseAsField(texts[i]);
		}

		// Fixpoint: an entity is "unavailable at class scope" if it is a `var` field, or if any
		// field it references is unavailable. Seed with `var` fields, then propagate:
		//   - non-`var` field whose referenced fields become unavailable moves to the body,
		//   - if it is a *splittable* initialized field, only its *initializer* defers to the body
		//     so the (legal) bare declaration stays visible at class scope.
		Set<String> unavailable = new HashSet<>();
		// Seed: every name declared by a var field.
		for (JshSnippetClassifier.FieldInfo fi : fields) {
			if (fi != null && fi.isVar()) {
				unavailable.addAll(fi.names());
			}
		}
		// Repeats passes until one adds nothing. For chunks "int c = b;", "int b = a;", "var a =
		// 1;": the seed is {a}; pass 1 adds b; pass 2 adds c because it references b; pass 3 adds
		// nothing. It ends because the set only grows and each field is added once.
		for (boolean growing = true; growing; ) {
			growing = false;
			for (int i = 0; i < n; i++) {
				JshSnippetClassifier.FieldInfo fi = fields[i];
				if (fi != null
						&& !fi.isVar()
						&& !unavailable.containsAll(fi.names())
						&& JshSnippetClassifier.referencesAnyIdentifier(texts[i], unavailable)) {
					unavailable.addAll(fi.names());
					growing = true;
				}
			}
		}

		// Bucket each chunk into imports (file scope), declarations (class scope), or
		// statements (run body). Declaration chunks whose name is in `unavailable` are pushed
		// to the body too.
		//
		// A *splittable* initialized field (see {@link JshSnippetClassifier.FieldInfo#isSplittable()})
		// that points at the `unavailable` set is split: its bare declaration stays at class
		// scope and only its *initializer* is deferred to the run body, as an assignment. This
		// keeps the field's name resolvable everywhere while the initializer still evaluates
		// in source order inside the run body.
		List<Piece> imports = new ArrayList<>();
		List<Piece> declarations = new ArrayList<>();
		List<Piece> statements = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			JshSnippetClassifier.Kind kind = kinds[i];
			JshSnippetClassifier.FieldInfo fi = fields[i];
			// Only declaration chunks that parse as fields qualify, and var fields qualify too,
			// since their own names are in the set.
			boolean declDepsUnavailable = kind == JshSnippetClassifier.Kind.DECLARATION
					&& fi != null
					&& fi.names().stream().anyMatch(unavailable::contains);

			// Splitting "int b = a;" gives "int b" plus ";\n" among the declarations and "b" plus
			// " = a;" among the statements, which read "b = a;".
			if (declDepsUnavailable && fi.isSplittable()) {
				// Split into a visible declaration + a deferred assignment. Each recombined
				// synthetic piece is kept contiguous within its section so per-piece offset
				// mapping stays exact.
				JshSnippetSplitter.Chunk c = chunks.get(i);
				int chunkStart = c.start();
				// Field offsets are relative to the chunk, so each is shifted by the chunk start;
				// for a chunk at offset 40 whose name ends at 5, nameEnd is 45.
				int nameEnd = chunkStart + fi.nameEnd();
				int initializerStart = chunkStart + fi.initializerStart();
				int valueEnd = chunkStart + fi.initializerEnd();
				declarations.add(Piece.verbatim(src, chunkStart, nameEnd));
				declarations.add(Piece.synthesized(";\n")); //$NON-NLS-1$
				// Only the first declared name is restated, and this synthesized piece has no
				// segment, so positions on it map to nothing.
				statements.add(Piece.synthesized(fi.names().get(0)));
				// The three verbatim pieces together cover the chunk from the name's end to its
				// end, each with its own segment, so offsets inside the initializer map exactly.
				statements.add(Piece.verbatim(src, nameEnd, initializerStart));
				statements.add(Piece.verbatim(src, initializerStart, valueEnd));
				statements.add(Piece.verbatim(src, valueEnd, c.end()));
				continue;
			}

			// A declaration blocked by an unavailable name is demoted to a statement (frozen
			// order); everything else follows its own classification.
			if (declDepsUnavailable) {
				// Demoted to a statement, so the declaration runs in source order inside __run__
				// instead of at class scope.
				kind = JshSnippetClassifier.Kind.STATEMENT;
			}
			switch (kind) {
				case IMPORT -> imports.add(Piece.verbatim(src, chunks.get(i)));
				case DECLARATION -> declarations.add(Piece.verbatim(src, chunks.get(i)));
				case STATEMENT -> statements.add(Piece.verbatim(src, chunks.get(i)));
			}
		}

		// Assemble the wrapped source. Declares each section in order, copying user text
		// via the indices recorded on Piece so the coordinate map is built as we go.
		StringBuilder out = new StringBuilder();
		List<JshWrapResult.Segment> segments = new ArrayList<>(chunks.size());
		// The fixed import prefix comes first, so every recorded syntheticStart includes its
		// length.
		out.append(IMPORTS);
		placePieces(imports, out, segments);
		// Sections reorder chunks (imports, then declarations, then statements), so segments are
		// not in original order; segment lookups scan them all.
		out.append("public class ").append(className).append(" {\n"); //$NON-NLS-1$ //$NON-NLS-2$
		placePieces(declarations, out, segments);
		out.append("void ").append(SCRATCHPAD_METHOD_NAME).append("() throws Exception {\n"); //$NON-NLS-1$ //$NON-NLS-2$
		placePieces(statements, out, segments);
		// Closes __run__ and then the class.
		out.append("\n}}\n"); //$NON-NLS-1$

		// Segments are listed in synthetic order; originalLength enables the end-of-input rule.
		return new JshWrapResult(out.toString(), segments, src.length());
	}

	/**
	 * Each piece starts at the builder's length before appending; synthesized pieces add text but
	 * no segment, which is what makes them unmappable.
	 */
	private static void placePieces(List<Piece> pieces, StringBuilder out, List<JshWrapResult.Segment> segments) {
		for (Piece piece : pieces) {
			int syntheticStart = out.length();
			out.append(piece.text());
			if (piece.originalStart() != null) {
				segments.add(new JshWrapResult.Segment(piece.originalStart(), piece.originalEnd(), syntheticStart));
			}
		}
	}

	/**
	 * A piece of text destined for one of the three wrapped output sections.
	 * {@code originalStart} / {@code originalEnd} are the offsets of the text in
	 * the user's source; both null when the piece is wrapper-synthesized
	 * scaffolding (no user content, no segment to record).
	 */
	private record Piece(String text, Integer originalStart, Integer originalEnd) {

		static Piece verbatim(String src, JshSnippetSplitter.Chunk c) {
			return verbatim(src, c.start(), c.end());
		}

		static Piece verbatim(String src, int originalStart, int originalEnd) {
			// Verbatim text has exactly the original span's length, which the segment arithmetic
			// relies on.
			return new Piece(src.substring(originalStart, originalEnd), originalStart, originalEnd);
		}

		static Piece synthesized(String text) {
			return new Piece(text, null, null);
		}
	}

	/**
	 * Output of {@link #wrap(String, String)}: the wrapped source plus a
	 * per-piece mapping from user-source coordinates to wrapped-source
	 * coordinates, used to move positions between the two coordinate spaces.
	 */
	public static final class JshWrapResult {

		/**
		 * A span of contiguous mapping between user source and wrapped
		 * source. Splitter guarantees chunks partition {@code [0, length)} of
		 * the original, so coverage of original offsets by segments is total.
		 */
		record Segment(int originalStart, int originalEnd, int syntheticStart) {
			/**
			 * Half-open: a segment over [10,15) contains 10 through 14 but not 15; an empty
			 * segment [7,7) contains only 7.
			 */
			boolean containsOriginal(int offset) {
				return (offset >= originalStart && offset < originalEnd)
						|| (originalStart == originalEnd && offset == originalStart);
			}

			int syntheticEnd() {
				// Valid because segment text is copied unchanged, so synthetic length equals
				// original length.
				return syntheticStart + (originalEnd - originalStart);
			}

			boolean containsSynthetic(int offset) {
				// Mirrors containsOriginal on the synthetic side: half-open, with an empty segment
				// matching its own start.
				return (offset >= syntheticStart && offset < syntheticEnd())
						|| (syntheticStart == syntheticEnd() && offset == syntheticStart);
			}
		}

		private final String wrappedSource;
		private final List<Segment> segments;
		private final int originalLength;
		/** The segment ending at the end of the original source (the one with the
		 * largest {@code originalStart} among those); offsets at the very end of
		 * input map to the end of this segment. */
		private final Segment lastSegment;

		private JshWrapResult(String wrappedSource, List<Segment> segments, int originalLength) {
			this.wrappedSource = wrappedSource;
			this.segments = segments;
			this.originalLength = originalLength;
			// Of the segments ending at originalLength, the one with the largest originalStart
			// wins, and a later segment wins ties; with no chunks at all, lastSegment stays null.
			Segment last = null;
			for (Segment s : segments) {
				if (s.originalEnd() == originalLength
						&& (last == null || s.originalStart() >= last.originalStart())) {
					last = s;
				}
			}
			this.lastSegment = last;
		}

		/** The compilable Java source wrapping the user's {@code .jsh} content. */
		public String getWrappedSource() {
			return wrappedSource;
		}

		/**
		 * Maps an offset in the user's original {@code .jsh} text to the
		 * corresponding offset in {@link #getWrappedSource() wrappedSource}.
		 *
		 * @throws IllegalArgumentException if {@code originalOffset} is out of
		 *         {@code [0, originalLength]} or falls into a (non-empty) span
		 *         with no user chunk covering it (this would indicate a bug
		 *         in the splitter's full-coverage guarantee — the splitter
		 *         is required to partition {@code [0, length)} exactly).
		 */
		public int toSyntheticOffset(int originalOffset) {
			// The upper bound is inclusive so a cursor just past the last character is accepted.
			if (originalOffset < 0 || originalOffset > originalLength) {
				throw new IllegalArgumentException(
						"originalOffset " + originalOffset + " out of range [0, " + originalLength + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			for (Segment s : segments) {
				if (s.containsOriginal(originalOffset)) {
					// A segment over original [20,30) starting at synthetic 300 maps offset 25 to
					// 305.
					return s.syntheticStart() + (originalOffset - s.originalStart());
				}
			}
			// The end-of-input convention: cursor at original offset L maps to
			// the synthetic offset right after the last assigned chunk.
			if (originalOffset == originalLength && lastSegment != null) {
				// With the last segment over original [20,30) starting at synthetic 300, original
				// offset 30 maps to 310.
				return lastSegment.syntheticEnd();
			}
			throw new IllegalArgumentException(
					"originalOffset " + originalOffset + " not covered by any chunk - this indicates a bug in JshSnippetSplitter's full-coverage guarantee"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		/**
		 * Maps an offset in the {@link #getWrappedSource() wrappedSource} back
		 * to the user's original {@code .jsh} text.
		 *
		 * @return the corresponding original offset, or {@code -1} if
		 *         {@code syntheticOffset} falls inside wrapper-only scaffolding
		 *         (boilerplate or injected gap text — no user content sits
		 *         there to map from).
		 */
		public int toOriginalOffset(int syntheticOffset) {
			// The first segment whose synthetic span holds the offset wins; offsets in the fixed
			// imports, class and method headers, or synthesized pieces match none.
			for (Segment s : segments) {
				if (s.containsSynthetic(syntheticOffset)) {
					return s.originalStart() + (syntheticOffset - s.syntheticStart());
				}
			}
			// End-of-input convention (mirror toSyntheticOffset's reverse direction):
			// if the synthetic offset is exactly at the end of the last chunk, map
			// to the original end-of-input.
			if (lastSegment != null && syntheticOffset == lastSegment.syntheticEnd()) {
				// Synthetic 310 in the example above maps back to original 30.
				return originalLength;
			}
			return -1;
		}

		/**
		 * Maps a <em>range end</em> offset. Like
		 * {@link #toOriginalOffset(int)} but also accepts synthetic offsets
		 * that fall exactly at the end of a user-source segment — useful
		 * for LSP {@code Range.end} coordinates where it's legitimate to
		 * point just past the final character of a user token.
		 */
		public int toOriginalRangeEndOffset(int syntheticOffset) {
			// An exact, contained match takes priority over the segment-end rule.
			int direct = toOriginalOffset(syntheticOffset);
			if (direct >= 0) {
				return direct;
			}
			for (Segment s : segments) {
				// A segment over synthetic [300,310) with original end 30 maps a range end of 310
				// to 30, even when it is not the last segment; the first such segment in list
				// order wins.
				if (s.syntheticEnd() == syntheticOffset) {
					return s.originalEnd();
				}
			}
			return -1;
		}
	}
}

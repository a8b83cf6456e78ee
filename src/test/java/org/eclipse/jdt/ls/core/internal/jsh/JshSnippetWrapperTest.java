/*
 * Tests a wrapper that turns a script of loose snippets into one compilable Java class. The script
 * is split into snippets at top-level terminators, skipping literals and comments. Each snippet is
 * classified as an import, declaration or statement, and each kind is placed in its own section of
 * the generated source. The tests also check the two-way offset map between the script and the
 * generated source, and the field-parsing helpers that decide when a declaration is split.
 */
package org.eclipse.jdt.ls.core.internal.jsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.jdt.ls.core.internal.jsh.JshSnippetClassifier.Kind;
import org.eclipse.jdt.ls.core.internal.jsh.JshSnippetWrapper.JshWrapResult;
import org.junit.Test;

/**
 * The wrapper with its splitter and classifier, as plain Java (no OSGi).
 */
public class JshSnippetWrapperTest {

	/**
	 * The script holds an import, plain, var and final fields, a method, a class with a ';' char,
	 * an if/else, and a string with ';' and '{' followed by a line comment, so one wrap exercises
	 * every placement rule.
	 */
	private static final String SCRIPT = """
			import java.time.*;
			int a = 1;
			var b = a + 1;
			int c = b * 2;
			final int d = b;
			void show(int v) { System.out.println(v); }
			class Box { int v = ';'; }
			if (a > 0) { show(c); } else { show(d); }
			String s = "text; { with braces"; // a comment; too
			""";

	/** Asserts that the parts stand in the text in this order, each once. */
	private static void assertInOrder(String text, String... parts) {
		int from = 0;
		for (String part : parts) {
			// Searching from the end of the previous match forces the order, and comparing with
			// lastIndexOf rules out any later copy of the part.
			int at = text.indexOf(part, from);
			assertTrue(part + " after offset " + from + " in\n" + text, at >= 0);
			assertEquals(part, at, text.lastIndexOf(part));
			from = at + part.length();
		}
	}

	@Test
	public void wrapPutsEachPieceInItsSection() {
		String wrapped = JshSnippetWrapper.wrap(SCRIPT, "X").getWrappedSource();
		// The default stream import precedes the script's import. The int c field keeps only its
		// name, because its initializer reads b, a var that lives in __run__. Its assignment moves
		// to __run__, as does the whole final d declaration. The trailing comment-only snippet
		// counts as a statement, so it lands last in __run__.
		assertInOrder(wrapped, "import java.util.stream.*;", "import java.time.*;", "public class X {", "int a = 1;", "int c;",
				"void show(int v) { System.out.println(v); }", "class Box { int v = ';'; }", "String s = \"text; { with braces\";",
				"void __run__() throws Exception {", "var b = a + 1;", "c = b * 2;", "final int d = b;",
				"if (a > 0) { show(c); } else { show(d); }", "// a comment; too");
	}

	@Test
	public void offsetsMapBothWays() {
		JshWrapResult result = JshSnippetWrapper.wrap(SCRIPT, "X");
		String wrapped = result.getWrappedSource();
		// Every script character must map to a generated position holding the same character and
		// back, so the mapping is exact on all original text.
		for (int offset = 0; offset < SCRIPT.length(); offset++) {
			int synthetic = result.toSyntheticOffset(offset);
			assertEquals("at " + offset, SCRIPT.charAt(offset), wrapped.charAt(synthetic));
			assertEquals(offset, result.toOriginalOffset(synthetic));
		}
		// The end-of-script offset must also round-trip, so a cursor after the last character
		// still maps.
		int end = result.toSyntheticOffset(SCRIPT.length());
		assertEquals(SCRIPT.length(), result.toOriginalOffset(end));
		// The restated name of the split field and the scaffold map to nothing.
		assertEquals(-1, result.toOriginalOffset(wrapped.indexOf("c = b * 2;")));
		// Offset 0 is the start of the injected stream import, which has no original.
		assertEquals(-1, result.toOriginalOffset(0));
	}

	private static List<String> chunks(String text) {
		return JshSnippetSplitter.split(text).stream().map(c -> text.substring(c.start(), c.end())).toList();
	}

	@Test
	public void splitterPartitionsIgnoringLiteralsAndComments() {
		// The semicolons and braces inside the text block, the char literal and both comments must
		// not split. Leading comments and whitespace join the following snippet, and the for
		// header's semicolons stay inside parentheses.
		String text = "String t = \"\"\"\n  ; } {\n  \"\"\";char q = '{'; /* ; } */ int x = 1; // ; {\n"
				+ "for (int i = 0; i < 2; i++) { x++; }";
		assertEquals(List.of("String t = \"\"\"\n  ; } {\n  \"\"\";", "char q = '{';", " /* ; } */ int x = 1;",
				" // ; {\nfor (int i = 0; i < 2; i++) { x++; }"), chunks(text));
		assertEquals(List.of(), chunks(""));
		// Text with no terminator after the last split still becomes a final snippet.
		assertEquals(List.of("int x = 1;", " x +"), chunks("int x = 1; x +"));
	}

	@Test
	public void splitterKeepsContinuationsInOneSnippet() {
		// else, catch and finally stay with their block. Lambda and anonymous-class bodies end at
		// the ';' after the brace, a do-while ends at its ';', and a bare while or a method ends
		// at its closing brace.
		assertEquals(List.of("if (x) { a(); } else { b(); }", " try { a(); } catch (Exception e) { } finally { }",
				" Runnable r = () -> { a(); };", " Object o = new Object() { };", " do { a(); } while (x);",
				" while (x) { }", " void m() { }"),
				chunks("if (x) { a(); } else { b(); } try { a(); } catch (Exception e) { } finally { } Runnable r = () -> { a(); };"
						+ " Object o = new Object() { }; do { a(); } while (x); while (x) { } void m() { }"));
	}

	@Test
	public void classifierTellsImportsDeclarationsAndStatements() {
		assertEquals(Kind.IMPORT, JshSnippetClassifier.classify(" import static java.lang.Math.max;"));
		assertEquals(Kind.DECLARATION, JshSnippetClassifier.classify("int a = 1;"));
		assertEquals(Kind.DECLARATION, JshSnippetClassifier.classify("record P(int x) { }"));
		assertEquals(Kind.STATEMENT, JshSnippetClassifier.classify("{ int a = 1; }"));
		assertEquals(Kind.STATEMENT, JshSnippetClassifier.classify("run();"));
		assertEquals(Kind.STATEMENT, JshSnippetClassifier.classify("x = 2;"));
		assertEquals(Kind.STATEMENT, JshSnippetClassifier.classify(" // only a comment\n"));
	}

	@Test
	public void fieldInfoAndSplittability() {
		// In " int a = f(1);" the name a spans 5 to 6, the '=' is at 7, f(1) spans 9 to 13 and the
		// ';' is at 13, giving these exclusive end offsets.
		JshSnippetClassifier.FieldInfo field = JshSnippetClassifier.parseAsField(" int a = f(1);");
		assertEquals(List.of("a"), field.names());
		assertTrue(field.isSplittable());
		assertEquals(6, field.nameEnd());
		assertEquals(9, field.initializerStart());
		assertEquals(13, field.initializerEnd());
		assertTrue(JshSnippetClassifier.parseAsField("var v = 1;").isVar());
		// var, final, array types, multiple declarators and a missing initializer each make a
		// declaration unsplittable.
		for (String notSplittable : List.of("var v = 1;", "final int a = 1;", "int[] a = {1};", "int a[] = new int[1];",
				"int a = 1, b = 2;", "int a;")) {
			assertFalse(notSplittable, JshSnippetClassifier.parseAsField(notSplittable).isSplittable());
		}
		assertNull(JshSnippetClassifier.parseAsField("void m() { }"));
		// Only real identifiers count, so the b inside the string literal and the comment do not
		// match.
		assertTrue(JshSnippetClassifier.referencesAnyIdentifier("int c = b * 2;", java.util.Set.of("b")));
		assertFalse(JshSnippetClassifier.referencesAnyIdentifier("String c = \"b\"; // b", java.util.Set.of("b")));
	}
}

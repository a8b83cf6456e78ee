package org.eclipse.jdt.ls.core.internal.jsh;

import static org.eclipse.jdt.core.compiler.ITerminalSymbols.TokenNameEOF;
import static org.eclipse.jdt.core.compiler.ITerminalSymbols.TokenNameIdentifier;
import static org.eclipse.jdt.core.compiler.ITerminalSymbols.TokenNameimport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.compiler.IScanner;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Tells what a chunk of {@code .jsh} text is, and reads a field declaration's names and offsets.
 * JDT's parser reads the chunk as class body declarations, without bindings.
 */
final class JshSnippetClassifier {

	enum Kind {
		IMPORT, DECLARATION, STATEMENT
	}

	/**
	 * A field declaration chunk. The offsets are relative to the chunk: {@code nameEnd} is just past
	 * the first name, and the initializer of the first name is {@code [initializerStart,
	 * initializerEnd)}, -1 for both when it has none. A splittable field may become the bare
	 * {@code T name;} at class scope plus {@code name = init;} in the run body.
	 */
	record FieldInfo(List<String> names, boolean isVar, boolean isSplittable, int nameEnd, int initializerStart, int initializerEnd) {
	}

	/**
	 * The newest Java level, so records, text blocks and the like parse.
	 */
	private static final Map<String, String> OPTIONS = new HashMap<>();
	static {
		JavaCore.setComplianceOptions(JavaCore.latestSupportedJavaVersion(), OPTIONS);
	}

	private JshSnippetClassifier() {
	}

	/**
	 * A text that is both a field and a local variable declaration is a DECLARATION; a block parses
	 * as an initializer and a bare call {@code f();} as a constructor, but both are STATEMENTs.
	 */
	static Kind classify(String chunk) {
		if (JshSnippetSplitter.nextToken(JshSnippetSplitter.scanner(chunk)) == TokenNameimport) {
			return Kind.IMPORT;
		}
		List<BodyDeclaration> declarations = parseDeclarations(chunk);
		if (declarations == null || declarations.isEmpty()) {
			return Kind.STATEMENT;
		}
		for (BodyDeclaration declaration : declarations) {
			if (declaration instanceof Initializer || declaration instanceof MethodDeclaration method && method.isConstructor()) {
				return Kind.STATEMENT;
			}
		}
		return Kind.DECLARATION;
	}

	/**
	 * The chunk's field, or null where the chunk is not one field declaration.
	 */
	static FieldInfo parseAsField(String chunk) {
		List<BodyDeclaration> declarations = parseDeclarations(chunk);
		if (declarations == null || declarations.size() != 1 || !(declarations.get(0) instanceof FieldDeclaration field)) {
			return null;
		}
		@SuppressWarnings("unchecked")
		List<VariableDeclarationFragment> fragments = field.fragments();
		VariableDeclarationFragment first = fragments.get(0);
		SimpleName name = first.getName();
		Expression initializer = first.getInitializer();
		boolean isVar = "var".equals(field.getType().toString()); //$NON-NLS-1$
		boolean splittable = fragments.size() == 1 && initializer != null && !isVar && !Modifier.isFinal(field.getModifiers())
				&& !(initializer instanceof ArrayInitializer) && first.getExtraDimensions() == 0;
		int initializerStart = initializer == null ? -1 : initializer.getStartPosition();
		int initializerEnd = initializer == null ? -1 : initializerStart + initializer.getLength();
		return new FieldInfo(fragments.stream().map(f -> f.getName().getIdentifier()).toList(), isVar, splittable,
				name.getStartPosition() + name.getLength(), initializerStart, initializerEnd);
	}

	/**
	 * Whether an identifier of the text, outside comments and literals, is one of the names.
	 */
	static boolean referencesAnyIdentifier(String text, Set<String> names) {
		IScanner scanner = JshSnippetSplitter.scanner(text);
		for (int token = JshSnippetSplitter.nextToken(scanner); token != TokenNameEOF; token = JshSnippetSplitter.nextToken(scanner)) {
			if (token == TokenNameIdentifier && names.contains(new String(scanner.getCurrentTokenSource()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The chunk's class body declarations, or null where it does not parse as such without error.
	 */
	@SuppressWarnings("unchecked")
	private static List<BodyDeclaration> parseDeclarations(String chunk) {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setKind(ASTParser.K_CLASS_BODY_DECLARATIONS);
		parser.setCompilerOptions(OPTIONS);
		parser.setSource(chunk.toCharArray());
		ASTNode node = parser.createAST(null);
		// A syntax error gives a bare compilation unit instead of the type declaration.
		if (!(node instanceof TypeDeclaration type)) {
			return null;
		}
		for (IProblem problem : ((CompilationUnit) type.getRoot()).getProblems()) {
			if (problem.isError()) {
				return null;
			}
		}
		return type.bodyDeclarations();
	}
}

package org.eclipse.jdt.ls.core.internal.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Turns compiler problems into LSP diagnostics.
 */
public final class BaseDiagnosticsHandler {

	private BaseDiagnosticsHandler() {
	}

	/**
	 * One diagnostic for each problem, its range read in the unit's current text. With tag support,
	 * unnecessary code is tagged Unnecessary and the use of deprecated API Deprecated.
	 */
	public static List<Diagnostic> toDiagnosticsArray(ICompilationUnit unit, List<IProblem> problems, boolean isDiagnosticTagSupported) {
		List<Diagnostic> diagnostics = new ArrayList<>(problems.size());
		IDocument document;
		try {
			document = new Document(unit.getSource());
		} catch (JavaModelException e) {
			JavaLanguageServerPlugin.logException("Failed to read the source of " + unit.getElementName(), e);
			return diagnostics;
		}
		for (IProblem problem : problems) {
			// The problem's end is inclusive, a range's end is not.
			Range range = new Range(toPosition(document, problem.getSourceStart()), toPosition(document, problem.getSourceEnd() + 1));
			Diagnostic diagnostic = new Diagnostic(range, problem.getMessage(), toSeverity(problem), "Java", Integer.toString(problem.getID())); //$NON-NLS-1$
			if (isDiagnosticTagSupported && problem instanceof CategorizedProblem categorized) {
				switch (categorized.getCategoryID()) {
					case CategorizedProblem.CAT_UNNECESSARY_CODE -> diagnostic.setTags(List.of(DiagnosticTag.Unnecessary));
					case CategorizedProblem.CAT_DEPRECATION -> diagnostic.setTags(List.of(DiagnosticTag.Deprecated));
					default -> {
						// no tag
					}
				}
			}
			diagnostics.add(diagnostic);
		}
		return diagnostics;
	}

	private static DiagnosticSeverity toSeverity(IProblem problem) {
		if (problem.isError()) {
			return DiagnosticSeverity.Error;
		}
		return problem.isWarning() ? DiagnosticSeverity.Warning : DiagnosticSeverity.Information;
	}

	/**
	 * Offsets outside the text, such as -1 for a problem with no position, are clamped into it.
	 */
	private static Position toPosition(IDocument document, int offset) {
		int clamped = Math.max(0, Math.min(offset, document.getLength()));
		try {
			int line = document.getLineOfOffset(clamped);
			return new Position(line, clamped - document.getLineOffset(line));
		} catch (BadLocationException e) {
			return new Position(0, 0);
		}
	}
}

/*
 * Keeps one JshDocument per client URI and keeps its synthetic Java working copy in step with the
 * raw .jsh text. didOpen picks a hosting project and its first source root's default package,
 * creates a uniquely named in-memory working copy under a private owner, and loads the content.
 * didChange applies LSP edits to the raw text; every content update rewraps the whole text,
 * replaces the working-copy buffer, reconciles, and republishes diagnostics mapped back to .jsh
 * coordinates. didClose clears those diagnostics and discards the working copy. If an open fails,
 * its content waits in pendingOpenContent so the next didChange can retry it.
 */
package org.eclipse.jdt.ls.core.internal.jsh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.manipulation.CoreASTProvider;
import org.eclipse.jdt.ls.core.internal.JavaClientConnection;
import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;
import org.eclipse.jdt.ls.core.internal.ProjectUtils;
import org.eclipse.jdt.ls.core.internal.ResourceUtils;
import org.eclipse.jdt.ls.core.internal.handlers.BaseDiagnosticsHandler;
import org.eclipse.jdt.ls.core.internal.handlers.JsonRpcHelpers;
import org.eclipse.jdt.ls.core.internal.managers.ProjectsManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Owns the lifecycle of all open {@code .jsh} documents (Jshell-lite).
 *
 * <p>A {@code .jsh} file is not real Java, so this manager projects each open
 * file into a dedicated {@link ICompilationUnit working copy} hosted on the
 * enclosing Java project, or on the shared <em>default project</em> when no
 * Java project covers the file — so completion, diagnostics, and snippet
 * insertion can flow through the regular Java pipeline.</p>
 *
 * <p>Every didOpen/didChange re-runs {@link JshSnippetWrapper#wrap(String, String)} and
 * pushes the result into the working copy's buffer, keeping a
 * {@link JshSnippetWrapper.JshWrapResult} around so request/response
 * coordinates can be translated between the two coordinate spaces.</p>
 */
public class JshDocumentManager {

	/**
	 * One shared instance, so the document map and the pending-open map are shared by every
	 * caller.
	 */
	private static final JshDocumentManager INSTANCE = new JshDocumentManager();

	public static JshDocumentManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The anonymous subclass gives these scratchpad working copies their own owner, kept apart
	 * from working copies of the same unit held by other owners.
	 */
	private static final WorkingCopyOwner OWNER = new WorkingCopyOwner() {
	};

	/**
	 * Explicitly set connection; when unset, the plugin's connection is used.
	 */
	private volatile JavaClientConnection clientConnection;

	public void setClientConnection(JavaClientConnection clientConnection) {
		this.clientConnection = clientConnection;
	}

	private JavaClientConnection getClientConnection() {
		// The fallback is looked up on every call, so a connection the plugin gets later is still
		// picked up.
		return clientConnection != null ? clientConnection : JavaLanguageServerPlugin.getInstance().getClientConnection();
	}

	/**
	 * Static and never reset, so every open, including a reopen of the same URI, gets a new class
	 * name (…_1, …_2, …) and no two live working copies share a unit name.
	 */
	private static final AtomicLong COUNTER = new AtomicLong();

	/**
	 * Keyed by the URI string exactly as the client sent it; lookups with another spelling of the
	 * same file will miss.
	 */
	private final ConcurrentHashMap<String, JshDocument> documents = new ConcurrentHashMap<>();

	/**
	 * Content handed to didOpen, kept until the open succeeds. If the open fails,
	 * the first subsequent didChange retries didOpen with the stored content before
	 * applying the change.
	 */
	private final ConcurrentHashMap<String, String> pendingOpenContent = new ConcurrentHashMap<>();

	/**
	 * Opens a {@code .jsh} document: resolves the owning project, attaches a
	 * fresh working copy, and renders the initial wrapped view.
	 */
	public void didOpen(String uri, String content) {
		// Recorded before anything that can fail, so a failed open still leaves content for
		// didChange to retry with; null is stored as "".
		pendingOpenContent.put(uri, content == null ? "" : content);
		try {
			IJavaProject javaProject = resolveProject(uri);
			IPackageFragment pkg = findScratchpadPackage(javaProject);
			// Returning here keeps the pending content, so the next didChange tries the whole open
			// again.
			if (pkg == null) {
				JavaLanguageServerPlugin.logError("Could not find a source package fragment to host .jsh scratchpad for " + uri);
				return;
			}

			// With the counter at 3 this yields "__JdtLsJshScratchpad___3", and the unit name
			// below is "__JdtLsJshScratchpad___3.java", matching the public class that wrap emits.
			String className = JshSnippetWrapper.SCRATCHPAD_CLASS_NAME + "_" + COUNTER.incrementAndGet();
			String cuName = className + ".java";
			// getCompilationUnit only builds a handle; the working copy holds the wrapped source
			// in memory under OWNER.
			ICompilationUnit workingCopy = pkg.getCompilationUnit(cuName)
					.getWorkingCopy(OWNER, new NullProgressMonitor());

			JshDocument document = new JshDocument(workingCopy, className, uri, this);
			// Wraps, fills the buffer and publishes diagnostics before the document is registered
			// in the map.
			document.setContent(content);

			// A repeated didOpen for the same URI replaces the old entry; the old working copy is
			// discarded only after the new one is in place.
			JshDocument previous = documents.put(uri, document);
			if (previous != null) {
				previous.discardWorkingCopyQuietly();
			}
			// Cleared only on success, so every early return or exception leaves it for a retry.
			pendingOpenContent.remove(uri);
		} catch (CoreException e) {
			JavaLanguageServerPlugin.logException("Failed to open .jsh document " + uri, e);
		}
	}

	/**
	 * Changes for a URI that never opened successfully first retry didOpen. If nothing was stored,
	 * the retry opens an empty document, which a whole-document change can still fill.
	 */
	public void didChange(String uri, List<TextDocumentContentChangeEvent> changes) {
		JshDocument document = documents.get(uri);
		if (document == null) {
			// The document is not open yet; retry the open with any content kept from didOpen.
			didOpen(uri, pendingOpenContent.getOrDefault(uri, ""));
			// didOpen returns nothing, so success is detected by looking the URI up again.
			document = documents.get(uri);
			if (document == null) {
				return;
			}
		}
		document.applyChanges(changes);
	}

	public void didClose(String uri) {
		// Dropping the pending content stops a later didChange from reopening with text from
		// before the close.
		pendingOpenContent.remove(uri);
		JshDocument document = documents.remove(uri);
		if (document != null) {
			// dispose clears the client's diagnostics before discarding the working copy.
			document.dispose();
		}
	}

	public JshDocument get(String uri) {
		// Guarding null matters because ConcurrentHashMap.get throws on a null key.
		return uri == null ? null : documents.get(uri);
	}

	/**
	 * Reverse lookup: finds the original URI of the open document whose
	 * synthetic working copy is {@code cu}. Returns {@code null} if no open
	 * document matches.
	 */
	public String findUri(ICompilationUnit cu) {
		// Linear scan over open documents, comparing working-copy handles with equals; the first
		// match wins.
		for (Map.Entry<String, JshDocument> e : documents.entrySet()) {
			if (e.getValue().getWorkingCopy().equals(cu)) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * Resolves the project that should host {@code uri}'s synthetic working copy.
	 *
	 * <p>If the file sits inside an open Java project, the innermost such project
	 * is used — giving the synthetic class access to the project's classpath.
	 * If no workspace Java project covers the file, the synthetic unit is hosted
	 * on the shared <em>default project</em>, which is (re)created as a Java
	 * project when needed.
	 */
	private static IJavaProject resolveProject(String uri) throws CoreException {
		// When the URI yields no path, the search is skipped and the default project is used.
		IPath path = ResourceUtils.canonicalFilePathFromURI(uri);
		IProject best = null;
		if (path != null) {
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				// The default project is kept out of the search so it is only ever the fallback;
				// non-Java projects cannot host a compilation unit.
				if (Objects.equals(project, ProjectsManager.getDefaultProject()) || !ProjectUtils.isJavaProject(project)) {
					continue;
				}
				IPath projectLocation = project.getLocation();
				// isPrefixOf compares whole path segments; projects without a location are
				// skipped.
				if (projectLocation == null || !projectLocation.isPrefixOf(path)) {
					continue;
				}
				// Innermost project wins: for /ws/a/b/x.jsh, /ws/a (2 segments) and /ws/a/b (3
				// segments) both match and /ws/a/b is kept.
				if (best == null || projectLocation.segmentCount() > best.getLocation().segmentCount()) {
					best = project;
				}
			}
		}
		if (best != null) {
			return JavaCore.create(best);
		}
		IProject defaultProject = ProjectsManager.getDefaultProject();
		// The fallback must be an existing Java project; a missing one is created, and a non-Java
		// one is deleted first.
		if (!defaultProject.exists() || !ProjectUtils.isJavaProject(defaultProject)) {
			if (defaultProject.exists()) {
				// Remove the leftover non-Java default project before recreating it.
				defaultProject.delete(true, true, new NullProgressMonitor());
			}
			ProjectsManager.createJavaProject(defaultProject, new NullProgressMonitor());
			ProjectsManager.cleanupResources(defaultProject);
		}
		return JavaCore.create(defaultProject);
	}

	/**
	 * Finds a source package fragment inside {@code project} to host the synthetic
	 * {@code .jsh} working copy. Uses the unnamed root package (default package)
	 * of the first source folder, since user snippets are imperative statements
	 * with no package declaration. Returns {@code null} if the project has no
	 * source folder.
	 */
	private static IPackageFragment findScratchpadPackage(IJavaProject project) throws JavaModelException {
		// Roots come in the project's classpath order; the first source root wins and binary roots
		// are skipped.
		for (IPackageFragmentRoot root : project.getPackageFragmentRoots()) {
			if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
				// The empty name is the default package, matching the wrapped source, which has no
				// package declaration.
				return root.getPackageFragment(""); //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * One open {@code .jsh} document: its synthetic working copy, tracked source,
	 * and the current wrap result. Push-diagnostics live here; the
	 * {@link #getWorkingCopy()} and {@link #getWrapResult()} accessors expose the
	 * synthetic working copy and wrap result for request routing.
	 */
	public static final class JshDocument {
		/**
		 * Fixed for the document's lifetime; its unit name carries className so the public class
		 * in the buffer matches the file name.
		 */
		private final ICompilationUnit workingCopy;
		private final String className;
		private final String uri;
		private final JshDocumentManager owner;
		/**
		 * Holds the user's .jsh text in original coordinates; every position conversion reads
		 * lines and offsets from it.
		 */
		private final IDocument rawDocument = new Document();
		/**
		 * Null until the first buffer update succeeds, then replaced whole; volatile so request
		 * threads see the latest mapping.
		 */
		private volatile JshSnippetWrapper.JshWrapResult wrapResult;

		private JshDocument(ICompilationUnit workingCopy, String className, String uri, JshDocumentManager owner) {
			this.workingCopy = workingCopy;
			this.className = className;
			this.uri = uri;
			this.owner = owner;
		}

		void setContent(String content) {
			// Replacing the whole document; null is treated as "".
			rawDocument.set(content == null ? "" : content); //$NON-NLS-1$
			pushToSyntheticBuffer();
		}

		/**
		 * Changes are applied in list order, each range read against the text left by the previous
		 * change; the working copy is rewrapped once, after the whole batch. An exception stops
		 * the batch, keeps the edits already applied to rawDocument, and skips the buffer update.
		 */
		void applyChanges(List<TextDocumentContentChangeEvent> changes) {
			try {
				for (TextDocumentContentChangeEvent change : changes) {
					int startOffset;
					int length;
					Range range = change.getRange();
					if (range != null) {
						Position start = range.getStart();
						Position end = range.getEnd();
						// Positions become absolute offsets in the current raw text, so later
						// changes in the batch see earlier edits.
						startOffset = JsonRpcHelpers.toOffset(rawDocument, start.getLine(), start.getCharacter());
						int endOffset = JsonRpcHelpers.toOffset(rawDocument, end.getLine(), end.getCharacter());
						// A range from offset 5 to offset 9 replaces 4 characters.
						length = endOffset - startOffset;
					} else {
						// A change without a range replaces the whole document.
						startOffset = 0;
						length = rawDocument.getLength();
					}

					String text = change.getText();
					TextEdit edit;
					// Typing "x" at offset 5 gives length 0 and an InsertEdit; deleting a
					// selection gives empty text and a DeleteEdit; anything else is a ReplaceEdit.
					if (length == 0) {
						edit = new InsertEdit(startOffset, text);
					} else if (text.isEmpty()) {
						edit = new DeleteEdit(startOffset, length);
					} else {
						edit = new ReplaceEdit(startOffset, length, text);
					}
					// NONE asks for no undo edit and no region updates.
					edit.apply(rawDocument, TextEdit.NONE);
				}
				pushToSyntheticBuffer();
			} catch (BadLocationException | MalformedTreeException e) {
				JavaLanguageServerPlugin.logException("Failed to apply .jsh document changes", e);
			}
		}

		private void pushToSyntheticBuffer() {
			// Rewraps the entire text on each update, so the mapping always describes the whole
			// file.
			JshSnippetWrapper.JshWrapResult next = JshSnippetWrapper.wrap(rawDocument.get(), className);
			try {
				// setContents replaces the whole buffer with the wrapped source.
				workingCopy.getBuffer().setContents(next.getWrappedSource());
				// Bring the working copy in line with the new buffer contents.
				workingCopy.makeConsistent(new NullProgressMonitor());
			} catch (JavaModelException e) {
				JavaLanguageServerPlugin.logException("Failed to update .jsh synthetic working copy", e);
				// On failure wrapResult and the client's diagnostics keep their previous values.
				return;
			}
			// Stored only after the buffer holds the matching source, so the range translation in
			// publishDiagnostics uses the mapping for this text.
			this.wrapResult = next;
			publishDiagnostics();
		}

		/**
		 * Gets the AST of the synthetic compilation unit, translates each problem to client
		 * coordinates (original file position) via {@link #toOriginalRange}, and publishes
		 * the result via {@link JavaClientConnection#publishDiagnostics}.
		 *
		 * <p>Problems whose range cannot be mapped to the original file (those inside the
		 * synthesized scaffold) are silently dropped.</p>
		 *
		 * <p>If no connection is available the call is a no-op; diagnostics are
		 * republished on the next edit.</p>
		 */
		private void publishDiagnostics() {
			JavaClientConnection conn = owner.getClientConnection();
			if (conn == null) {
				return;
			}
			// WAIT_YES blocks until the shared AST provider can supply the AST of the reconciled
			// working copy; a null result publishes nothing.
			CompilationUnit cu = CoreASTProvider.getInstance().getAST(workingCopy, CoreASTProvider.WAIT_YES, new NullProgressMonitor());
			if (cu == null) {
				return;
			}
			List<IProblem> problems = Arrays.asList(cu.getProblems());
			// The preferences manager can be absent, in which case diagnostic tags are treated as
			// unsupported.
			boolean diagnosticTagSupported = JavaLanguageServerPlugin.getPreferencesManager() != null
					&& JavaLanguageServerPlugin.getPreferencesManager().getClientPreferences().isDiagnosticTagSupported();
			// These ranges are still in synthetic coordinates of the wrapped source.
			List<Diagnostic> synthetic = BaseDiagnosticsHandler.toDiagnosticsArray(workingCopy, problems, diagnosticTagSupported);

			List<Diagnostic> translated = new ArrayList<>();
			for (Diagnostic d : synthetic) {
				Range originalRange = toOriginalRange(d.getRange());
				if (originalRange == null) {
					continue;
				}
				// The diagnostic object is changed in place rather than copied.
				d.setRange(originalRange);
				translated.add(d);
			}

			// Published under the .jsh file's client URI; an empty list is sent too, which clears
			// old markers once every problem is gone.
			conn.publishDiagnostics(new PublishDiagnosticsParams(ResourceUtils.toClientUri(uri), translated));
		}

		/**
		 * Clears all diagnostics for this document, causing the editor to remove any
		 * error/warning decorations. Called from {@link #dispose()} on close.
		 */
		private void clearDiagnostics() {
			JavaClientConnection conn = owner.getClientConnection();
			if (conn != null) {
				conn.publishDiagnostics(new PublishDiagnosticsParams(ResourceUtils.toClientUri(uri), Collections.emptyList()));
			}
		}

		void dispose() {
			// Clearing first still sends the empty list if discarding then fails.
			clearDiagnostics();
			discardWorkingCopyQuietly();
		}

		void discardWorkingCopyQuietly() {
			try {
				workingCopy.discardWorkingCopy();
			} catch (JavaModelException e) {
				JavaLanguageServerPlugin.logException("Failed to discard .jsh synthetic working copy", e);
			}
		}

		public ICompilationUnit getWorkingCopy() {
			return workingCopy;
		}

		public JshSnippetWrapper.JshWrapResult getWrapResult() {
			return wrapResult;
		}

		public String getClassName() {
			return className;
		}

		/**
		 * Maps a position in the user's original {@code .jsh} text to the
		 * corresponding offset in the synthetic wrapped source.
		 *
		 * @return the synthetic offset, or {@code -1} if the current wrap result
		 *         has not been computed yet or the position is out of bounds.
		 */
		public int toSyntheticOffset(Position position) {
			// The position is resolved against the raw text; wrapResult is read once into a local
			// so a concurrent update cannot swap it between the null check and the call.
			int originalOffset = JsonRpcHelpers.toOffset(rawDocument, position.getLine(), position.getCharacter());
			JshSnippetWrapper.JshWrapResult r = wrapResult;
			if (originalOffset < 0 || r == null) {
				return -1;
			}
			try {
				// Offsets outside the mapping throw IllegalArgumentException, turned here into the
				// -1 result.
				return r.toSyntheticOffset(originalOffset);
			} catch (IllegalArgumentException outOfBounds) {
				return -1;
			}
		}

		/**
		 * Maps a synthetic-source offset to a position in the user's original
		 * {@code .jsh} text.
		 *
		 * @return the original-document position, or {@code null} if the
		 *         wrap result has not been computed yet or the synthetic offset
		 *         falls inside wrapper-only scaffolding (no mapping exists).
		 */
		public Position toOriginalPosition(int syntheticOffset) {
			// A negative result means no wrap result yet, or an offset in wrapper scaffolding,
			// including synthesized pieces such as a split field's name.
			JshSnippetWrapper.JshWrapResult r = wrapResult;
			int originalOffset = r == null ? -1 : r.toOriginalOffset(syntheticOffset);
			if (originalOffset < 0) {
				return null;
			}
			try {
				int line = rawDocument.getLineOfOffset(originalOffset);
				int column = originalOffset - rawDocument.getLineOffset(line);
				return new Position(line, column);
			} catch (BadLocationException e) {
				return null;
			}
		}

		/**
		 * Convenience overload that converts a synthetic-source {@link Position}
		 * directly, resolving the synthetic offset using the working copy's
		 * current buffer.
		 */
		public Position toOriginalPosition(Position syntheticPosition) {
			try {
				// The working copy's buffer holds the wrapped source, so synthetic line and
				// character are resolved there, not in rawDocument.
				int syntheticOffset = JsonRpcHelpers.toOffset(workingCopy.getBuffer(),
						syntheticPosition.getLine(), syntheticPosition.getCharacter());
				return toOriginalPosition(syntheticOffset);
			} catch (JavaModelException e) {
				JavaLanguageServerPlugin.logException("Failed to translate .jsh completion position", e);
				return null;
			}
		}

		/**
		 * Translates a range in synthetic-source coordinates to original-file
		 * coordinates. Start is mapped via {@link #toOriginalPosition(Position)};
		 * end is mapped via {@link JshSnippetWrapper.JshWrapResult#toOriginalRangeEndOffset(int)}
		 * so the result also covers positions at the end of a mapped chunk.
		 *
		 * <p>Returns {@code null} when either endpoint does not map to original
		 * coordinates.</p>
		 */
		public Range toOriginalRange(Range synRange) {
			Position orgStart = toOriginalPosition(synRange.getStart());
			// A range end often sits just past a segment's last character, which segments treat as
			// outside (half-open), so the end uses the looser range-end mapping.
			Position orgEnd = toOriginalRangeEndPosition(synRange.getEnd());
			if (orgStart == null || orgEnd == null) {
				return null;
			}
			return new Range(orgStart, orgEnd);
		}

		private Position toOriginalRangeEndPosition(Position synPosition) {
			try {
				int synOffset = JsonRpcHelpers.toOffset(workingCopy.getBuffer(),
						synPosition.getLine(), synPosition.getCharacter());
				// Range-end mapping also accepts the exact end of any segment, returning that
				// segment's original end; without a wrap result nothing maps.
				JshSnippetWrapper.JshWrapResult r = wrapResult;
				int orgOffset = r == null ? -1 : r.toOriginalRangeEndOffset(synOffset);
				if (orgOffset < 0) {
					return null;
				}
				int line = rawDocument.getLineOfOffset(orgOffset);
				int column = orgOffset - rawDocument.getLineOffset(line);
				return new Position(line, column);
			} catch (JavaModelException | BadLocationException e) {
				JavaLanguageServerPlugin.logException("Failed to translate .jsh range-end position", e);
				return null;
			}
		}
	}
}

package org.eclipse.jdt.ls.core.internal;

import java.util.concurrent.CompletableFuture;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.ls.core.internal.jsh.JshDocumentManager;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * The start: the Eclipse application that serves LSP on stdin/stdout, routes the open, change and
 * close of {@code .jsh} documents to {@link JshDocumentManager}, and ends on {@code exit}.
 */
public class LanguageServerApplication implements IApplication, LanguageServer, TextDocumentService, WorkspaceService {

	/**
	 * Completed by {@code exit} with the exit code: 0 after {@code shutdown}, else 1, as LSP says.
	 */
	private final CompletableFuture<Integer> exitCode = new CompletableFuture<>();

	private volatile boolean shutdown;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Launcher<LanguageClient> launcher = LSPLauncher.createServerLauncher(this, System.in, System.out);
		JavaLanguageServerPlugin.getInstance().setClientConnection(new JavaClientConnection(launcher.getRemoteProxy()));
		launcher.startListening();
		int code = exitCode.get();
		// Saved, so the next start finds the default project without a recovery refresh.
		ResourcesPlugin.getWorkspace().save(true, null);
		return code;
	}

	@Override
	public void stop() {
		exitCode.complete(1);
	}

	@Override
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		// Kept for diagnostic-tag support.
		JavaLanguageServerPlugin.getPreferencesManager().updateClientPreferences(params.getCapabilities());
		ServerCapabilities capabilities = new ServerCapabilities();
		capabilities.setTextDocumentSync(TextDocumentSyncKind.Incremental);
		return CompletableFuture.completedFuture(new InitializeResult(capabilities));
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		shutdown = true;
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		exitCode.complete(shutdown ? IApplication.EXIT_OK : 1);
	}

	@Override
	public TextDocumentService getTextDocumentService() {
		return this;
	}

	@Override
	public WorkspaceService getWorkspaceService() {
		return this;
	}

	private static boolean isJsh(String uri) {
		return uri.endsWith(".jsh"); //$NON-NLS-1$
	}

	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		if (isJsh(uri)) {
			JshDocumentManager.getInstance().didOpen(uri, params.getTextDocument().getText());
		}
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		if (isJsh(uri)) {
			JshDocumentManager.getInstance().didChange(uri, params.getContentChanges());
		}
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
		String uri = params.getTextDocument().getUri();
		if (isJsh(uri)) {
			JshDocumentManager.getInstance().didClose(uri);
		}
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
		// Saving changes nothing that didChange has not already applied.
	}

	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
		// No settings are read.
	}

	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
		// .jsh documents are kept from the client's own notifications.
	}
}

/*
 * Launches the built Equinox runtime as a child process, attaches an LSP client to its stdout and
 * stdin, and drives one .jsh document through open, edit and close, then shutdown and exit. The
 * client queues every publishDiagnostics notification, and nextDiagnostics takes them one at a
 * time in arrival order, so each document request here is paired with one read. The exit value
 * then shows that exit after shutdown ends the application with 0.
 */
package org.eclipse.jdt.ls.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.Test;

/**
 * Starts the server with the README's start command and speaks LSP to it as an editor does.
 */
public class LanguageServerApplicationTest {

	private static final String URI = "file:///tmp/x/demo.jsh";

	/** Collects what the server publishes. */
	private final BlockingQueue<PublishDiagnosticsParams> published = new LinkedBlockingQueue<>();

	/**
	 * Only publishDiagnostics records anything; the other callbacks do nothing, and
	 * showMessageRequest answers at once with no chosen action, so no server request waits on the
	 * client.
	 */
	private final LanguageClient client = new LanguageClient() {
		@Override
		public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
			published.add(diagnostics);
		}

		@Override
		public void telemetryEvent(Object object) {
		}

		@Override
		public void showMessage(MessageParams messageParams) {
		}

		@Override
		public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public void logMessage(MessageParams message) {
		}
	};

	private List<Diagnostic> nextDiagnostics() throws InterruptedException {
		PublishDiagnosticsParams params = published.poll(120, TimeUnit.SECONDS);
		assertEquals(URI, params.getUri());
		return params.getDiagnostics();
	}

	@Test
	public void opensEditsAndClosesJshOverLsp() throws Exception {
		// The child's stdout carries the LSP stream and its stderr goes to this JVM's stderr;
		// -data points at a new temporary directory, so each run gets a fresh workspace.
		Process process = new ProcessBuilder("java", "-jar", "target/runtime/plugins/org.eclipse.equinox.launcher.jar",
				"-configuration", "target/runtime/configuration", "-data", Files.createTempDirectory("ws").toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The server's stdout is the client's input, and the client writes to the server's stdin.
		Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(client, process.getInputStream(), process.getOutputStream());
		launcher.startListening();
		LanguageServer server = launcher.getRemoteProxy();
		InitializeParams init = new InitializeParams();
		init.setCapabilities(new ClientCapabilities());
		server.initialize(init).get(120, TimeUnit.SECONDS);

		server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(URI, "java", 1,
				"int a = 1;\nvar b = a + 1;\nint c = b * 2;\nvoid show(int v) { System.out.println(v); }\nshow(c + missing);\n")));
		List<Diagnostic> diagnostics = nextDiagnostics();
		assertEquals(1, diagnostics.size());
		assertEquals("missing cannot be resolved to a variable", diagnostics.get(0).getMessage());
		Range missing = new Range(new Position(4, 9), new Position(4, 16));
		assertEquals(missing, diagnostics.get(0).getRange());

		// Replacing that range with "1" turns the call into show(c + 1), which resolves, so the
		// next publication is empty.
		server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(new VersionedTextDocumentIdentifier(URI, 2),
				List.of(new TextDocumentContentChangeEvent(missing, "1"))));
		assertEquals(List.of(), nextDiagnostics());

		server.getTextDocumentService().didClose(new DidCloseTextDocumentParams(new TextDocumentIdentifier(URI)));
		// Closing publishes an empty list for the URI, which clears the client's diagnostics.
		assertEquals(List.of(), nextDiagnostics());

		server.shutdown().get(120, TimeUnit.SECONDS);
		// Exit after a completed shutdown completes the exit code with 0, which the start returns
		// and the process ends with.
		server.exit();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}
}

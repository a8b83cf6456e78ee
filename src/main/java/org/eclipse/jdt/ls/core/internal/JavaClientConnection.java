package org.eclipse.jdt.ls.core.internal;

import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * The server's side of the connection to the client.
 */
public class JavaClientConnection {

	private final LanguageClient client;

	public JavaClientConnection(LanguageClient client) {
		this.client = client;
	}

	public void publishDiagnostics(PublishDiagnosticsParams params) {
		client.publishDiagnostics(params);
	}
}

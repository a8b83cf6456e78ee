package org.eclipse.jdt.ls.core.internal;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;

/**
 * Keeps what the client said of itself in {@code initialize}.
 */
public class PreferencesManager {

	private volatile ClientPreferences clientPreferences = new ClientPreferences(new ClientCapabilities());

	public ClientPreferences getClientPreferences() {
		return clientPreferences;
	}

	public void updateClientPreferences(ClientCapabilities capabilities) {
		clientPreferences = new ClientPreferences(capabilities == null ? new ClientCapabilities() : capabilities);
	}

	/**
	 * The client's capabilities, read as the answers that the server needs.
	 */
	public record ClientPreferences(ClientCapabilities capabilities) {

		public boolean isDiagnosticTagSupported() {
			TextDocumentClientCapabilities textDocument = capabilities.getTextDocument();
			PublishDiagnosticsCapabilities diagnostics = textDocument == null ? null : textDocument.getPublishDiagnostics();
			// The capability is either a bare boolean or an object listing the tags.
			return diagnostics != null && diagnostics.getTagSupport() != null
					&& (diagnostics.getTagSupport().isRight() || Boolean.TRUE.equals(diagnostics.getTagSupport().getLeft()));
		}
	}
}

package org.eclipse.jdt.ls.core.internal.handlers;

import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Turns LSP positions (line and character) into offsets of a text.
 */
public final class JsonRpcHelpers {

	private JsonRpcHelpers() {
	}

	/**
	 * The offset of the position in the document, or -1 when the line does not exist or the
	 * character lies past the line's end (its delimiter excluded).
	 */
	public static int toOffset(IDocument document, int line, int column) {
		try {
			IRegion info = document.getLineInformation(line);
			return column >= 0 && column <= info.getLength() ? info.getOffset() + column : -1;
		} catch (BadLocationException e) {
			return -1;
		}
	}

	/**
	 * A buffer knows no lines, so its text is read as a document.
	 */
	public static int toOffset(IBuffer buffer, int line, int column) {
		return toOffset(new Document(buffer.getContents()), line, column);
	}
}

package org.eclipse.jdt.ls.core.internal;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IPath;

/**
 * Conversions between client URIs and file-system paths.
 */
public final class ResourceUtils {

	private ResourceUtils() {
	}

	/**
	 * The canonical file-system path of a {@code file:} URI; null for any other URI.
	 */
	public static IPath canonicalFilePathFromURI(String uri) {
		try {
			URI parsed = new URI(uri);
			if (!"file".equals(parsed.getScheme())) { //$NON-NLS-1$
				return null;
			}
			return IPath.fromOSString(new File(parsed).getCanonicalPath());
		} catch (URISyntaxException | IllegalArgumentException | IOException e) {
			return null;
		}
	}

	/**
	 * Java writes a local file URI as {@code file:/x}, clients as {@code file:///x}; the client's
	 * form is the one its diagnostics must be published under.
	 */
	public static String toClientUri(String uri) {
		if (uri.startsWith("file:/") && !uri.startsWith("file://")) { //$NON-NLS-1$ //$NON-NLS-2$
			return "file://" + uri.substring("file:".length()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return uri;
	}
}

package org.eclipse.jdt.ls.core.internal;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle's activator: holds the connection that the start made for the client and what the
 * client said of itself, and logs to the platform log (stdout carries LSP).
 */
public class JavaLanguageServerPlugin implements BundleActivator {

	public static final String PLUGIN_ID = "org.eclipse.jdt.ls.core.jsh"; //$NON-NLS-1$

	private static JavaLanguageServerPlugin instance;

	private static final PreferencesManager PREFERENCES_MANAGER = new PreferencesManager();

	private volatile JavaClientConnection clientConnection;

	@Override
	public void start(BundleContext context) {
		instance = this;
	}

	@Override
	public void stop(BundleContext context) {
		instance = null;
	}

	public static JavaLanguageServerPlugin getInstance() {
		return instance;
	}

	public JavaClientConnection getClientConnection() {
		return clientConnection;
	}

	void setClientConnection(JavaClientConnection clientConnection) {
		this.clientConnection = clientConnection;
	}

	public static PreferencesManager getPreferencesManager() {
		return PREFERENCES_MANAGER;
	}

	public static void logError(String message) {
		ILog.of(JavaLanguageServerPlugin.class).log(Status.error(message));
	}

	public static void logException(String message, Throwable e) {
		ILog.of(JavaLanguageServerPlugin.class).log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
	}
}

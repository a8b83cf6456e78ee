package org.eclipse.jdt.ls.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;

/**
 * Questions asked of workspace projects.
 */
public final class ProjectUtils {

	private ProjectUtils() {
	}

	/**
	 * True for an open project with the Java nature; a closed or missing one has no nature to ask.
	 */
	public static boolean isJavaProject(IProject project) {
		try {
			return project.isOpen() && project.hasNature(JavaCore.NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}
}

package org.eclipse.jdt.ls.core.internal.managers;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Makes and keeps the workspace projects that host {@code .jsh} working copies.
 */
public final class ProjectsManager {

	/**
	 * The project that hosts a {@code .jsh} file that no open Java project holds.
	 */
	public static final String DEFAULT_PROJECT_NAME = "jsh.default"; //$NON-NLS-1$

	private ProjectsManager() {
	}

	public static IProject getDefaultProject() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(DEFAULT_PROJECT_NAME);
	}

	/**
	 * Creates the project where it is missing, opens it, and makes it a Java project with a
	 * {@code src} folder and the running JRE, compiled at the running Java version.
	 */
	public static void createJavaProject(IProject project, IProgressMonitor monitor) throws CoreException {
		if (!project.exists()) {
			project.create(monitor);
		}
		project.open(monitor);
		IProjectDescription description = project.getDescription();
		if (!description.hasNature(JavaCore.NATURE_ID)) {
			String[] natures = Arrays.copyOf(description.getNatureIds(), description.getNatureIds().length + 1);
			natures[natures.length - 1] = JavaCore.NATURE_ID;
			description.setNatureIds(natures);
			project.setDescription(description, monitor);
		}
		IFolder src = project.getFolder("src"); //$NON-NLS-1$
		if (!src.exists()) {
			src.create(true, true, monitor);
		}
		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()), JavaRuntime.getDefaultJREContainerEntry() },
				project.getFullPath().append("bin"), monitor); //$NON-NLS-1$
		// The wrapper moves var fields into the run body, so the level must know var.
		Map<String, String> options = javaProject.getOptions(false);
		JavaCore.setComplianceOptions(Integer.toString(Runtime.version().feature()), options);
		javaProject.setOptions(options);
	}

	/**
	 * Drops the problem markers that earlier builds left on the project's resources, so none
	 * stands beside the diagnostics of the working copies that it hosts.
	 */
	public static void cleanupResources(IProject project) throws CoreException {
		project.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
	}
}

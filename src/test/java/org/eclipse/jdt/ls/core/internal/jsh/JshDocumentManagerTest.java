/*
 * Runs the document manager inside an OSGi framework that Pax Exam assembles from the built
 * runtime's plugin jars and the project's compiled classes. Before each test a client connection
 * is installed that keeps the last diagnostics for each URI. The tests check how positions map
 * between the .jsh text and the wrapper working copy, which project hosts a document, and that a
 * failed open is retried by the next change while a close drops any kept text. With the PerClass
 * strategy all tests share one framework, one workspace and the manager singleton, so each creates
 * projects under its own names.
 */
package org.eclipse.jdt.ls.core.internal.jsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ops4j.pax.exam.CoreOptions.bundle;
import static org.ops4j.pax.exam.CoreOptions.frameworkProperty;
import static org.ops4j.pax.exam.CoreOptions.junitBundles;
import static org.ops4j.pax.exam.CoreOptions.systemProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ls.core.internal.JavaClientConnection;
import org.eclipse.jdt.ls.core.internal.ProjectUtils;
import org.eclipse.jdt.ls.core.internal.jsh.JshDocumentManager.JshDocument;
import org.eclipse.jdt.ls.core.internal.managers.ProjectsManager;
import org.eclipse.jface.text.Document;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ops4j.pax.exam.Configuration;
import org.ops4j.pax.exam.Option;
import org.ops4j.pax.exam.ProbeBuilder;
import org.ops4j.pax.exam.TestProbeBuilder;
import org.ops4j.pax.exam.junit.PaxExam;
import org.ops4j.pax.exam.spi.reactors.ExamReactorStrategy;
import org.ops4j.pax.exam.spi.reactors.PerClass;

/**
 * The document manager inside the Equinox runtime that the build lays out: request routing, the
 * hosting project, and the retry of a failed open.
 */
@RunWith(PaxExam.class)
@ExamReactorStrategy(PerClass.class)
public class JshDocumentManagerTest {

	/** The framework, which Pax Exam starts itself, its launcher, and jars that hold only annotations. */
	private static final List<String> LEFT_OUT = List.of("org.eclipse.osgi.jar", "org.eclipse.equinox.launcher.jar",
			"error_prone_annotations.jar", "osgi.annotation.jar", "org.osgi.namespace.extender.jar");

	/**
	 * Every plugin jar except those in LEFT_OUT is installed; the two named level-2 bundles and
	 * core.runtime at level 3 are started, and all others go in at level 4 without being started.
	 */
	@Configuration
	public Option[] configuration() throws IOException {
		List<Option> options = new ArrayList<>();
		for (File jar : new File("target/runtime/plugins").listFiles()) {
			if (!LEFT_OUT.contains(jar.getName())) {
				int level = switch (jar.getName()) {
					case "org.eclipse.equinox.common.jar", "org.apache.felix.scr.jar" -> 2;
					case "org.eclipse.core.runtime.jar" -> 3;
					default -> 4;
				};
				options.add(bundle(jar.toURI().toString()).startLevel(level).start(level < 4));
			}
		}
		// The reference: URL installs the classes folder in place rather than a packed jar; it is
		// installed but not started.
		options.add(bundle("reference:" + new File("target/classes").toURI()).start(false));
		options.add(junitBundles());
		// A new temporary instance area gives the workspace a fresh location on each run.
		options.add(frameworkProperty("osgi.instance.area").value(Files.createTempDirectory("ws").toUri().toString()));
		options.add(systemProperty("org.ops4j.pax.logging.DefaultServiceLog.level").value("WARN"));
		return options.toArray(new Option[0]);
	}

	/** The probe sees what the project's bundle sees, split packages included. */
	@ProbeBuilder
	public TestProbeBuilder probe(TestProbeBuilder probe) throws IOException {
		// Copies Require-Bundle from the built manifest and puts the project's own bundle, the
		// same name as PLUGIN_ID, in front of it.
		try (InputStream in = new FileInputStream("target/classes/META-INF/MANIFEST.MF")) {
			String required = new Manifest(in).getMainAttributes().getValue("Require-Bundle");
			probe.setHeader("Require-Bundle", "org.eclipse.jdt.ls.core.jsh," + required);
		}
		return probe;
	}

	/**
	 * The singleton is shared across tests, so documents and projects left by one test are still
	 * there for the next.
	 */
	private final JshDocumentManager manager = JshDocumentManager.getInstance();

	/** The last diagnostics published for each URI. */
	private final Map<String, List<Diagnostic>> published = new ConcurrentHashMap<>();

	@Before
	public void connect() {
		// The null client is never reached, because the override replaces the only method that
		// uses it; each publication overwrites the earlier list for its URI.
		manager.setClientConnection(new JavaClientConnection(null) {
			@Override
			public void publishDiagnostics(PublishDiagnosticsParams params) {
				published.put(params.getUri(), params.getDiagnostics());
			}
		});
	}

	private static String uri(File file) {
		return "file://" + file.getAbsolutePath();
	}

	private static File tempDir() throws IOException {
		return Files.createTempDirectory("jsh").toFile();
	}

	/** A Java project at the location, with or without its source folder. */
	private static IProject javaProject(String name, File location, boolean withSource) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		description.setLocation(IPath.fromOSString(location.getAbsolutePath()));
		project.create(description, null);
		ProjectsManager.createJavaProject(project, null);
		if (!withSource) {
			dropSourceFolder(project);
		}
		return project;
	}

	/** Leaves only the JRE on the classpath; {@link ProjectsManager#createJavaProject} puts src back. */
	private static void dropSourceFolder(IProject project) throws Exception {
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaRuntime.getDefaultJREContainerEntry() }, null);
	}

	private static IProject hostOf(JshDocument document) {
		return document.getWorkingCopy().getJavaProject().getProject();
	}

	private static TextDocumentContentChangeEvent change(int line, int from, int to, String text) {
		return new TextDocumentContentChangeEvent(new Range(new Position(line, from), new Position(line, to)), text);
	}

	@Test
	public void routesPositionsBetweenTheTwoSpaces() throws Exception {
		String uri = uri(new File(tempDir(), "route.jsh"));
		manager.didOpen(uri, "int a = 1;\nint b = a + missing;\n");
		JshDocument document = manager.get(uri);
		assertEquals(uri, manager.findUri(document.getWorkingCopy()));

		String buffer = document.getWorkingCopy().getBuffer().getContents();
		int synthetic = document.toSyntheticOffset(new Position(1, 12));
		assertTrue(buffer.startsWith("missing", synthetic));
		assertEquals(new Position(1, 12), document.toOriginalPosition(synthetic));
		// The problem range is built in the wrapper's own line and character coordinates, as a
		// compiler diagnostic would carry it, then mapped back to the .jsh text.
		Document wrapped = new Document(buffer);
		int line = wrapped.getLineOfOffset(synthetic);
		Position start = new Position(line, synthetic - wrapped.getLineOffset(line));
		Range problem = new Range(start, new Position(line, start.getCharacter() + "missing".length()));
		assertEquals(new Range(new Position(1, 12), new Position(1, 19)), document.toOriginalRange(problem));
		assertEquals(List.of(new Range(new Position(1, 12), new Position(1, 19))), published.get(uri).stream().map(Diagnostic::getRange).toList());

		// The scaffold maps to nothing, and a position past the text to no offset.
		assertNull(document.toOriginalPosition(0));
		assertNull(document.toOriginalRange(new Range(new Position(0, 0), new Position(0, 5))));
		assertEquals(-1, document.toSyntheticOffset(new Position(5, 0)));
		manager.didClose(uri);
		assertNull(manager.get(uri));
	}

	@Test
	public void hostsInTheInnermostJavaProjectElseTheDefaultOne() throws Exception {
		File outerFolder = new File(tempDir(), "outer");
		// The inner project's folder sits inside the outer one's, so a file under outer/inner lies
		// in both locations.
		IProject outer = javaProject("outer", outerFolder, true);
		outer.getFolder("src").getFile("Helper.java").create(new ByteArrayInputStream("public class Helper {}".getBytes()), true, null);
		IProject inner = javaProject("inner", new File(outerFolder, "inner"), true);

		String inOuter = uri(new File(outerFolder, "use.jsh"));
		// Helper is in the outer project's src, so the snippet resolves and the published list is
		// empty.
		manager.didOpen(inOuter, "Helper h = new Helper();");
		assertEquals(outer, hostOf(manager.get(inOuter)));
		assertEquals(List.of(), published.get(inOuter));

		String inInner = uri(new File(outerFolder, "inner/x.jsh"));
		manager.didOpen(inInner, "int x = 1;");
		assertEquals(inner, hostOf(manager.get(inInner)));

		// A non-Java default project is replaced by a Java one.
		IProject defaultProject = ProjectsManager.getDefaultProject();
		if (defaultProject.exists()) {
			defaultProject.delete(true, true, null);
		}
		// A fresh default project is created and opened without the Java nature.
		defaultProject.create(null);
		defaultProject.open(null);
		String elsewhere = uri(new File(tempDir(), "use.jsh"));
		// This file lies in neither project's folder, so the default project hosts it, gaining the
		// Java nature but not Helper.
		manager.didOpen(elsewhere, "Helper h = new Helper();");
		assertEquals(defaultProject, hostOf(manager.get(elsewhere)));
		assertTrue(ProjectUtils.isJavaProject(defaultProject));
		assertEquals("Helper cannot be resolved to a type", published.get(elsewhere).get(0).getMessage());
	}

	@Test
	public void retriesAFailedOpenAndForgetsTextOnClose() throws Exception {
		File folder = tempDir();
		IProject project = javaProject("bare", folder, false);
		String uri = uri(new File(folder, "a.jsh"));
		// With no source folder on the classpath, the open yields no document.
		manager.didOpen(uri, "int a = missing;");
		assertNull(manager.get(uri));

		ProjectsManager.createJavaProject(project, null);
		// "int a = " is 8 characters and missing 7, so replacing characters 8 to 15 with "1" gives
		// int a = 1; the change applies to the text kept from the failed open and the open is
		// retried now that src is back.
		manager.didChange(uri, List.of(change(0, 8, 15, "1")));
		assertTrue(manager.get(uri).getWrapResult().getWrappedSource().contains("int a = 1;"));
		assertEquals(List.of(), published.get(uri));
		manager.didClose(uri);
		assertNull(manager.get(uri));
		assertEquals(List.of(), published.get(uri));

		// The text of an open that failed is dropped by the close too.
		dropSourceFolder(project);
		String other = uri(new File(folder, "b.jsh"));
		manager.didOpen(other, "int b = 2;");
		manager.didClose(other);
		ProjectsManager.createJavaProject(project, null);
		// The close forgot b's text, so this insertion at 0,0 makes the whole document, and int b
		// cannot appear in the wrapper.
		manager.didChange(other, List.of(change(0, 0, 0, "int z = 3;")));
		String wrapped = manager.get(other).getWrapResult().getWrappedSource();
		assertTrue(wrapped.contains("int z = 3;"));
		assertFalse(wrapped.contains("int b"));
	}
}

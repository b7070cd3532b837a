/*
 * Checks that constructing a bundle or zip library location copies or unzips the library's files
 * into a folder named by the location id under JSDT core's state location, and that the location
 * then lists those files by relative name and resolves them to absolute paths. The host's
 * workspace is a subfolder of the temp folder, beside a zips plug-in holding the test archives.
 * Reusing one id checks that a later zip replaces the earlier copy, and an entry naming "../"
 * checks that nothing lands outside the folder.
 */
package com.weldevex.jsdt.support.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.weldevex.jsdt.support.host.EclipseHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A library's files laid out under JSDT core's state location, from a bundle folder or a zip. */
class LibraryLocationTest {

	/**
	 * Holds the zips plug-in, the host's workspace subfolder and the locked-lib folder.
	 */
	@TempDir
	static File workspace;
	static EclipseHost host;

	@BeforeAll
	static void startHost() throws Exception {
		File zips = new File(workspace, "org.example.zips"); //$NON-NLS-1$
		zips.mkdirs();
		// Contributes nothing; the host reads a plugin.xml from every plug-in folder it installs.
		Files.writeString(new File(zips, "plugin.xml").toPath(), "<plugin/>"); //$NON-NLS-1$ //$NON-NLS-2$
		zip(new File(zips, "v1.zip"), "a.js", "sub/b.js"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		zip(new File(zips, "v2.zip"), "c.js"); //$NON-NLS-1$ //$NON-NLS-2$
		// The "../outside.js" entry points one level above the location's folder.
		zip(new File(zips, "climbing.zip"), "ok.js", "../outside.js"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		host = new EclipseHost(new File(workspace, "workspace"), new File("stubs/eclipse-host/org.example.hello"), zips); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@AfterAll
	static void stopHost() {
		host.close();
	}

	@Test
	void bundleFolderIsCopiedListedAndResolved() throws Exception {
		// Arguments are the location id, the bundle and the folder within it; the constructor does
		// the copying.
		BundleLibraryLocation location = new BundleLibraryLocation("hello-lib", "org.example.hello", "library"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Set.of("hello.js", "widgets/greeter.js"), names(location.getLibraryFileNames())); //$NON-NLS-1$ //$NON-NLS-2$
		// Resolves a relative name to the absolute path of the copy under the state location.
		String path = location.getLibraryPath("widgets/greeter.js".toCharArray()); //$NON-NLS-1$
		assertEquals(new File(jsdtState(), "hello-lib/widgets/greeter.js").getAbsolutePath(), path); //$NON-NLS-1$
		assertEquals(Files.readString(Path.of("stubs/eclipse-host/org.example.hello/library/widgets/greeter.js")), //$NON-NLS-1$
				Files.readString(Path.of(path)));
	}

	@Test
	void bundlePathWithoutEntriesIsLogged() {
		// The missing folder yields no entries; the constructor logs it instead of throwing.
		new BundleLibraryLocation("empty-lib", "org.example.hello", "nothing-here"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(host.events().contains("log: Library empty-lib entries not found at org.example.hello/nothing-here"), //$NON-NLS-1$
				host.events().toString());
	}

	@Test
	void zipIsUnzippedReplacingTheEarlierCopy() throws Exception {
		ZipLibraryLocation first = new ZipLibraryLocation("zip-lib", "org.example.zips", "v1.zip"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Set.of("a.js", "sub/b.js"), names(first.getLibraryFileNames())); //$NON-NLS-1$ //$NON-NLS-2$
		// Each entry's contents equal its name, as the zip helper writes them.
		assertEquals("sub/b.js", Files.readString(Path.of(first.getLibraryPath("sub/b.js")))); //$NON-NLS-1$ //$NON-NLS-2$

		ZipLibraryLocation second = new ZipLibraryLocation("zip-lib", "org.example.zips", "v2.zip"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Set.of("c.js"), names(second.getLibraryFileNames())); //$NON-NLS-1$
		// v1's subfolder is gone, so the second unzip cleared the earlier copy rather than merging
		// into it.
		assertFalse(new File(jsdtState(), "zip-lib/sub").exists()); //$NON-NLS-1$
	}

	@Test
	void zipIsUnzippedWhenALockedFileKeepsPartOfTheEarlierCopy() throws Exception {
		File folder = new File(workspace, "locked-lib"); //$NON-NLS-1$
		File locked = new File(folder, "old/locked.js"); //$NON-NLS-1$
		locked.getParentFile().mkdirs();
		locked.createNewFile();
		// A failing chattr, for example without the privilege to set the immutable flag, skips the
		// test instead of failing it.
		assumeTrue(chattr("+i", locked) == 0); //$NON-NLS-1$ // made undeletable, as a locked file is
		try {
			// A preemptive timeout runs the call on another thread, where the host's static mocks
			// don't apply, so only host-free code such as this direct unzip belongs here.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> FileUtils.unzipJavascriptFiles(
					new File(workspace, "org.example.zips/v2.zip").toURI().toURL(), folder)); //$NON-NLS-1$
			assertTrue(new File(folder, "c.js").exists()); //$NON-NLS-1$
		} finally {
			// Clearing the flag lets the temp folder be deleted after the run.
			chattr("-i", locked); //$NON-NLS-1$
		}
	}

	@Test
	void zipEntryClimbingOutOfTheFolderIsRefused() {
		new ZipLibraryLocation("climbing-lib", "org.example.zips", "climbing.zip"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// With "../" applied, outside.js would sit directly in the state folder, one level above
		// climbing-lib.
		assertFalse(new File(jsdtState(), "outside.js").exists()); //$NON-NLS-1$
	}

	private static int chattr(String flag, File file) throws Exception {
		return new ProcessBuilder("chattr", flag, file.getPath()).start().waitFor(); //$NON-NLS-1$
	}

	private static File jsdtState() {
		// Must match the host's state root plus JSDT core's bundle name.
		return new File(workspace, "workspace/.metadata/.plugins/org.eclipse.wst.jsdt.core"); //$NON-NLS-1$
	}

	private static Set<String> names(char[][] fileNames) {
		return Arrays.stream(fileNames).map(String::new).collect(Collectors.toSet());
	}

	/** A zip whose entries hold their own names. */
	private static void zip(File file, String... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes());
			}
		}
	}
}

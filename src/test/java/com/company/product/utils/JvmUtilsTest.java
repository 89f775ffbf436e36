/*
 * Checks that JvmUtils reads the Add-Opens main manifest attribute, either from a given jar file
 * or from the jar a class was loaded from. Each test builds throwaway jars in a JUnit temp
 * directory through the jar helper, which packs one compiled class under a chosen manifest.
 */
package com.company.product.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JvmUtilsTest {

	private static final String ADD_OPENS = "java.base/java.lang java.base/sun.nio.fs";
	private static final String CLASS_ENTRY = "com/company/product/utils/JvmUtils.class";

	@TempDir
	Path dir;

	/** writes a jar holding JvmUtils.class, with the Add-Opens attribute when addOpens isn't null */
	private File jar(String name, String addOpens) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (addOpens != null) {
			manifest.getMainAttributes().putValue("Add-Opens", addOpens);
		}
		File jar = dir.resolve(name).toFile();
		try (OutputStream out = Files.newOutputStream(jar.toPath());
				JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
			jarOut.putNextEntry(new JarEntry(CLASS_ENTRY));
			// Reads the compiled class from target/classes relative to the working directory, so
			// the main classes must already be built when this runs.
			Files.copy(Paths.get("target/classes", CLASS_ENTRY), jarOut);
		}
		return jar;
	}

	@Test
	void getManifestFromReadsAddOpensOrNull() throws IOException {
		assertEquals(ADD_OPENS, JvmUtils.getManifestFrom(jar("with.jar", ADD_OPENS)));
		// A manifest holding only the version header yields null rather than an empty string.
		assertNull(JvmUtils.getManifestFrom(jar("without.jar", null)));
	}

	@Test
	void collectAddOpensOfCurrentJarReadsTheJarOfTheClass() throws Exception {
		// A null parent keeps the loader from delegating to the application class path, so
		// JvmUtils is defined anew from the temp jar and that jar becomes its code source.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar("loaded.jar", ADD_OPENS).toURI().toURL() }, null)) {
			Class<?> fromJar = loader.loadClass(JvmUtils.class.getName());
			assertEquals(ADD_OPENS, JvmUtils.collectAddOpensOfCurrentJar(fromJar));
		}
		// Loaded normally, the class comes from the build output rather than a jar, so null is
		// expected.
		assertNull(JvmUtils.collectAddOpensOfCurrentJar(JvmUtils.class));
	}
}

/*
 * Reads the Add-Opens main attribute from a jar manifest, for the jar holding a given class or for
 * a jar given as a file or URL string; both paths end in getManifestFrom(String).
 */
package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class JvmUtils {

	/**
	 * read the Add-Opens property from Manifest.mf file in a jar archive
	 */
	public static String collectAddOpensOfCurrentJar(Class clazz) {
		String addOpensString = null;
		try {
			String className = clazz.getSimpleName() + ".class";
			String classPath = clazz.getResource(className).toString();
			if (classPath.startsWith("jar")) {
				// Keeps the text up to and including the last "!", e.g.
				// "jar:file:/app/x.jar!/pkg/A.class" becomes "jar:file:/app/x.jar!"; a class
				// loaded from a directory yields null.
				final String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1);
				addOpensString = getManifestFrom(manifestPath);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return addOpensString;
	}

	public static String getManifestFrom(File jar) throws IOException {
		return getManifestFrom(jar.toURI().toURL().toString());
	}
	
	public static String getManifestFrom(String jarPath) throws IOException {
		String addOpensString = null;
		final boolean containsExclamationMark = jarPath.contains("!");
		final boolean containsJarPrefix = jarPath.startsWith("jar:");
		// Adds "jar:" and "!" only when missing, so "file:/app/x.jar" becomes
		// "jar:file:/app/x.jar!/META-INF/MANIFEST.MF".
		final String finalPath = (containsJarPrefix ? "":"jar:") + jarPath + (containsExclamationMark ? "" : "!") + "/META-INF/MANIFEST.MF";
		final Manifest manifest = new Manifest(new URL(finalPath).openStream());
		Attributes attr = manifest.getMainAttributes();
		if ( attr != null ) {
			// Null when the manifest has no Add-Opens attribute.
			addOpensString = attr.getValue("Add-Opens");
		}
		return addOpensString;
	}
}

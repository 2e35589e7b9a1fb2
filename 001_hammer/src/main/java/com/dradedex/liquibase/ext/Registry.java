/*
 * Builds a map from extension name to the classes registered under that name, once, while the
 * class is initialized, from a resource that each class path entry may carry. A read failure or a
 * class that cannot be found is thrown from that initialization, so it shows up on first use of
 * Registry. getRegistry returns the same map instance on every call.
 */
package com.dradedex.liquibase.ext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Registry {

    // Each jar on the class path may list its extensions in this resource, one a line:
    // name=fully.qualified.ClassName (blank lines and lines starting with # are skipped).
    private static final String RESOURCE = "META-INF/hammer-extensions";

    private static final ConcurrentMap<String, List<Class<?>>> REGISTRY = load();

    // extension name to its classes
    public static ConcurrentMap<String, List<Class<?>>> getRegistry() {
        return REGISTRY;
    }

    private static ConcurrentMap<String, List<Class<?>>> load() {
        ConcurrentMap<String, List<Class<?>>> registry = new ConcurrentHashMap<>();
        ClassLoader loader = Registry.class.getClassLoader();
        try {
            // getResources gives one URL for each class path entry that holds the resource, and
            // all of them fill the same map.
            Enumeration<URL> resources = loader.getResources(RESOURCE);
            while (resources.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        int eq = line.indexOf('=');
                        String name = line.substring(0, eq).trim();
                        // With initialize set to false the class is loaded without running its
                        // static initializer; here it is only recorded.
                        Class<?> extension = Class.forName(line.substring(eq + 1).trim(), false, loader);
                        // A name listed more than once, in one file or across jars, keeps every
                        // class in the order read, e.g. lines a=X then a=Y give a mapped to [X,
                        // Y].
                        registry.computeIfAbsent(name, k -> new ArrayList<>()).add(extension);
                    }
                }
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException("Extension class not found: " + e.getMessage(), e);
        }
        return registry;
    }
}

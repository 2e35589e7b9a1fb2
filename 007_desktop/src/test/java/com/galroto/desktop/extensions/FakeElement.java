/*
 * Builds IConfigurationElement objects for tests as dynamic proxies, so that registry-reading code
 * can be fed extension data without a running extension registry. A FakeElement collects a name,
 * attributes and built children through chained calls. build answers only the methods the registry
 * reader uses and throws UnsupportedOperationException for any other.
 */
package com.galroto.desktop.extensions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;

/**
 * A configuration element of an extension, as the registry would give it.
 */
class FakeElement {

	private final String name;

	private final Map<String, String> attributes = new HashMap<String, String>();

	private final List<IConfigurationElement> children = new ArrayList<IConfigurationElement>();

	FakeElement(String name) {
		this.name = name;
	}

	FakeElement attribute(String attributeName, String value) {
		attributes.put(attributeName, value);
		return this;
	}

	/**
	 * Children are kept as built proxies, which getChildren below filters by their element name.
	 */
	FakeElement child(FakeElement child) {
		children.add(child.build());
		return this;
	}

	IConfigurationElement build() {
		// The contributor answers "test.bundle" to any method called on it.
		IContributor contributor = (IContributor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IContributor.class }, (proxy, method, args) -> "test.bundle");
		return (IConfigurationElement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IConfigurationElement.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
						return name;
					case "getAttribute":
						return attributes.get(args[0]);
					case "getContributor":
						return contributor;
					case "getChildren":
						// A proxy receives null args for a method without arguments, so
						// getChildren() gives every child, while getChildren(name) keeps only the
						// children of that element name.
						return children.stream().filter(c -> args == null || args[0].equals(c.getName()))
								.toArray(IConfigurationElement[]::new);
					case "createExecutableExtension":
						// The named attribute holds a class name, which is loaded and instantiated
						// through its no-argument constructor. A name such as no.such.Class
						// therefore fails here.
						return Class.forName(attributes.get(args[0])).getDeclaredConstructor().newInstance();
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}

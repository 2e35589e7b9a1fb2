/*
 * Checks the NLS Messages classes in two ways: by reflection on the loaded classes, and by
 * scanning the main Java sources of the sibling modules. The first test compares each class's
 * public static String fields with the keys of the properties file that its BUNDLE_NAME names, and
 * rejects texts that are null, empty or carry the missing-message marker. The second finds each
 * NLS.bind or MessageFormat.format call whose first argument is a Messages field. It counts the
 * values passed with a small bracket- and quote-aware scanner and requires the pattern's
 * placeholders to be exactly 0 to count minus 1. Both tests skip classes that are not on the class
 * path.
 */
package com.galroto.ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The texts of the NLS {@code Messages} classes on the class path: each field has one, and each pattern that the
 * sources bind with {@code NLS.bind} or {@code MessageFormat.format} has the placeholders of the call.
 */
class MessagesTest {

	/**
	 * Classes that fail to load are skipped, but the first test needs at least three of these four
	 * to load.
	 */
	private static final String[] MESSAGES = { "com.galroto.ee.Messages", "com.galroto.ee.tracker.core.Messages",
			"com.galroto.desktop.Messages", "com.galroto.ee.tracker.ui.Messages" };

	/**
	 * Group 1 is the qualifier with its trailing dot, and is empty for a bare Messages.X; group 2
	 * is the field name. The match ends after a comma, so a call that passes only the pattern is
	 * not checked.
	 */
	private static final Pattern BIND = Pattern
			.compile("(?:NLS\\.bind|MessageFormat\\.format)\\(\\s*((?:\\w+\\.)*)Messages\\.(\\w+)\\s*,");

	/**
	 * Matches a single argument that is an array creation with an initializer, with group 1
	 * holding the text between its braces; DOTALL lets that text span lines.
	 */
	private static final Pattern ARRAY = Pattern.compile("new\\s+\\w+\\s*\\[\\s*\\]\\s*\\{(.*)\\}", Pattern.DOTALL);

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)[,}]");

	@Test
	void everyFieldHasATextAndEveryKeyAField() throws Exception {
		int checked = 0;
		for (String name : MESSAGES) {
			Class<?> messages = load(name);
			if (messages == null) {
				continue;
			}
			Set<String> fields = new TreeSet<>();
			for (Field field : messages.getFields()) {
				if (field.getType() == String.class && Modifier.isStatic(field.getModifiers())) {
					String text = (String) field.get(null);
					assertNotNull(text, name + "." + field.getName());
					assertFalse(text.isEmpty() || text.startsWith("NLS missing message"), name + "." + field.getName());
					fields.add(field.getName());
				}
			}
			// Read through getDeclaredField and setAccessible because the field need not be
			// public; a class without it fails the test.
			Field bundleName = messages.getDeclaredField("BUNDLE_NAME");
			bundleName.setAccessible(true);
			Properties texts = new Properties();
			// A bundle name such as a.b.messages becomes the resource a/b/messages.properties,
			// looked up through the class's own loader.
			try (InputStream in = messages.getClassLoader()
					.getResourceAsStream(((String) bundleName.get(null)).replace('.', '/') + ".properties")) {
				assertNotNull(in, name + ": its properties file");
				texts.load(in);
			}
			// Sorted sets on both sides make the check two-way: an unused key and a field without
			// a key both fail.
			assertEquals(fields, new TreeSet<>(texts.stringPropertyNames()), name + ": the keys of its properties file");
			checked++;
		}
		assertTrue(checked >= 3, "com.galroto.ee, tracker core and desktop messages are on the class path");
	}

	@Test
	void everyBoundPatternHasThePlaceholdersOfItsCall() throws Exception {
		List<Path> sources = new ArrayList<>();
		// Resolved against the working directory, so .. must be the folder that holds the
		// 0-prefixed module folders.
		try (DirectoryStream<Path> modules = Files.newDirectoryStream(Paths.get(".."), "0*")) {
			for (Path module : modules) {
				Path java = module.resolve("src/main/java");
				if (Files.isDirectory(java)) {
					try (Stream<Path> files = Files.walk(java)) {
						sources.addAll(files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList()));
					}
				}
			}
		}
		assertFalse(sources.isEmpty(), "the sources of the modules are found from " + Paths.get("").toAbsolutePath());
		for (Path source : sources) {
			String text = Files.readString(source);
			Matcher imported = Pattern.compile("^import\\s+([\\w.]+)\\.Messages;", Pattern.MULTILINE).matcher(text);
			Matcher declared = Pattern.compile("^package\\s+([\\w.]+);", Pattern.MULTILINE).matcher(text);
			// An import of some Messages class wins over the file's own package; with neither, the
			// owner is empty, load fails and the file's calls are skipped.
			String owner = imported.find() ? imported.group(1) : declared.find() ? declared.group(1) : "";
			Matcher call = BIND.matcher(text);
			while (call.find()) {
				String qualifier = call.group(1).isEmpty() ? owner : call.group(1).substring(0, call.group(1).length() - 1);
				Class<?> messages = load(qualifier + ".Messages");
				if (messages == null) {
					continue;
				}
				String where = source.getFileName() + ": " + qualifier + ".Messages." + call.group(2);
				String pattern = (String) messages.getField(call.group(2)).get(null);
				// Scanning starts just after the comma, so for NLS.bind(Messages.X, a, f(b, c))
				// the arguments are a and f(b, c), giving a count of 2.
				int count = countArguments(arguments(text, call.end()));
				Set<Integer> placeholders = new TreeSet<>();
				Matcher placeholder = PLACEHOLDER.matcher(pattern);
				while (placeholder.find()) {
					placeholders.add(Integer.valueOf(placeholder.group(1)));
				}
				Set<Integer> expected = new TreeSet<>();
				for (int i = 0; i < count; i++) {
					expected.add(i);
				}
				// Comparing sets lets a placeholder repeat but not be missing or go past the
				// count: {1} of {0} passes with two values, while {0} alone fails.
				assertEquals(expected, placeholders, where + " \"" + pattern + "\"");
				// Once doubled apostrophes are removed, any apostrophe left would open a quoted
				// section in MessageFormat and hide the placeholders after it: don''t passes,
				// don't fails.
				assertFalse(pattern.replace("''", "").contains("'"), where + ": a lone apostrophe");
				// The constructor throws IllegalArgumentException on a malformed pattern such as
				// an unclosed brace.
				new MessageFormat(pattern);
			}
		}
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The number of values bound: the arguments after the pattern, or the elements of the one array passed. */
	private static int countArguments(List<String> arguments) {
		Matcher array = arguments.size() == 1 ? ARRAY.matcher(arguments.get(0)) : null;
		if (array != null && array.matches()) {
			// The appended parenthesis gives the scanner an end, so new Object[] { a, b } counts
			// 2; an empty initializer counts 0 rather than one blank argument.
			return array.group(1).isBlank() ? 0 : arguments(array.group(1) + ")", 0).size();
		}
		return arguments.size();
	}

	/** The top-level arguments of a call, from {@code from} up to its closing parenthesis. */
	private static List<String> arguments(String source, int from) {
		List<String> arguments = new ArrayList<>();
		int depth = 0;
		int start = from;
		// There is no bound check, so text without a closing parenthesis at depth zero ends in
		// StringIndexOutOfBoundsException.
		for (int i = from;; i++) {
			char c = source.charAt(i);
			// Skips string and char literals, with a backslash skipping the escaped character, so
			// commas and brackets inside quotes are not counted.
			if (c == '"' || c == '\'') {
				for (i++; source.charAt(i) != c; i++) {
					if (source.charAt(i) == '\\') {
						i++;
					}
				}
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' && depth == 0 || c == ',' && depth == 0) {
				arguments.add(source.substring(start, i).trim());
				if (c == ')') {
					return arguments;
				}
				start = i + 1;
			} else if (c == ')' || c == ']' || c == '}') {
				depth--;
			}
		}
	}

}

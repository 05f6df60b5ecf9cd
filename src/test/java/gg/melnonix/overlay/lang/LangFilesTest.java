package gg.melnonix.overlay.lang;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The words the code asks for, read from the source tree: every key a {@code Texts} call names
 * is in both language files, and no template wants more arguments than its caller passes.
 */
class LangFilesTest {
	private static final String PREFIX = "projects_overlay.";
	/** Texts' own calls, and ChatTime's Words, which the panel binds to Texts::str. */
	private static final Pattern CALL = Pattern.compile("\\b(?:Texts\\.(?:str|tr)|words\\.get)\\(");
	/**
	 * A Java string literal, escaped quotes included; group 1 is its contents.
	 */
	private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

	@Test
	void everyKeyTheCodeAsksForIsInBothLanguagesWithTheArgumentsItGets() throws IOException {
		Dictionary words = Dictionary.shared();
		Set<String> english = words.keys(Language.ENGLISH);
		List<String> wrong = new ArrayList<>();
		// More than 100 keys keeps an empty or unloaded file from passing the comparisons below.
		assertTrue(english.size() > 100, "the English words did not load");
		assertEquals(new TreeSet<>(english), new TreeSet<>(words.keys(Language.TURKISH)));
		for (String key : english) {
			// Each key's templates must use the same argument indexes in both languages.
			if (!indexes(words, Language.ENGLISH, key).equals(indexes(words, Language.TURKISH, key))) wrong.add(key + ": the languages take different arguments");
		}
		// The relative path needs the tests run from the project root.
		try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
			for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
				// Comments are blanked first so examples in them are not taken as calls.
				String src = code(Files.readString(file));
				Matcher call = CALL.matcher(src);
				while (call.find()) {
					List<String> args = args(src, call.end());
					if (args.isEmpty()) continue;
					String first = args.get(0);
					Matcher literal = LITERAL.matcher(first);
					// A + outside string literals means the key is joined at run time.
					if (LITERAL.matcher(first).replaceAll("").contains("+")) {
						// A key built at run time: at least its fixed start must lead somewhere.
						if (literal.lookingAt() && literal.group(1).endsWith(".")
								&& english.stream().noneMatch(k -> k.startsWith(PREFIX + literal.group(1)))) wrong.add(file.getFileName() + ": nothing starts with " + literal.group(1));
						continue;
					}
					// A literal key, or the keys a ternary or switch picks from.
					while (literal.find()) {
						String key = literal.group(1);
						// In a compound first argument, only literals containing a dot are taken
						// as keys, so other strings in a ternary or switch are skipped.
						if (!first.equals(literal.group()) && !key.contains(".")) continue;
						for (Language language : Language.values()) {
							// The key is the first argument, so args.size() - 1 values follow;
							// with one value only index 0 can be filled.
							if (!words.has(language, PREFIX + key)) wrong.add(file.getFileName() + ": " + key + " missing in " + language);
							else if (indexes(words, language, PREFIX + key).stream().anyMatch(i -> i >= args.size() - 1)) wrong.add(file.getFileName() + ": " + key + " wants more than " + (args.size() - 1) + " arguments");
						}
					}
				}
			}
		}
		assertEquals(List.of(), wrong);
	}

	private static Set<Integer> indexes(Dictionary words, Language language, String key) {
		Set<Integer> out = new TreeSet<>();
		for (Dictionary.Part part : words.parts(words.template(language, key))) {
			if (part.argument()) out.add(part.index());
		}
		return out;
	}

	/** The source with its comments blanked, strings kept. */
	private static String code(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '/' && i + 1 < s.length() && (s.charAt(i + 1) == '/' || s.charAt(i + 1) == '*')) {
				// A line comment ends at its newline, which goes with it; one at the end of the
				// file runs to the end. A block comment ends on its closing slash.
				int end = s.charAt(i + 1) == '/' ? s.indexOf('\n', i) : s.indexOf("*/", i + 2) + 1;
				i = end < 0 ? s.length() : end;
				// Each comment becomes one space so tokens on either side stay apart.
				b.append(' ');
			} else if (c == '"' || c == '\'') {
				int end = closing(s, i);
				b.append(s, i, end + 1);
				i = end;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Index of the quote closing the literal opened at open; a backslash skips the next character
	 * so an escaped quote does not close it.
	 */
	private static int closing(String s, int open) {
		int i = open + 1;
		while (s.charAt(i) != s.charAt(open)) i += s.charAt(i) == '\\' ? 2 : 1;
		return i;
	}

	/** The call's arguments, from just past its opening parenthesis. */
	private static List<String> args(String s, int from) {
		List<String> out = new ArrayList<>();
		// depth counts brackets opened inside the call; the call's own parenthesis is already
		// passed.
		int depth = 0;
		int start = from;
		for (int i = from; ; i++) {
			char c = s.charAt(i);
			// Literals are jumped over whole so commas and brackets in them are not counted.
			if (c == '"' || c == '\'') {
				i = closing(s, i);
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if ((c == ')' || c == ']' || c == '}') && depth-- == 0) {
				String last = s.substring(start, i).strip();
				// Empty text is dropped only when nothing came before, so f() gives an empty list.
				if (!last.isEmpty() || !out.isEmpty()) out.add(last);
				return out;
			} else if (c == ',' && depth == 0) {
				out.add(s.substring(start, i).strip());
				start = i + 1;
			}
		}
	}
}

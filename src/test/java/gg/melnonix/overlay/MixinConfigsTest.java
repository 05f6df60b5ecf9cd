/*
 * Checks that every Mixin config named in fabric.mod.json lists exactly the top-level compiled
 * classes under its package, and that each listed class carries @Mixin. The compiled classes are
 * found from where OverlayClient was loaded, and the JSON comes through the class loader. Sorted
 * sets make a mismatch print both sides in order.
 */
package gg.melnonix.overlay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Mixin takes every class under a config's package for a mixin and refuses to load it otherwise:
 * each config fabric.mod.json names lists exactly the classes under its package, each a {@code @Mixin}.
 */
class MixinConfigsTest {
	@Test
	void eachConfigListsEveryClassUnderItsPackageAndOnlyMixins() throws Exception {
		// Files.walk below needs this location to be a directory of class files.
		Path classes = Path.of(OverlayClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		JsonObject mod = read("fabric.mod.json");
		assertFalse(mod.getAsJsonArray("mixins").isEmpty());
		for (JsonElement name : mod.getAsJsonArray("mixins")) {
			JsonObject config = read(name.getAsString());
			String pkg = config.get("package").getAsString();
			Set<String> listed = new TreeSet<>();
			// Entries from all three side arrays merge into one set, and a side the config lacks
			// adds nothing.
			for (String side : new String[] {"mixins", "client", "server"}) {
				if (config.has(side)) config.getAsJsonArray(side).forEach(e -> listed.add(e.getAsString()));
			}
			Path dir = classes.resolve(pkg.replace('.', '/'));
			Set<String> under = new TreeSet<>();
			// Subpackages come out dotted, so "sub/FooMixin.class" becomes "sub.FooMixin", the
			// form the config lists.
			try (Stream<Path> files = Files.walk(dir)) {
				// Nested classes go with their mixin; top-level ones are the config's to list.
				files.map(f -> dir.relativize(f).toString().replace('/', '.'))
						.filter(f -> f.endsWith(".class") && !f.contains("$"))
						.forEach(f -> under.add(f.substring(0, f.length() - ".class".length())));
			}
			assertEquals(under, listed, name.getAsString());
			for (String mixin : listed) {
				ClassNode node = new ClassNode();
				// SKIP_CODE suffices because only class-level annotations are read; the check
				// looks in invisibleAnnotations, where class-retained annotations are stored.
				new ClassReader(Files.readAllBytes(dir.resolve(mixin.replace('.', '/') + ".class"))).accept(node, ClassReader.SKIP_CODE);
				assertTrue(node.invisibleAnnotations != null && node.invisibleAnnotations.stream()
						.anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")), mixin + " carries no @Mixin");
			}
		}
	}

	private static JsonObject read(String resource) throws Exception {
		try (InputStream in = MixinConfigsTest.class.getClassLoader().getResourceAsStream(resource)) {
			// A missing resource fails here under its own name.
			assertNotNull(in, resource);
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}
}

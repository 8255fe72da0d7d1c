/*
 * Parses the R.java that aapt writes under target/aapt-r, matching each inner class and then each
 * int field in it. It compares every hex id with the same field of the compiled R class, read by
 * reflection.
 */
package com.alpha.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Each resource that aapt builds has the id that the first commit's R.java gives it. */
public class ResourceIdsTest {

	@Test
	public void aaptIdsMatchRJava() throws Exception {
		String built = new String(Files.readAllBytes(Paths.get("target", "aapt-r", "R.java")), "UTF-8");
		Matcher type = Pattern.compile("static final class (\\w+) \\{([^}]*)\\}").matcher(built);
		int checked = 0;
		while (type.find()) {
			Class<?> rClass = Class.forName("com.alpha.fbchat.R$" + type.group(1));
			Matcher field = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
			while (field.find()) {
				assertEquals(type.group(1) + "." + field.group(1), Long.decode(field.group(2)).intValue(),
						rClass.getField(field.group(1)).getInt(null));
				checked++;
			}
		}
		// Guards against patterns that silently match nothing and so check nothing.
		assertTrue(checked > 50);
	}
}

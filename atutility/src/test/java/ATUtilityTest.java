/*
 * Checks how ATUtility looks up classes, using jars built while the tests run. Probe classes whose
 * toString returns a marker word are compiled into a temporary folder and packed into two jars,
 * and the loader is built from both. The tests show that a class the parent loader knows comes
 * from the parent. Otherwise the first jar wins over the second, and a name found in neither
 * raises ClassNotFoundException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ATUtilityTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Compiles each "Name:source" pair and puts the classes into a new jar.
	 */
	String jar(String jarName, String... classes) throws Exception
	{
		File dir = folder.newFolder();
		File jar = new File(folder.getRoot(), jarName);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			for (String named : classes)
			{
				// The text before the first colon is the class name, so "Both:public class Both
				// {...}" writes its source to Both.java.
				String name = named.substring(0, named.indexOf(':'));
				File source = new File(dir, name + ".java");
				Files.writeString(source.toPath(), named.substring(name.length() + 1));
				// The system compiler must return 0. Its class file is then read from the same
				// folder and stored at the jar's root as name.class.
				assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
					source.getPath()));
				out.putNextEntry(new JarEntry(name + ".class"));
				out.write(Files.readAllBytes(new File(dir, name + ".class").toPath()));
			}
		}
		return (jar.getPath());
	}

	static String probe(String name, String text)
	{
		return (name + ":public class " + name + " { public String toString() { return \"" + text
			+ "\"; } }");
	}

	@Test
	public void searchesTheParentThenTheFirstJarThenTheSecond() throws Exception
	{
		ATUtility loader = new ATUtility(
			jar("first.jar", probe("Both", "first"), probe("ATUtility", "first")),
			jar("second.jar", probe("Both", "second"), probe("OnlySecond", "second")));

		// Both is in each jar, and the first jar's copy answers.
		assertEquals("first", loader.loadClass("Both").getConstructor().newInstance().toString());
		assertEquals("second",
			loader.loadClass("OnlySecond").getConstructor().newInstance().toString());
		// A class taken from a jar is defined by this loader itself.
		assertSame(loader, loader.loadClass("OnlySecond").getClassLoader());
		// first.jar also holds an ATUtility probe, yet the parent's class is returned.
		assertSame(ATUtility.class, loader.loadClass("ATUtility"));
	}

	@Test(expected = ClassNotFoundException.class)
	public void aClassInNeitherJarIsNotFound() throws Exception
	{
		new ATUtility(jar("first.jar", probe("Both", "first")), jar("second.jar")).loadClass("Missing");
	}
}

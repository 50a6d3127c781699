import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ATUtility extends ClassLoader {

	private String firstPath;
	private String secondPath;

	private Hashtable classes = new Hashtable();

	public ATUtility() {
		super();
	}

	public ATUtility(String theFirstPath, String theSecondPath) {
		super();
		firstPath = theFirstPath;
		secondPath = theSecondPath;
	}

	/**
	 * Reads the bytes of the given class from the jar at the given path,
	 * or returns null if the class is not there or cannot be read.
	 */
	private byte[] loadClassDataFromPath(String path, String className) {

		JarFile jarFile = null;
		InputStream in = null;
		try {
			jarFile = new JarFile(path);

			JarEntry entry =
				jarFile.getJarEntry(className.replace('.', '/') + ".class");
			if (entry == null)
				return null;
			in = jarFile.getInputStream(entry);
			byte[] b = new byte[(int) entry.getSize()];
			int len = b.length;
			int n;
			// read until the buffer is full or the stream ends
			while (len > 0 && (n = in.read(b, b.length - len, len)) != -1) {
				len -= n;
			}

			return b;

		} catch (Exception ex) {
			System.out.println("Exception:" + ex.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
				if (jarFile != null)
					jarFile.close();
			} catch (IOException ignored) {
			}
		}

		// Reached only after an exception, which is printed and turned into null.
		return null;
	}

	/**
	 * Looks for the class in the first jar, then in the second one.
	 */
	private byte[] loadClassData(String className) {
		// The first jar wins when both hold a class of the same name.
		byte[] classData = loadClassDataFromPath(firstPath, className);
		if (classData == null) {
			classData =
				loadClassDataFromPath(secondPath, className);
		}
		return classData;
	}

	/**
	 * ClassLoader.loadClass calls this only after the parent loader fails, so these jars never
	 * override classes the parent can see.
	 */
	protected Class findClass(
					  String className)
					  throws ClassNotFoundException {
		byte[] classData = loadClassData(className);
		if (classData == null) {
			throw new ClassNotFoundException();
		} else {
			Class result = defineClass(className, classData, 0, classData.length);
			if (result == null) {
				throw new ClassFormatError();
			} else {
				return result;
			}
		}
	}
}

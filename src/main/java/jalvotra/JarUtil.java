package jalvotra;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class JarUtil {

	/**
	 * Copies a classpath resource to a file, creating its folders and replacing an older copy.
	 */
	public static void saveResourceToFile(String resourcePath, String filePath) throws IOException {
		Path file = Paths.get(filePath);
		Files.createDirectories(file.getParent());
		try (InputStream in = JarUtil.class.getResourceAsStream(resourcePath)) {
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}

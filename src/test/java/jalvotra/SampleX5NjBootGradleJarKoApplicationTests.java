/*
 * Starts the whole application on a random port, then uses the servlet context to check that the
 * expected sample files and folders exist on disk.
 */
package jalvotra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Fails if the context, including SampleConfiguration's constructor, cannot start.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SampleX5NjBootGradleJarKoApplicationTests {

	@Autowired
	private ServletContext context;

	@Test
	void contextLoads() {
		for (String path : new String[] {"/license/dextuploadnj.config", "/files/attach/logo_dextsolution.png",
				"/files/attach/코스모스 (빈공간) 195779.jpg", "/files/attach/compress/sub_B/코스모스 (빈공간) 195779.jpg"}) {
			// getRealPath turns the context path into a filesystem path, and passing the path as
			// the message makes a failure name the missing file.
			assertTrue(new File(context.getRealPath(path)).isFile(), path);
		}
		// sub_A is only required to exist as a directory, while sub_B must contain its file.
		assertTrue(new File(context.getRealPath("/files/attach/compress/sub_A")).isDirectory());
	}

}

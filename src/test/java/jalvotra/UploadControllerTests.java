/*
 * Posts multipart requests through MockMvc with servlet filters off, so the argument resolvers
 * store the files and UploadController describes them. Each test then reads the stored bytes back
 * from disk to compare them with what was sent. The last test goes through TestRestTemplate to the
 * running server, where the upload filter is active.
 */
package jalvotra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The licence check of the upload filter stays in force, so the handlers are reached with
 * MockMvc's filters off; the real port sees the refusal.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc(addFilters = false)
class UploadControllerTests {

	/**
	 * Ten bytes of binary content; the tests compare the reported size with its length.
	 */
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0};

	@Autowired
	private MockMvc mvc;

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private ServletContext context;

	private byte[] stored(String name) throws Exception {
		// Reads from the folder the resolvers write to, so a name with slashes resolves into
		// subfolders.
		return Files.readAllBytes(new File(context.getRealPath("/files/store"), name).toPath());
	}

	@Test
	void uploadSimpleStoresAndListsEveryFile() throws Exception {
		// Both parts share the field name files, so the list keeps their sending order: a.txt with
		// 5 bytes, then b.png with 10.
		mvc.perform(multipart("/upload-simple")
				.file(new MockMultipartFile("files", "a.txt", "text/plain", "hello".getBytes()))
				.file(new MockMultipartFile("files", "b.png", "image/png", PNG)))
			.andExpect(status().isOk())
			.andExpect(jsonPath("$.files[0].name").value("a.txt"))
			.andExpect(jsonPath("$.files[0].size").value(5))
			.andExpect(jsonPath("$.files[1].name").value("b.png"))
			.andExpect(jsonPath("$.files[1].size").value(PNG.length));
		assertArrayEquals("hello".getBytes(), stored("a.txt"));
		assertArrayEquals(PNG, stored("b.png"));
	}

	@Test
	void uploadOrofStoresOneFile() throws Exception {
		// The single-file resolver takes the first file of the first field, whatever the field is
		// named; the file holds 3 bytes.
		mvc.perform(multipart("/upload-orof").file(new MockMultipartFile("file", "one.txt", "text/plain", "one".getBytes())))
			.andExpect(jsonPath("$.files[0].name").value("one.txt"))
			.andExpect(jsonPath("$.files[0].size").value(3));
		assertArrayEquals("one".getBytes(), stored("one.txt"));
	}

	@Test
	void uploadFolderKeepsTheFolderPath() throws Exception {
		mvc.perform(multipart("/upload-folder").file(new MockMultipartFile("files", "album/2024/a.jpg", "image/jpeg", PNG)))
			.andExpect(jsonPath("$.files[0].name").value("album" + File.separator + "2024" + File.separator + "a.jpg"));
		assertArrayEquals(PNG, stored("album/2024/a.jpg"));
	}

	@Test
	void uploadMetadataAnswersItsFields() throws Exception {
		// The text field title appears in fields because @RequestParam Map collects request
		// parameters, multipart text fields included.
		mvc.perform(multipart("/upload-metadata")
				.file(new MockMultipartFile("files", "m.txt", "text/plain", "m".getBytes()))
				.param("title", "sea"))
			.andExpect(jsonPath("$.fields.title").value("sea"))
			.andExpect(jsonPath("$.files[0].name").value("m.txt"));
	}

	@Test
	void theFilterRefusesWithoutAValidLicence() {
		// The part is read from pom.xml in the working directory, so this test must run from the
		// project root.
		ResponseEntity<String> answer = rest.postForEntity("/upload-simple",
				new LinkedMultiValueMap<>(Map.of("f", List.of(new FileSystemResource("pom.xml")))), String.class);
		assertEquals(HttpStatus.FORBIDDEN, answer.getStatusCode());
		// The refusal ends with the filter's licenseFilePath init parameter, which must equal the
		// real path of /license/dextuploadnj.config.
		assertTrue(answer.getBody().endsWith(context.getRealPath("/license/dextuploadnj.config")), answer.getBody());
	}
}

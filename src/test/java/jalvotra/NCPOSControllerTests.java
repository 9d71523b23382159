/*
 * Drives NCPOSController through MockMvc with filters off, while parts and downloads travel over
 * real HTTP to the signed URLs. An object store must therefore be reachable through the ncpos.*
 * system properties. The helpers chain the upload protocol: initialize yields a uid, putPart signs
 * and sends part 1 and returns its ETag, and complete builds the completion request from both. The
 * tests cover a full round trip, completion after abort, and metadata that is not JSON.
 */
package jalvotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Needs the object-storage stand-in (stubs/object-storage/start.sh); the ncpos settings come from
 * the pom's surefire configuration.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc(addFilters = false)
class NCPOSControllerTests {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Autowired
	private MockMvc mvc;

	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		// Fails unless the status is 200, then parses the body so callers can read fields such as
		// uid and url.
		return new ObjectMapper().readTree(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
	}

	private String initialize(String key, String meta) throws Exception {
		// Storage class, ACL and content type are fixed; only the key and metadata vary between
		// tests.
		return call(post("/ncpos/upload/initialize").param("key", key).param("storageClass", "STANDARD")
				.param("acl", "private").param("contentType", "text/plain").param("meta", meta)).get("uid").asText();
	}

	/** PUTs the bytes as part 1 to its signed URL and answers the part's ETag. */
	private String putPart(String key, String uid, String bytes) throws Exception {
		String url = call(get("/ncpos/upload/presigned-url").param("key", key).param("uid", uid).param("partNumber", "1")).get("url").asText();
		// Every upload here is a single part numbered 1; if the response has no ETag header, get()
		// throws NoSuchElementException.
		return HTTP.send(HttpRequest.newBuilder(URI.create(url)).PUT(BodyPublishers.ofString(bytes)).build(), BodyHandlers.discarding())
				.headers().firstValue("ETag").get();
	}

	private MockHttpServletRequestBuilder complete(String key, String uid, String eTag) {
		// ETags often arrive wrapped in quotes, so those quotes are escaped to keep the parts JSON
		// valid, and Jackson reads the ETag back with its quotes.
		return post("/ncpos/upload/complete").param("key", key).param("uid", uid)
				.param("parts", "[{\"partNumber\":1,\"eTag\":\"" + eTag.replace("\"", "\\\"") + "\"}]");
	}

	@Test
	void aCompletedUploadIsDownloadedThroughItsSignedLink() throws Exception {
		String uid = initialize("docs/report.txt", "{\"owner\":\"a\"}");
		call(complete("docs/report.txt", uid, putPart("docs/report.txt", uid, "report")));
		String url = call(get("/ncpos/download/presigned-url").param("key", "docs/report.txt")).get("url").asText();
		// The link is signed only after completion, so fetching it must return exactly the bytes
		// sent as part 1.
		assertEquals("report", HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString()).body());
	}

	@Test
	void anAbortedUploadCannotBeCompleted() throws Exception {
		String uid = initialize("docs/aborted.txt", "{}");
		String eTag = putPart("docs/aborted.txt", uid, "aborted");
		mvc.perform(post("/ncpos/upload/abort").param("key", "docs/aborted.txt").param("uid", uid)).andExpect(status().isOk());
		// No status check is chained: MockMvc rethrows an exception the handler leaves unhandled,
		// so this passes only if completing the aborted upload throws.
		assertThrows(Exception.class, () -> mvc.perform(complete("docs/aborted.txt", uid, eTag)));
	}

	@Test
	void metaThatIsNotJsonCreatesNoUpload() throws Exception {
		assertThrows(Exception.class, () -> initialize("docs/bad-meta.txt", "not json"));
		// A separate client built from the same properties inspects the store directly; no pending
		// multipart upload under the key shows that initialize failed before creating one.
		try (S3Client s3 = S3Client.builder().endpointOverride(URI.create(System.getProperty("ncpos.endpoint")))
				.region(Region.of(System.getProperty("ncpos.region")))
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
						System.getProperty("ncpos.accessKeyId"), System.getProperty("ncpos.secretAccessKey"))))
				.build()) {
			assertTrue(s3.listMultipartUploads(b -> b.bucket(System.getProperty("ncpos.bucketName")).prefix("docs/bad-meta.txt")).uploads().isEmpty());
		}
	}
}

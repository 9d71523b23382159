/*
 * Exposes object-storage operations under /ncpos, returning the JSON strings that helper objects
 * build afresh for each request. The controller keeps no state between calls. A multipart upload
 * runs in this order: initialize returns an upload id; the part endpoint signs one URL per part
 * number for that key and id; the client PUTs each part there. Complete is then sent with every
 * part number and its ETag, or abort drops the upload. The key and id are the only link between
 * the calls.
 */
package jalvotra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import software.amazon.awssdk.services.s3.model.CompletedPart;

/**
 * Object-storage links and multipart uploads; each call creates its helper, so the service starts
 * without the ncpos settings.
 */
@RestController
@RequestMapping(path = "/ncpos", produces = MediaType.APPLICATION_JSON_VALUE)
public class NCPOSController {

	@GetMapping("/download/presigned-url")
	public String downloadURL(@RequestParam String key) throws Exception {
		return new NCPOSDownloadHelper().getPresignedURL(key);
	}

	@PostMapping("/upload/initialize")
	public String initializeUpload(@RequestParam String key, @RequestParam String storageClass, @RequestParam String acl,
			@RequestParam String contentType, @RequestParam String meta) throws Exception {
		return new NCPOSMultipartUploadHelper().initializeUpload(key, storageClass, acl, contentType, meta);
	}

	@GetMapping("/upload/presigned-url")
	public String partURL(@RequestParam String key, @RequestParam String uid, @RequestParam int partNumber) throws Exception {
		return new NCPOSMultipartUploadHelper().getPresignedURL(key, uid, partNumber);
	}

	/**
	 * parts is a JSON array such as [{"partNumber":1,"eTag":"..."}].
	 */
	@PostMapping("/upload/complete")
	public String completeUpload(@RequestParam String key, @RequestParam String uid, @RequestParam String parts) throws Exception {
		List<CompletedPart> partETags = new ArrayList<>();
		// Each array element becomes one CompletedPart, so [{"partNumber":1,"eTag":"e1"}] gives
		// part 1 with ETag e1. An element lacking either field makes get return null, and the call
		// fails with NullPointerException before any helper is built.
		for (JsonNode part : new ObjectMapper().readTree(parts)) {
			partETags.add(CompletedPart.builder().partNumber(part.get("partNumber").asInt()).eTag(part.get("eTag").asText()).build());
		}
		return new NCPOSMultipartUploadHelper().completeUpload(key, uid, partETags);
	}

	@PostMapping("/upload/abort")
	public void abortUpload(@RequestParam String key, @RequestParam String uid) throws Exception {
		new NCPOSMultipartUploadHelper().abortUpload(key, uid);
	}
}

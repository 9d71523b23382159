/*
 * Answers multipart uploads with the name and byte size of each stored file. The File and
 * List<File> parameters carry no annotation, so the custom resolvers fill them after writing the
 * files to disk.
 */
package jalvotra;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The upload paths behind the upload filter; the argument resolvers in SampleConfiguration have
 * stored the files already.
 */
@RestController
public class UploadController {

	private final Path store;

	public UploadController(ServletContext context) {
		// Resolved once from the same path the resolvers write under, so describe can turn a
		// stored file back into the name it was sent with.
		store = Paths.get(context.getRealPath("/files/store"));
	}

	@PostMapping({"/upload-simple", "/upload-oraf", "/upload-files", "/upload-multiple",
			"/upload-folder", "/upload-exif", "/upload-extension"})
	public Map<String, Object> upload(List<File> files) {
		return Map.of("files", describe(files));
	}

	@PostMapping("/upload-orof")
	public Map<String, Object> uploadOne(File file) {
		return upload(List.of(file));
	}

	@PostMapping("/upload-metadata")
	public Map<String, Object> uploadMetadata(List<File> files, @RequestParam Map<String, String> fields) {
		return Map.of("files", describe(files), "fields", fields);
	}

	private List<Map<String, Object>> describe(List<File> files) {
		// A file stored at album/2024/a.jpg below the store comes back as that relative path, with
		// the platform separator, and its size in bytes.
		return files.stream()
				.map(file -> Map.<String, Object>of("name", store.relativize(file.toPath()).toString(), "size", file.length()))
				.collect(Collectors.toList());
	}
}

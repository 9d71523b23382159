/*
 * Resolves a handler parameter declared exactly as File by writing the first uploaded file of a
 * multipart request to disk. The static store method is shared with the list resolver, so both
 * place files under the real path of /files/store, with the client's original file name appended
 * as a relative path.
 */
package jalvotra;

import java.io.File;
import java.io.IOException;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Hands a File parameter the request's first uploaded file, stored under /files/store.
 */
public class DEXTUploadX5ItemArgumentResolver implements HandlerMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// Exact class equality, so a parameter typed as Object or as a File subclass is not
		// claimed.
		return File.class.equals(parameter.getParameterType());
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws IOException {
		MultipartHttpServletRequest request = webRequest.getNativeRequest(MultipartHttpServletRequest.class);
		// Takes the first field's first file; with no file parts, next() throws
		// NoSuchElementException and the request fails.
		return store(request, request.getMultiFileMap().values().iterator().next().get(0));
	}

	/**
	 * Stores the file under the filter's defaultRepository, keeping a folder path that its name
	 * carries.
	 */
	static File store(MultipartHttpServletRequest request, MultipartFile item) throws IOException {
		File file = new File(request.getServletContext().getRealPath("/files/store"), item.getOriginalFilename());
		// A name such as album/2024/a.jpg lands two folders down, so the folders must exist before
		// transferTo.
		file.getParentFile().mkdirs();
		item.transferTo(file);
		return file;
	}
}

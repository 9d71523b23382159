/*
 * Resolves a parameter declared as List<File> by storing every file part of a multipart request
 * through DEXTUploadX5ItemArgumentResolver.store, then returning the stored files.
 */
package jalvotra;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.MethodParameter;
import org.springframework.core.ResolvableType;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Hands a List&lt;File&gt; parameter every uploaded file, in the order sent, stored under
 * /files/store.
 */
public class DEXTUploadX5ListArgumentResolver implements HandlerMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// Matches only the exact List type whose generic argument resolves to File; a raw List
		// resolves no generic and is not claimed.
		return List.class.equals(parameter.getParameterType())
				&& File.class.equals(ResolvableType.forMethodParameter(parameter).resolveGeneric(0));
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws IOException {
		MultipartHttpServletRequest request = webRequest.getNativeRequest(MultipartHttpServletRequest.class);
		List<File> files = new ArrayList<>();
		// Files come grouped by field, each in its field's own order: fields files=[a,b] and
		// extra=[c] give a, b, c. No file parts give an empty list.
		for (List<MultipartFile> items : request.getMultiFileMap().values()) {
			for (MultipartFile item : items) {
				files.add(DEXTUploadX5ItemArgumentResolver.store(request, item));
			}
		}
		return files;
	}
}

/*
 * Stand-in for the commercial upload library's Spring upload filter, which cannot be had here.
 * The real filter runs only under a valid licence, read from the init parameter licenseFilePath.
 * This stand-in can validate no licence, so it refuses every request it filters with 403.
 */
package brarerix.dextuploadnj.support.spring;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class DEXTUploadNJSpringExtensionUploadFilter implements Filter {

	private String licenseFilePath;

	@Override
	public void init(FilterConfig config) {
		licenseFilePath = config.getInitParameter("licenseFilePath");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
		HttpServletResponse res = (HttpServletResponse) response;
		res.setStatus(HttpServletResponse.SC_FORBIDDEN);
		res.setContentType("text/plain;charset=UTF-8");
		res.getWriter().write("The upload library's licence is not valid: " + licenseFilePath);
	}
}

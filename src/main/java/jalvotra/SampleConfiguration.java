/*
 * Spring configuration that prepares the web application for the upload samples. The constructor
 * copies a license file and sample images out of the packaged jar into the servlet context's real
 * directories. Two argument resolvers are registered for controller parameters, and an upload
 * filter is installed on a fixed list of upload URLs. The filter's license path points at the file
 * the constructor writes. Because filterRegistrationBean is an instance method, Spring builds this
 * class, and so runs the copies, before that filter is registered.
 */
package jalvotra;

import brarerix.dextuploadnj.support.spring.DEXTUploadNJSpringExtensionUploadFilter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class SampleConfiguration implements WebMvcConfigurer {

	/**
	 * getRealPath maps each web path to a location on disk. The sub_A folder has no file to copy,
	 * so mkdirs creates it empty, along with any missing parent folders.
	 */
	public SampleConfiguration(ServletContext context) throws IOException {
		JarUtil.saveResourceToFile("/static/license/dextuploadnj.config", context.getRealPath("/license/dextuploadnj.config"));
		JarUtil.saveResourceToFile("/static/files/attach/DEXTX5_Enc_서강대교_509147.jpg", context.getRealPath("/files/attach/DEXTX5_Enc_서강대교_509147.jpg"));
		JarUtil.saveResourceToFile("/static/files/attach/DEXTX5_Enc_우도해변_239826.jpg", context.getRealPath("/files/attach/DEXTX5_Enc_우도해변_239826.jpg"));
		JarUtil.saveResourceToFile("/static/files/attach/DEXTX5_Enc_코스모스_195779.jpg", context.getRealPath("/files/attach/DEXTX5_Enc_코스모스_195779.jpg"));
		JarUtil.saveResourceToFile("/static/files/attach/logo_dextsolution.png", context.getRealPath("/files/attach/logo_dextsolution.png"));
		JarUtil.saveResourceToFile("/static/files/attach/서강대교_509147.jpg", context.getRealPath("/files/attach/서강대교_509147.jpg"));
		JarUtil.saveResourceToFile("/static/files/attach/우도해변_239826.jpg", context.getRealPath("/files/attach/우도해변_239826.jpg"));
		JarUtil.saveResourceToFile("/static/files/attach/코스모스 (빈공간) 195779.jpg", context.getRealPath("/files/attach/코스모스 (빈공간) 195779.jpg"));
		JarUtil.saveResourceToFile("/static/files/attach/compress/서강대교_509147.jpg", context.getRealPath("/files/attach/compress/서강대교_509147.jpg"));
		JarUtil.saveResourceToFile("/static/files/attach/compress/우도해변_239826.jpg", context.getRealPath("/files/attach/compress/우도해변_239826.jpg"));
		JarUtil.saveResourceToFile("/static/files/attach/compress/sub_B/코스모스 (빈공간) 195779.jpg", context.getRealPath("/files/attach/compress/sub_B/코스모스 (빈공간) 195779.jpg"));
		new File(context.getRealPath("/files/attach/compress/sub_A")).mkdirs();
	}

    /**
     * Spring consults these resolvers after its built-in ones when it fills controller method
     * parameters.
     */
    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        argumentResolvers.add(new DEXTUploadX5ItemArgumentResolver());
        argumentResolvers.add(new DEXTUploadX5ListArgumentResolver());
    }

    @Bean
    FilterRegistrationBean<DEXTUploadNJSpringExtensionUploadFilter> filterRegistrationBean(ServletContext context) {
        FilterRegistrationBean<DEXTUploadNJSpringExtensionUploadFilter> fb = new FilterRegistrationBean<>();

        // These init parameters reach the filter when the servlet container initializes it. Only
        // licenseFilePath is turned into a disk path here; the repository values stay as web
        // paths.
        fb.addInitParameter("tempRepository", "/files/temp");
        fb.addInitParameter("defaultRepository", "/files/store");
        fb.addInitParameter("autoMakingDirectory", "true");
        fb.addInitParameter("enableCleaner", "true");
        fb.addInitParameter("whiteExtension", "jpg,gif,png,doc,xls,ppt,docx,xlsx,pptx,pdf,txt,zip,hwp,mp4");
        fb.addInitParameter("licenseFilePath", context.getRealPath("/license/dextuploadnj.config"));

        fb.setFilter(new DEXTUploadNJSpringExtensionUploadFilter());
        // Only direct requests pass through the filter, not forwards, includes or error
        // dispatches, so each incoming upload is handled by it once.
        fb.setDispatcherTypes(DispatcherType.REQUEST);

        // Requests to any URL not listed here skip the filter entirely.
        fb.addUrlPatterns("/upload-simple",
            "/upload-metadata",
            "/upload-oraf",
            "/upload-orof",
            "/upload-files",
            "/upload-multiple",
            "/upload-folder",
            "/upload-exif",
            "/upload-extension");
        return fb;
    }
}

/*
 * Starts the Spring Boot application with Spring's own multipart auto-configuration excluded,
 * which leaves multipart parsing on the listed upload URLs to the filter registered in
 * SampleConfiguration.
 */
package jalvotra;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;

@SpringBootApplication(exclude=MultipartAutoConfiguration.class)
public class SampleX5NjBootGradleJarKoApplication {

    public static void main(String[] args) {
    	
        SpringApplication.run(SampleX5NjBootGradleJarKoApplication.class, args);
    }
    
}

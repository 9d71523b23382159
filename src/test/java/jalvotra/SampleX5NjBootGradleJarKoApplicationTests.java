package jalvotra;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Fails if the context, including SampleConfiguration's constructor, cannot start.
 */
@SpringBootTest
class SampleX5NjBootGradleJarKoApplicationTests {

	@Test
	void contextLoads() {
	}

}

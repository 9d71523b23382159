/*
 * Creates presigned GET links that let a client download one object from the configured bucket
 * without holding the access keys. Bucket, credentials, region and endpoint are read once from
 * system properties when the class loads. The constructor builds a single presigner from them.
 * getPresignedURL reuses that presigner for every key and wraps the resulting link in a one-field
 * JSON object.
 */
package jalvotra;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

public class NCPOSDownloadHelper {

	private static final String BUCKET_NAME = System.getProperty("ncpos.bucketName", "");
	private static final String ACESSKEY_ID = System.getProperty("ncpos.accessKeyId", "");
	private static final String SECRET_ACCESSKEY = System.getProperty("ncpos.secretAccessKey", "");
	private static final String REGION = System.getProperty("ncpos.region", "");
	/**
	 * Every setting falls back to an empty string when its property is absent, except the
	 * endpoint, which defaults to a host built from the bucket name; that default works only
	 * because BUCKET_NAME is declared, and so initialized, above this line.
	 */
	private static final String ENDPOINT = System.getProperty("ncpos.endpoint", String.format("https://%s.object.ncloudstorage.com", BUCKET_NAME));
	
    private S3Presigner presigner;

    
    NCPOSDownloadHelper() throws URISyntaxException {
    	presigner = S3Presigner 
    			.builder()
    			.endpointOverride(new URI(ENDPOINT))
    			.region(Region.of(REGION))
    			.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACESSKEY_ID, SECRET_ACCESSKEY)))
    			.build();
    }

    public String getPresignedURL(String key) {

    	GetObjectRequest req = GetObjectRequest
    			.builder()
    			.bucket(BUCKET_NAME)
    			.key(key)
    			.build();
    	
    	// Signing is done locally with the stored credentials, and the link stops working 15
    	// minutes after it is made.
    	PresignedGetObjectRequest preq = presigner
    			.presignGetObject(builder -> 
					builder
						.signatureDuration(Duration.ofMinutes(15))
				 		.getObjectRequest(req)
				 );    	

        return String.format("{ \"url\": \"%s\" }",  preq.url().toString());
    }
}

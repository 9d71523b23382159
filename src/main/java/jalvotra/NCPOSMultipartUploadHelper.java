/*
 * Runs a multipart upload to the configured bucket in steps. initializeUpload opens the upload and
 * returns its id; getPresignedURL signs a PUT link for each numbered part; completeUpload joins
 * the uploaded parts, or abortUpload discards them. The client and the presigner are built from
 * the same settings, read from system properties at class load, so server calls and signed links
 * target the same bucket and endpoint. Every later call must pass the key and upload id that
 * initializeUpload returned.
 */
package jalvotra;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.StorageClass;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.PresignedUploadPartRequest;

public class NCPOSMultipartUploadHelper {
	private static final String BUCKET_NAME = System.getProperty("ncpos.bucketName", "");
	private static final String ACESSKEY_ID = System.getProperty("ncpos.accessKeyId", "");
	private static final String SECRET_ACCESSKEY = System.getProperty("ncpos.secretAccessKey", "");
	private static final String REGION = System.getProperty("ncpos.region", "");
	/**
	 * As in the download helper, the default endpoint is derived from BUCKET_NAME, which is
	 * initialized first because it is declared first.
	 */
	private static final String ENDPOINT = System.getProperty("ncpos.endpoint", String.format("https://%s.object.ncloudstorage.com", BUCKET_NAME));
	
    /**
     * s3Client makes the direct calls that create, complete and abort an upload, while presigner
     * only signs part uploads that whoever holds the link sends later.
     */
    private S3Client s3Client;
    private S3Presigner presigner;

    
    NCPOSMultipartUploadHelper() throws URISyntaxException {    	
    	s3Client = S3Client
    			.builder()
    			.endpointOverride(new URI(ENDPOINT))
    			.region(Region.of(REGION))
    			.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACESSKEY_ID, SECRET_ACCESSKEY)))
    			.build();
    	
    	presigner = S3Presigner 
    			.builder()
    			.endpointOverride(new URI(ENDPOINT))
    			.region(Region.of(REGION))
    			.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACESSKEY_ID, SECRET_ACCESSKEY)))
    			.build();
    }

    /**
     * Matching is case-sensitive, and any unmatched name, including an empty one, yields STANDARD:
     * "GLACIER" gives GLACIER, but "glacier" falls back to STANDARD. A null argument makes the
     * switch throw NullPointerException.
     */
    private StorageClass fromStringToStorageClass(String storageClass) {
    	switch (storageClass) {
    		case "STANDARD":
    			return StorageClass.STANDARD;
    		case "REDUCED_REDUNDANCY":
    			return StorageClass.REDUCED_REDUNDANCY;
    		case "GLACIER":
    			return StorageClass.GLACIER;
    		case "STANDARD_IA":
    			return StorageClass.STANDARD_IA;
    		case "ONEZONE_IA":
    			return StorageClass.ONEZONE_IA;
    		case "INTELLIGENT_TIERING":
    			return StorageClass.INTELLIGENT_TIERING;
    		case "DEEP_ARCHIVE":
    			return StorageClass.DEEP_ARCHIVE;    			
    		default:
    			return StorageClass.STANDARD;
    	}
    }

    /**
     * Names must match the canned ACL spelling exactly, such as "public-read"; anything else falls
     * back to PRIVATE, and null throws NullPointerException from the switch.
     */
    private ObjectCannedACL fromStringToCannedACL(String acl) {
    	switch (acl) {
    		case "private":
    			return ObjectCannedACL.PRIVATE;
    		case "public-read":
    			return ObjectCannedACL.PUBLIC_READ;
    		case "public-read-write":
    			return ObjectCannedACL.PUBLIC_READ_WRITE;
    		case "authenticated-read":
    			return ObjectCannedACL.AUTHENTICATED_READ;
    		case "aws-exec-read":
    			return ObjectCannedACL.AWS_EXEC_READ;
    		case "bucket-owner-read":
    			return ObjectCannedACL.BUCKET_OWNER_READ;
    		case "bucket-owner-full-control":
    			return ObjectCannedACL.BUCKET_OWNER_FULL_CONTROL;
    		default:
    			return ObjectCannedACL.PRIVATE;
    	}
    }
    
    /**
     * metaString must be JSON that Jackson can read as a map of string values; for example
     * {"author":"kim"} becomes one metadata entry. Input it cannot read throws before any request
     * is sent, and the storage class and ACL names are mapped with their fallbacks.
     */
    public String initializeUpload(
    		String key,
    		String storageClass,
    		String acl,
    		String contentType,
    		String metaString
    ) throws JsonMappingException, JsonProcessingException {
    	
    	ObjectMapper objectMapper = new ObjectMapper();
    	Map<String, String> metaMap = objectMapper.readValue(metaString, new TypeReference<Map<String, String>>() {});
    	
    	CreateMultipartUploadRequest multipartRequest = CreateMultipartUploadRequest
    			.builder()
    			.bucket(BUCKET_NAME)
    			.key(key)
    			.storageClass(fromStringToStorageClass(storageClass))
    			.acl(fromStringToCannedACL(acl))
    			.contentType(contentType)
    			.metadata(metaMap)
    			.build();

    	// This is the only network call in the method; the upload id in the response is what the
    	// part, complete and abort calls need.
    	CreateMultipartUploadResponse multipartResponse = s3Client.createMultipartUpload(multipartRequest);
    	
        // The url is the endpoint, the bucket as the first path segment, then the key; the default
        // endpoint names the bucket in its host too. The values are escaped as JSON strings.
        JsonStringEncoder encoder = JsonStringEncoder.getInstance();
        return String.format("{ \"uid\": \"%s\", \"key\": \"%s\", \"url\": \"%s/%s/%s\" }", 
        		new String(encoder.quoteAsString(multipartResponse.uploadId())),
        		new String(encoder.quoteAsString(multipartResponse.key())),
        		ENDPOINT,
        		BUCKET_NAME,
        		new String(encoder.quoteAsString(multipartResponse.key())));
    }

    /**
     * Each call signs one part, so a file sent in three parts needs three calls, numbered 1, 2 and
     * 3; S3 accepts part numbers from 1 to 10,000. The link is valid for 15 minutes, and both key
     * and uid must match the ones from initializeUpload.
     */
    public String getPresignedURL(String key, String uid, int partNumber) {
    	UploadPartRequest uploadPartRequest = UploadPartRequest
    			.builder()
    			.bucket(BUCKET_NAME)
    			.key(key)
    			.uploadId(uid)
    			.partNumber(partNumber)
    			.build();
    	
    	PresignedUploadPartRequest presignedUploadPartRequest = presigner
    			.presignUploadPart(builder -> 
					builder
						.signatureDuration(Duration.ofMinutes(15))
						.uploadPartRequest(uploadPartRequest)
				 );    	

        return String.format("{ \"url\": \"%s\" }",  presignedUploadPartRequest.url().toString());
    }

    /**
     * partETags must hold each uploaded part with its number and the ETag returned when that part
     * was sent, in ascending part-number order as S3 requires. The server then assembles the
     * object, and its location is returned escaped as a JSON string.
     */
    public String completeUpload(
    		String key,
    		String uid,
    		List<CompletedPart> partETags
    ) {
        CompleteMultipartUploadRequest completeMultipartUploadRequest = CompleteMultipartUploadRequest
        		.builder()
        		.bucket(BUCKET_NAME)
        		.key(key)
        		.uploadId(uid)
        		.multipartUpload(CompletedMultipartUpload
						.builder()
						.parts(partETags)
						.build())
        		.build();
        
        CompleteMultipartUploadResponse completeMultipartUploadResponse = s3Client
        		.completeMultipartUpload(completeMultipartUploadRequest);

        return String.format("{ \"location\": \"%s\" }",  new String(JsonStringEncoder.getInstance().quoteAsString(completeMultipartUploadResponse.location())));
    }

    /**
     * Use this for an upload that will not be completed, so that the parts already stored are
     * discarded; it returns nothing, and a failed call surfaces as an SDK exception.
     */
    public void abortUpload(
    		String key,
    		String uid
    ) {
        AbortMultipartUploadRequest abortMultipartUploadRequest = AbortMultipartUploadRequest
        		.builder()
        		.bucket(BUCKET_NAME)
        		.key(key)
        		.uploadId(uid)
        		.build();
        
        s3Client.abortMultipartUpload(abortMultipartUploadRequest);
    }    
}

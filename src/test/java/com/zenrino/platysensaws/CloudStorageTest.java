package com.zenrino.platysensaws;

import static com.zenrino.platysensaws.UserPoolSignInTest.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.util.IOUtils;
import com.zenrino.marlin.R;
import com.zenrino.platysensaws.mobile.AWSMobileClient;
import com.zenrino.platysensaws.nosql.MarlinUserTable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DynamoDB and S3 through the app's helpers and the default mobile client, against dynalite and s3rver. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A new default mobile client, signed out. The AWS SDK keeps the cached Cognito identity id in a static
     * in-memory store that outlives Robolectric's reset of SharedPreferences, so an earlier test's id is dropped.
     */
    public static IdentityManager freshMobileClient(Application app) {
        AWSMobileClient.setDefaultMobileClient(null);
        AWSMobileClient.initializeMobileClientIfNecessary(app);
        IdentityManager identityManager = AWSMobileClient.defaultMobileClient().getIdentityManager();
        identityManager.signOut();
        return identityManager;
    }

    /** Saves the row with AWSDynamoDBOperation.upload and waits for its listener; answers "saved" or the error. */
    public static String saveUser(Application app, MarlinUserTable row) throws InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>();
        new AWSDynamoDBOperation(app).upload(row, new DynamoDBUploadListener() {
            public void uploadFinish() { outcome.set("saved"); }
            public void uploadError(String err) { outcome.set("error: " + err); }
        });
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void userRowIsSavedAndLoaded() throws Exception {
        freshMobileClient(app);
        MarlinUserTable row = new MarlinUserTable();
        row.setUserID("row" + System.nanoTime() + "@example.com");
        row.setUserName("Row Swimmer");
        row.setUserCreationTime(1700000000L);
        row.setGDPRValid(true);
        assertEquals("saved", saveUser(app, row));

        MarlinUserTable loaded = new AWSDynamoDBOperation(app).getItemSync(MarlinUserTable.class, row.getUserID());
        assertEquals("Row Swimmer", loaded.getUserName());
        assertEquals(Long.valueOf(1700000000L), loaded.getUserCreationTime());
        assertEquals(Boolean.TRUE, loaded.getGDPRValid());
    }

    @Test
    public void fileIsPutToTheBucketAndListed() throws Exception {
        freshMobileClient(app);
        AmazonS3Client s3 = AWSMobileClient.defaultMobileClient().getAmazonS3Client();
        List<URI> endpoints = new ArrayList<>();
        s3.addRequestHandler(new RequestHandler2() {
            @Override public void beforeRequest(Request<?> request) { endpoints.add(request.getEndpoint()); }
            @Override public void afterResponse(Request<?> request, Response<?> response) {}
            @Override public void afterError(Request<?> request, Response<?> response, Exception e) {}
        });
        String key = AWSConfiguration.AMAZON_S3_USER_ANDROID_DEBUG_LOG_FOLDER + "/t" + System.nanoTime() + "/log.txt";
        AWSS3Helper.getInstance().putObject(app, key, "lap 1\nlap 2");

        // The transfer runs in the background: list the bucket until the key is there.
        await(() -> s3.listObjects(AWSConfiguration.AMAZON_S3_USER_FILES_BUCKET, key).getObjectSummaries().size() == 1);
        assertEquals("lap 1\nlap 2", IOUtils.toString(s3.getObject(AWSConfiguration.AMAZON_S3_USER_FILES_BUCKET, key).getObjectContent()));
        for (URI endpoint : new ArrayList<>(endpoints)) {
            assertEquals(app.getString(R.string.s3_endpoint), endpoint.toString());
        }
    }
}

/*
 * Gives the user one screen with four buttons: log in to the portal whose URL Util supplies, start
 * and stop MobileLoggerService recording, and start TransferLogsService to upload logs for the
 * trip logger type Util has cached. A successful login decodes the response body as a Session,
 * stores its Id and the typed username through Util, and then shows the status. A failed login
 * shows only the HTTP status and stores nothing. Recording starts only when fine location
 * permission is held, or when Util reports that dynamic permissions are off.
 */
package bg.torlevo.telemetry;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bg.torlevo.telemetry.dom.Session;
import bg.torlevo.telemetry.remote.RestApi;
import bg.torlevo.telemetry.services.MobileLoggerService;
import bg.torlevo.telemetry.services.TransferLogsService;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * The app's start: logs in to the portal and starts recording and uploading.
 */
public class LoginActivity extends Activity {
    /**
     * Request code passed to requestPermissions. The grant is not acted on in this class, so
     * recording begins on the next tap of the start button.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    private EditText usernameField;
    private EditText passwordField;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        statusText = findViewById(R.id.status);

        findViewById(R.id.log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });
        findViewById(R.id.start_recording).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording();
            }
        });
        findViewById(R.id.stop_recording).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobileLoggerService.stop(LoginActivity.this);
            }
        });
        findViewById(R.id.upload_logs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uploads for the logger type Util last cached. UtilTest shows this is BuiltIn
                // when nothing has been cached.
                TransferLogsService.start(LoginActivity.this, Util.getCachedActiveTripLoggerType(LoginActivity.this));
            }
        });
    }

    private void logIn() {
        // The username is final because the success callback stores it after the request returns.
        // The password is used only to build the request.
        final String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        new RestApi(Util.getApiUrl(this)).login(this, username, password, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The body is decoded with the platform default charset and must be a JSON
                // Session. Only its Id is kept.
                Session session = new Gson().fromJson(new String(bytes), Session.class);
                Util.setSessionId(LoginActivity.this, session.Id);
                Util.setCurrentUsername(LoginActivity.this, username);
                statusText.setText(getString(R.string.logged_in_as, username));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // The status code is formatted into login_failed, and a wrong password reads
                // "Login failed: HTTP 401" in the tests.
                statusText.setText(getString(R.string.login_failed, statusCode));
            }
        });
    }

    private void startRecording() {
        // The runtime check runs only when Util reports dynamic permissions. Otherwise the service
        // is started with no check.
        if (Util.dynamicPermissionsEnabled()
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission and returns without starting anything, so the first tap on
            // an ungranted device starts no service.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            return;
        }
        MobileLoggerService.start(this);
    }
}

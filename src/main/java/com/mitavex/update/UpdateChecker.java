package com.mitavex.update;

import android.content.Context;
import android.content.res.Resources;

import com.mitavex.vhactivity.R;
import com.mitavex.vhservice.LocalConfiguration;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class UpdateChecker {

    /**
     * checkUpdate downloads update <b>first</b> from one URL, and if fails tries <b>second</b> URL.
     *
     * @param current_version main application version (from AndroidManifest.xml)
     * @param ctx             context to be used for operation with resources
     * @return downloaded UpdateInfo if any successful, <code>null</code> otherwise.
     */
    static UpdateInfo checkUpdate(int current_version, Context ctx) {
        // Falls back to host2 on any null result: a network error, a non-200 status, bad JSON, or
        // a failed download when a newer version exists.
        UpdateInfo result = null;
        // The two update servers, tried in order, each with its own keystore resource.
        String host1 = LocalConfiguration.getUpdateHost1();
        String host2 = LocalConfiguration.getUpdateHost2();

        try {
            AutoUpdate.log("Trying to update using " + host1);
            // Base URL is host + "/" + APP_IDENTIFIER + "/", for example ".../app-updates/TEST/".
            result = downloadUpdate(current_version, host1 + "/" + AutoUpdate.APP_IDENTIFIER + "/", R.raw.proxy_54_154, ctx);
        } catch (Exception e) {
            AutoUpdate.logE(e);
        }

        if (result == null) {
            AutoUpdate.logE("Error updating using " + host1);

            try {
                AutoUpdate.log("Trying to update using " + host2);
                result = downloadUpdate(current_version, host2 + "/" + AutoUpdate.APP_IDENTIFIER + "/", R.raw.proxy_54_72, ctx);
            } catch (Exception e) {
                AutoUpdate.logE(e);
            }

            if (result == null) {
                AutoUpdate.logE("Error updating using " + host2);
            }
        }

        return result;
    }

    /**
     * <p>
     * Download last_update.json from server and parse its contents to check if there's new version available, and if any, download latest version
     * </p>
     *
     * @param version      is <code>versionCode</code> of current application (from Manifest.xml)
     * @param update_url   base url of the update directory on the server
     * @param update_cred  raw resource ID of the keystore trusted for the update server
     * @param ctx          application context to use resources
     * @return reference to UpdateInfo instance if downloaded any successful, <code>null</code> otherwise.
     */
    private static UpdateInfo downloadUpdate(int version, String update_url, int update_cred, Context ctx) {
        String text = null;
        Gson parser = new Gson();
        UpdateInfo result;
        File updateApk;

        try {
            text = readNetworkFile(ctx, update_url + "last_update.json", update_cred);
        } catch (Exception e) {
            AutoUpdate.logE(e);
        }

        // Both a non-200 answer and a caught exception leave text null.
        if (text == null || text.length() < 1) {
            AutoUpdate.logE("No update info found");
            return null;
        }

        try {
            result = parser.fromJson(text, UpdateInfo.class);
        } catch (JsonSyntaxException e) {
            AutoUpdate.logE("Error parsing update info.");
            return null;
        }

        // Only a newer version triggers a download. Otherwise the parsed info is returned and the
        // caller compares versions again.
        if (result.versionCode > version) {
            AutoUpdate.log("New version is available");

            updateApk = null;

            try {
                updateApk = getUpdate(update_url + result.fileName, update_cred, result.fileMD5, ctx);
            } catch (Exception e) {
                AutoUpdate.logE(e);
            }

            // A missing or empty file discards the info, so checkUpdate moves on to the other
            // host.
            if (updateApk == null || !updateApk.exists() || updateApk.length() <= 0) {
                AutoUpdate.logE("Error downloading update");
                result = null;
            } else {
                AutoUpdate.log("Download finished");
            }
        }

        return result;
    }

    /**
     * Reads a network file and returns its contents as a string
     *
     * @return string contents of downloaded file, <code>null</code> if the server doesn't answer with 200. Network problems will cause exception.
     */
    static String readNetworkFile(Context ctx, String update_url, int update_cred) throws IOException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        AutoUpdate.log("Reading file: " + update_url);

        DefaultHttpClient httpclient = getCustomHttpClient(ctx.getResources(), update_cred);
        
        try {
            Calendar cal = Calendar.getInstance();
            HttpGet request_last_update = new HttpGet(update_url);
            // The URL carries an IP address; the Host header names the server the request is meant
            // for.
            request_last_update.setHeader("Host", "release-server.example");
            // Locale.US keeps day and month names in English whatever the device locale is.
            request_last_update.setHeader("Date", String.format(Locale.US, "%1$ta, %1$te %1$tb %1$tY %1$tT %1$tz", cal));

            HttpResponse response = httpclient.execute(request_last_update);
            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) {
                // UTF-8 applies only when the response declares no charset.
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }

            AutoUpdate.logE(response.getStatusLine().toString());
            return null;

        } finally {
            // Each call builds its own client and shuts its connection manager down here, so
            // connections are never reused between calls.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Builds an HTTP client that trusts for https only the certificates of the BKS keystore in the given raw resource.
     *
     * @return <code>DefaultHttpClient</code> initialized from keystore in given resources
     */
    private static DefaultHttpClient getCustomHttpClient(Resources resources, int resource) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, UnrecoverableKeyException, KeyManagementException {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        InputStream in = resources.openRawResource(resource);

        //Java keystore android work with: bks
        KeyStore localTrustStore = KeyStore.getInstance("BKS");

        //password can be null
        localTrustStore.load(in, null);

        // Plain http stays on port 80. For https, the given keystore is the only source of trust.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        SSLSocketFactory sslSocketFactory = new SSLSocketFactory(localTrustStore);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        HttpParams params = new BasicHttpParams();
        // 3 s to connect and at most 5 s of silence between reads. A slow download keeps going as
        // long as data keeps arriving.
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(cm, params);
    }

    static File getUpdate(String update_url, int update_cred, String md5, Context ctx) throws IOException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        String update_file_name = AutoUpdate.getFileNameFromUrl(update_url);
        String update_file_path = ctx.getFilesDir().getAbsolutePath() + "/" + update_file_name;
        File updateApk = new File(update_file_path);

        // A local copy is reused only when its MD5 equals the expected one. md5 must not be null
        // here.
        if (updateApk.exists() && md5.equals(AutoUpdate.MD5Hex(update_file_path))) {
            AutoUpdate.log("Found valid file in local folder");
            return updateApk;
        }

        // downloadFile doesn't check the MD5; onPostExecute checks it before the update is
        // recorded.
        return downloadFile(update_url, update_cred, ctx);
    }

    /**
     * <p>
     * Downloads file by specified URl and stores it into application private folder.<br>
     * It can take time to download file depending on it size and bandwidth. It's not recommended to do in UI thread.
     * </p>
     *
     * @param update_url URL of file to download
     * @param update_cred  raw resource ID of the keystore used during server authentication.
     * @param ctx       context that going to be used to get path where to put downloaded file
     * @return resource object representing downloaded file. In case of failure, <code>null</code> returned
     * @throws java.io.IOException              if communication with server failed
     * @throws java.security.KeyStoreException
     * @throws java.security.KeyManagementException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws java.security.UnrecoverableKeyException
     * @see Context#getFilesDir()
     */
    static File downloadFile(String update_url, int update_cred, Context ctx) throws IOException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        AutoUpdate.log("Starting file download: " + update_url);

        FileOutputStream out = null;

        String fName = AutoUpdate.getFileNameFromUrl(update_url);
        File file = new File(ctx.getFilesDir().getAbsolutePath() + "/" + fName);
        // Create a new HttpClient
        DefaultHttpClient httpclient = getCustomHttpClient(ctx.getResources(), update_cred);
        try {
            Calendar cal = Calendar.getInstance();
            HttpGet request_update_file = new HttpGet(update_url);
            request_update_file.setHeader("Host", "release-server.example");
            request_update_file.setHeader("Date", String.format(Locale.US, "%1$ta, %1$te %1$tb %1$tY %1$tT %1$tz", cal));

            HttpResponse response = httpclient.execute(request_update_file);
            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) {
                // Writes to getFilesDir()/fName, the same path as file. A non-200 answer returns
                // null and leaves any existing file untouched.
                out = ctx.openFileOutput(fName, Context.MODE_PRIVATE);
                response.getEntity().writeTo(out);
            } else{
                AutoUpdate.logE(response.getStatusLine().toString());
                file = null;
            }
        } finally {
            // Also runs when writeTo throws. A partly written file stays on disk and fails the
            // later MD5 check.
            if (out != null)
                out.close();
            httpclient.getConnectionManager().shutdown();
        }
        return file;
    }
}

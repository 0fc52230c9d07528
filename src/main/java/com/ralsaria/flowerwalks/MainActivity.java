/*
 * Hosts one WebView that runs a locally stored web app and links it to Android services. On start
 * it looks for an unpacked index.html of the expected local files version. If that is missing,
 * CopyAssetsTask copies the bundled assets, unzips Web.zip into the files directory, and then the
 * check runs again. Once the page is loaded, large image and map data arrives as ImagesMaps.zip
 * through DownloadManager and UnzipImagesTask unpacks it; later starts run DownloadDataTask to
 * refresh catalogues, tiles, tracks and images from the data server. Progress flags live in
 * default SharedPreferences so an interrupted step resumes on the next start, and custom URL
 * schemes clicked in the page are intercepted to drive location tracking, dialogs, sharing, mail
 * and external apps.
 */
package com.ralsaria.flowerwalks;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so it survives across activity instances in the same process. It stays true until
     * checkIndexAndStart finds the index; after that, onCreate treats new instances that carry an
     * intent URI as deep links instead of a fresh start.
     */
    public static boolean indexLoaded=true;
    /**
     * Tracks whether an instance is in the foreground. onResume sets it and onPause clears it, and
     * notifyWaypoint reads it to choose between vibrating and posting a notification.
     */
    static public boolean isResumed=false;
    /**
     * Expected version of the unpacked local web files. CopyAssetsTask stores it under
     * localFilesVersionKey, and checkIndexAndStart recopies the assets whenever the stored value
     * differs, so raising this number forces a fresh copy on the next start.
     */
    final int dataVersion=9;
    /**
     * Incremented before each waypoint notification, so the first one posts with id 201 and each
     * later one gets a new id instead of replacing the previous one.
     */
    static int notificationId=200;
    final String logTag="Flowerwalk";
    final String versionKey="com.example.flowerwalks.version";  // Version of the downloaded data
    final String localFilesVersionKey="com.example.flowerwalks.localfilesversion";  // Version of the local web files
    final String allDataLoadedKey="com.example.flowerwalks.alldataloaded";
    final String isUnzippingKey="com.example.flowerwalks.isunzipping";
    final String dataServerKey="com.example.flowerwalks.dataserver";  // Base address of the data server
    /**
     * Relative page path taken from a launching intent URI. The lifecycle methods bind, unbind or
     * stop location updates only when it starts with "map".
     */
    String currentPage="";
    /**
     * DownloadManager id of the ImagesMaps.zip request; downloadReceiver compares incoming ids
     * with it to recognise that download's completion.
     */
    long imagesDownloadId;
    long basicDownloadId;
    AssetManager assets;
    String baseFileDirPath=null;
    /**
     * file: URL form of wwwDirPath, set in onCreate; page names and query strings are appended to
     * it to load local pages.
     */
    String baseUrl;
    String wwwDirPath;
    WebView webView;
    DownloadManager downloadManager;
    String channelName="Flower Walks";
    /**
     * Kept so onDestroy can cancel a copy that is still running.
     */
    CopyAssetsTask copyTask;
    private LocationController locationTracker;

    /**
     * Reads the stream line by line and appends a newline after each line, so line endings are
     * normalised and non-empty results always end in a newline; "a\r\nb" becomes "a\nb\n". Closing
     * the reader also closes the given stream.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        br.close();
        return sb.toString();
    }

    /**
     * Runs a script in the page and discards its result. Java calls the page functions
     * setLocation, toggleMenu, goNext and goPrevious this way.
     */
    final void runJavascript(String fn){
        webView.evaluateJavascript(fn, null);
    }

    /**
     * Resolves the internal files directory once and caches its absolute path, which has no
     * trailing slash, for all later calls.
     */
    private String getBaseFileDir() {
        if (baseFileDirPath==null) {
            baseFileDirPath=getFilesDir().getAbsolutePath();
            Log.v(logTag,"Set baseFileDirPath = "+baseFileDirPath);
        }
        return baseFileDirPath;
    }

    /**
     * Copies one asset to the same relative path under the files directory, overwriting any
     * existing file. The parent directory must already exist; copyAssetsRecursively creates
     * directories before it descends into them. Errors are only logged, and the caller carries on.
     */
    private void copyAsset(String file) {
        try {
            InputStream in=assets.open(file);
            String path_w=getBaseFileDir()+"/"+file;
            OutputStream out=new FileOutputStream(path_w);
            byte[] buffer = new byte[8192];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            Log.v(logTag,"Successfull copied: "+file+" to "+path_w);
        }
        catch (Exception e) {Log.e(logTag,e.getMessage());}
    }

    /**
     * Walks an asset path depth first. Any name containing a dot is treated as a file and copied;
     * anything else is treated as a directory, created locally, and its entries visited. For
     * example "www" creates files/www and then copies www/spinner.html, while "Web.zip" is copied
     * straight away.
     */
    private void copyAssetsRecursively(String path) {
        try {
            if (path.contains(".")) {
                copyAsset(path);
            } else {  // It is a directory
                String[] list = assets.list(path);
                String localdir=getBaseFileDir()+"/"+path;
                File dir = new File(localdir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                for (int i=0;i<list.length;i++) {
                    copyAssetsRecursively(path+"/"+list[i]);
                }
            }
        }
        catch (Exception e) {Log.e(logTag,"Exception while copying: "+e.getMessage());}
    }

    /**
     * Base address of the data server, which can be overridden through the dataServerKey
     * preference. It must end with a slash because file names are appended directly, as in
     * getDataServerUrl() + "ImagesMaps.zip".
     */
    private String getDataServerUrl() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(dataServerKey,"https://data.example/");
    }

    /**
     * Picks the progress notification text from the isUnzipping flag. UnzipImagesTask sets that
     * flag before unpacking and clears it afterwards.
     */
    private String getProgressText() {
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        boolean unzipping=sp.getBoolean(isUnzippingKey,false);
        return(unzipping?getString(R.string.unzipping):getString(R.string.downloading));
    }

    /**
     * Registers the high-importance channel that notifyWaypoint posts to; its id is channelName.
     * Channels exist only from Android O, so older versions skip this and use the sound and
     * vibration set on each notification. Creating an existing channel again does no harm, so this
     * can run on every onCreate.
     */
    private void createNotificationChannel() {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id of the channel.
        String id = channelName;
        // The user-visible name of the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.enableLights(true);
            // Five one-second steps alternating between pause and vibration. notifyWaypoint also
            // sets this pattern on each notification for versions without channels.
            mChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            mChannel.enableVibration(true);
            mChannel.setSound(alarmSound, null);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Resolves an entry name against the target directory and rejects any result that lies outside
     * it after canonicalising. targetDir must end with a separator because the name is joined by
     * plain concatenation. For example "…/www/" plus "img/a.png" stays inside, while "../x"
     * resolves to a sibling and throws IOException, which makes unzipFile return false.
     */
    private static File resolveZipEntry(String targetDir, String entryName) throws IOException {
        File base = new File(targetDir).getCanonicalFile();
        File target = new File(targetDir + entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return target;
    }

    /**
     * Extracts every entry of dir+zipFileName into targetDir, creating directories as needed and
     * overwriting existing files; both dir and targetDir are expected to end with a slash. It
     * returns false at the first IOException and leaves already written entries in place. True
     * means every entry was written.
     */
    private boolean unzipFile (String dir,String targetDir, String zipFileName){
        try {
            FileInputStream fis = new FileInputStream(dir+zipFileName);
            ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zipIs.getNextEntry()) != null) {
                String filename = ze.getName();
                // Need to create directories if not exists, or
                // it will generate an Exception...
                File entryFile = resolveZipEntry(targetDir, filename);
                // A directory entry only creates its folder. Files get their parent created below
                // because a zip need not list a directory before the files inside it.
                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }
                entryFile.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(entryFile);
                // On a ZipInputStream, -1 marks the end of the current entry, not of the whole
                // archive.
                while ((count = zipIs.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zipIs.closeEntry();
            }
            zipIs.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads a whole file as text through readStream, so the result has normalised line endings and
     * a trailing newline.
     */
    static public String readFileText(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        String ret=readStream(fis);
        fis.close();
        return(ret);
    }

    /**
     * Queues a download of uri into the app's external files directory under filename and returns
     * the DownloadManager id. Any previous file with that name is deleted first. The system shows
     * a visible notification while the download runs.
     */
    private long enqueueDownload(Uri uri,String filename) {
        File f=new File(this.getExternalFilesDir(null) + File.separator + filename);
        if (f.exists()) { // remove the old file
            Log.v(logTag,"Old file exists ... delete it before download");
            f.delete();
        }
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Flower Walks");
        request.setDescription(getString(R.string.downloadingBigData));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalFilesDir(this,null,filename);
        return(downloadManager.enqueue(request));
    }

    /**
     * Chooses the start path. If files/www/index.html exists and the stored local files version
     * equals dataVersion, the web app loads and one of three things follows: data is refreshed
     * once all data has loaded, an interrupted unzip resumes if isUnzipping is still set, or the
     * user is asked whether to fetch the large archive. Otherwise a spinner page appears and
     * CopyAssetsTask unpacks the bundled files, then calls this method again.
     */
    private void checkIndexAndStart() {
        File f=new File(wwwDirPath + "index.html");
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
        int lfv=sp.getInt(localFilesVersionKey,-1);
        boolean b=sp.getBoolean(allDataLoadedKey,false);
        if (f.exists() && (lfv==dataVersion)) {
            Log.v(logTag,"Index html exists & version correct");
            // Marks the index as present, so later instances opened through push links go straight
            // to their page in onCreate.
            indexLoaded=false;
            loadWebApp();
            if (b) {
                startDataDownload();
            }
            else if (sp.getBoolean(isUnzippingKey,false)) {
                // UnzipImagesTask.onPreExecute writes the flag with commit and clears it only
                // after the unzip ends. Finding it here means the previous run stopped mid-unzip,
                // so the archive in the external directory is unpacked again.
                new UnzipImagesTask().execute("");  // Unzip was interrupted in between
            }
            else {
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(getString(R.string.firstStart));
                alertDialog.setCancelable(false);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.laden), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The receiver is registered only when the user accepts, and it
                        // unregisters itself once the images download completes.
                        IntentFilter iF=new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                        registerReceiver(downloadReceiver,iF);
                        Uri uri = Uri.parse(getDataServerUrl()+"ImagesMaps.zip");
                        imagesDownloadId=enqueueDownload(uri,"ImagesMaps.zip");
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.spaeter), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining removes any download progress notification still shown under
                        // the service's notification id.
                        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        mNM.cancel(KillNotificationsService.notificationId);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
        else {
            Log.v(logTag,"Index html does not exist");
            // This page is loaded from the APK assets because files/www does not exist yet.
            loadUrl("file:///android_asset/www/spinner.html");
            Log.v(logTag,"Start copying");
            copyTask=new CopyAssetsTask();
            copyTask.execute("");
        }
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Builds the start URL with parameters the page reads. sbb is 1 when some installed app can
     * handle the sbbmobile timetable link and 0 otherwise; lang is the device language code. With
     * no such app on an English device, the URL ends in
     * index.html?platform=android&sbb=0&lang=en&version=2.3.4.
     */
    private void loadWebApp() {
        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("sbbmobile://timetable?from=Bern&appid=com.example.smma"));
        final List availableActivities = getPackageManager().queryIntentActivities(intent, 0);
        int sbb = (availableActivities.size() > 0)?1:0;
        String lang = Locale.getDefault().getLanguage();
        String params = "index.html?"+"platform=android&sbb="+sbb;
        params+="&lang="+lang;
        params+="&version=2.3.4";
        String url=baseUrl+params;
        loadUrl(url);
    }

    private void toggleMenu2() {
        runJavascript("toggleMenu();");
    }

    /**
     * Sends the current fix and the target waypoint to the page as setLocation(lat, lon, accuracy,
     * waypointLat, waypointLon). Without a waypoint, the fixed coordinates latitude 89 and
     * longitude 13 take its place, so the call always has five numbers.
     */
    public void sendLocation(Location loc,Location waypointLoc) {
        if (waypointLoc == null) {
            waypointLoc = new Location("");
            waypointLoc.setLongitude(13);
            waypointLoc.setLatitude(89);
        }
        String fkt = "setLocation(" + loc.getLatitude() + "," + loc.getLongitude() + "," + loc.getAccuracy() + "," + waypointLoc.getLatitude() + "," + waypointLoc.getLongitude() + ");";
        Log.v(logTag, "Received Location: " + fkt);
        runJavascript(fkt);
    }

    /**
     * Reacts to arriving at a waypoint. In the foreground the phone vibrates for 500 ms; otherwise
     * a notification is posted on the channelName channel with a fresh id, and tapping it opens
     * the waypoint page. In both cases the same push URI is also started as an activity with
     * SINGLE_TOP. A new instance's onCreate turns that URI into the page
     * waypointdetail.html?waypointid=…&notification=1.
     */
    public void notifyWaypoint(String waypointID,String waypointName) {
        Log.v(logTag,"Waypoint "+waypointID+" fired");
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(Uri.parse("push://waypointdetail.html?waypointid="+waypointID+"&notification=1"));
        if (isResumed) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrate for 500 milliseconds
            v.vibrate(500);
        }
        else {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Create a PendingIntent with the respective Intent
            int flags=(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                    (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                    PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelName)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(getString(R.string.arrivedat))
                    .setContentText(waypointName)
                    .setContentIntent(pendingIntent)
                    .setSound(alarmSound)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setAutoCancel(true);
            notificationId++;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, builder.build());
        }
        // If this instance was itself started for a result, it finishes, and the instance just
        // started takes its place.
        startActivityForResult(intent, 99);
        if (getCallingActivity() != null) {
            finish();
        }
    }

    /**
     * Request code 0 is handled as the location request from requestLocationPermission. A grant
     * starts tracking; a denial or a cancelled request stops the tour. Only the first result is
     * checked because a single permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    locationTracker.startTracking();
                    Log.v(logTag,"Location permission granted");
                } else {
                    Log.v(logTag,"Location permission denied");
                    locationTracker.stopTour();
                }
        }
    }

    /**
     * Shows a non-cancelable explanation first. Only pressing OK triggers the system prompt for
     * fine location, and the answer arrives in onRequestPermissionsResult with request code 0.
     */
    public void requestLocationPermission() {
        new AlertDialog.Builder(this)
                .setTitle("Flower Walks")
                .setMessage(getString(R.string.requestdescription))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                0);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Follows the same pattern as requestLocationPermission, but for the permission to post
     * notifications.
     */
    public void requestNotificationPermission() {
        new AlertDialog.Builder(this)
                .setTitle("Flower Walks")
                .setMessage(getString(R.string.notification))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Configures the WebView: JavaScript, DOM storage and database storage on, no cache, file
     * access allowed, and swipe handling. It then installs the URL interceptor and the waypoint
     * channel. Finally it either runs the start check or, for a later instance launched with a
     * data URI, loads the page that URI names.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle("");

        // Web files live in files/www/, and baseUrl is the file: URL of that directory.
        wwwDirPath=getBaseFileDir()+"/www/";
        baseUrl="file:///"+wwwDirPath;
        assets = getAssets();
        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(Color.BLACK);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebContentsDebuggingEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setOnTouchListener(new SwipeListener(this, this));
        // Both overloads test the URL scheme in the same order. Returning true stops the WebView
        // from loading the URL itself. Only file: URLs return false, so local pages navigate
        // normally; schemes with no branch fall through to the final return true and are not
        // loaded.
        webView.setWebViewClient(new WebViewClient() {
            // Called on Android N and later; the String overload below serves older versions.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String scheme = url.getScheme();
                String host = url.getHost();
                String urlString = request.getUrl().toString();
                Log.v(logTag, "URLAPI24=" + urlString);
                // A push: link relaunches this activity with the URI, and onCreate maps it to a
                // local page.
                if (scheme.equals("push")) {
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.setData(url);
                    startActivity(intent);
                    return true;
                } else if (scheme.equals("message")) {
                    String message = urlString.substring(10);
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Flower Walks")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }})
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                } else if (scheme.equals("mailto")) {
                    // The body is the text after the first "body=" (up to any second occurrence),
                    // percent-decoded; if decoding fails, the raw text is kept. MailTo supplies
                    // the recipient and subject.
                    String text = urlString.split("body=").length > 1 ? urlString.split("body=")[1] : "";
                    try {
                        text = URLDecoder.decode(text, "UTF-8");
                    } catch (Exception e) {
                    }
                    MailTo mt = MailTo.parse(urlString);
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(emailIntent);
                    return true;
                } else if (scheme.equals("startgps")) {
                    String tour = host.split("_")[0];
                    String onlyHighlights = host.split("_")[1];
                    boolean oh = onlyHighlights.equals("1");
                    Log.v(logTag, "Start GPS: Tour" + tour + " onlyHighlights:" + onlyHighlights);
                    locationTracker = LocationController.getOrCreate(MainActivity.this);
                    locationTracker.loadTour(tour, oh);
                    locationTracker.startTracking();
                } else if (scheme.equals("stopgps")) {
                    Log.v(logTag, "Stop GPS");
                    locationTracker = LocationController.getOrCreate(MainActivity.this);
                    locationTracker.stopTour();
                } else if (urlString.endsWith(".pdf")) {
                    Uri path = FileProvider.getUriForFile(MainActivity.this, "com.example.flowerwalks.provider", new File(urlString.replaceFirst("file://", "")));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(path, "application/pdf");
                    Intent pdfIntent = Intent.createChooser(intent, "Open File");
                    try {
                        startActivity(pdfIntent);
                    } catch (ActivityNotFoundException e) {
                        // No application to view PDFs
                        Log.v(logTag, "No PDF-Reader found");
                    }
                } else if (scheme.equals("starttracking")) {
                    String tour = host.split("_")[0];
                    String onlyHighlights = host.split("_")[1];
                    boolean oh = onlyHighlights.equals("1");
                    Log.v(logTag, "Start Tracking: Tour" + tour + " onlyHighlights:" + onlyHighlights);
                    locationTracker = LocationController.getOrCreate(MainActivity.this);
                    // Loading and starting the tour run as a pair under a lock on this
                    // WebViewClient.
                    synchronized (this) {
                        locationTracker.loadTour(tour, oh);
                        locationTracker.startTour();
                    }
                } else if (scheme.equals("http") || scheme.equals("https")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(url);
                    startActivity(intent);
                    return true;
                } else if (scheme.equals("share")) {
                    String fn = urlString.replace("share", "http");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share) + fn);
                    sendIntent.setType("text/plain");
                    Intent shareIntent = Intent.createChooser(sendIntent, "Share");
                    startActivity(shareIntent);
                    return (true);
                } else if (scheme.equals("sbb")) {
                    // Everything after the "sbb:" prefix becomes the timetable query, with an
                    // appid parameter appended.
                    Intent in = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("sbbmobile://timetable?" + urlString.replace("sbb:", "") + "&appid=com.example.flowerwalks"));
                    startActivity(in);
                } else if (scheme.equals("file")) {
                    Log.v(logTag, "Reload page");
                    return false;
                }
                return true;
            }

            // Pre-N overload with the same dispatch. Only the PDF branch differs: it passes the
            // URI as it stands instead of a FileProvider URI.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(logTag, "URL=" + url);
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();

                if (scheme.equals("push")) {
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                } else if (scheme.equals("message")) {
                    String message = url.substring(10);
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Flower Walks")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                } else if (scheme.equals("mailto")) {
                    String text = url.split("body=").length > 1 ? url.split("body=")[1] : "";
                    try {
                        text = URLDecoder.decode(text, "UTF-8");
                    } catch (Exception e) {
                    }
                    MailTo mt = MailTo.parse(url);
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(emailIntent);
                    return true;
                } else if (scheme.equals("startgps")) {
                    String tour = host.split("_")[0];
                    String onlyHighlights = host.split("_")[1];
                    boolean oh = onlyHighlights.equals("1");
                    Log.v(logTag, "Start GPS: Tour" + tour + " onlyHighlights:" + onlyHighlights);
                    locationTracker = LocationController.getOrCreate(MainActivity.this);
                    locationTracker.loadTour(tour, oh);
                    locationTracker.startTracking();
                } else if (scheme.equals("stopgps")) {
                    Log.v(logTag, "Stop GPS");
                    locationTracker = LocationController.getOrCreate(MainActivity.this);
                    locationTracker.stopTour();
                } else if (url.endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    Intent pdfIntent = Intent.createChooser(intent, "Open File");
                    try {
                        startActivity(pdfIntent);
                    } catch (ActivityNotFoundException e) {
                        // No application to view PDFs
                        Log.v(logTag, "No PDF-Reader found");
                    }
                } else if (scheme.equals("starttracking")) {
                    String tour = host.split("_")[0];
                    String onlyHighlights = host.split("_")[1];
                    boolean oh = onlyHighlights.equals("1");
                    Log.v(logTag, "Start Tracking: Tour" + tour + " onlyHighlights:" + onlyHighlights);
                    locationTracker = LocationController.getOrCreate(MainActivity.this);
                    synchronized (this) {
                        locationTracker.loadTour(tour, oh);
                        locationTracker.startTour();
                    }

                } else if (scheme.equals("http") || scheme.equals("https")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                } else if (scheme.equals("share")) {
                    String fn = url.replace("share", "http");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share) + fn);
                    sendIntent.setType("text/plain");
                    Intent shareIntent = Intent.createChooser(sendIntent, "Share");
                    startActivity(shareIntent);
                    return (true);
                } else if (scheme.equals("sbb")) {
                    Intent in = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("sbbmobile://timetable?" + url.replace("sbb:", "") + "&appid=com.example.flowerwalks"));
                    startActivity(in);
                } else if (scheme.equals("file")) {
                    Log.v(logTag, "Reload page");
                    return false;
                }
                return true;
            }
        });
        // Pages loaded from file: may read other local files, but file pages get no access to
        // content from any other origin.
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        createNotificationChannel();

        // True on the first instance in the process; later instances come from push links and
        // normally carry a URI.
        if (indexLoaded) { // Running for the first Time
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            checkIndexAndStart();
        }
        else {
            Intent i=getIntent();
            Uri u=i.getData();
            if (u==null) {  // App not started from an intent
                checkIndexAndStart();
            }
            else {
                String page = u.getHost() + u.getPath();
                page = page.replace("data.example/","");
                if (u.getQuery() != null) {
                    page = page + "?" + u.getQuery();
                }
                Log.v(logTag, "Loading: " + page);
                // Stored so onStart, onPause, onResume and onDestroy know whether this instance
                // shows a map page.
                currentPage=page;
                loadUrl(baseUrl+page);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps the finished copy from rerunning checkIndexAndStart on a destroyed
        // activity.
        if (copyTask != null) {
            copyTask.cancel(true);
        }
        // Releases the location service that onStart bound for map pages.
        if ((currentPage!=null) && currentPage.startsWith("map")) {
            LocationController.getOrCreate(this).unbindLocationService(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_toggle:
                toggleMenu2();
                return(true);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Refreshes data from the server in the background. It fetches version.txt and, if that
     * differs from the stored version, the JSON catalogues and tile list. It then fills in missing
     * map tiles, profile images and gallery images and re-fetches tour tracks. Each file is
     * written under wwwDirPath at the same relative path it has on the server.
     */
    class DownloadDataTask extends AsyncTask<String, Void, String> {
        /**
         * Makes the first downloadMapTiles pass stop at the first tile with zoom above 10. That
         * pass flips the flag, so the second pass downloads all remaining tiles.
         */
        boolean withinZoomLimit=true;
        /**
         * Data server address; inside this task it hides the activity's file URL of the same name.
         */
        String baseUrl=getDataServerUrl();
        NotificationManager notificationManager;

        /**
         * Downloads each name from baseUrl+fn to wwwDirPath+fn, creating parent directories. A
         * failure is logged and the loop moves on, so the result is true only when every file
         * succeeded; an empty list returns true.
         */
        private boolean downloadFiles(String... fns) {
            boolean loaded=true;
            for (String fn : fns) {
                try {
                    File file;
                    URL url = new URL(baseUrl + fn);
                    InputStream in = new BufferedInputStream(url.openStream(), 8192);
                    file = new File((wwwDirPath +fn));
                    File parentFile=file.getParentFile();
                    // The exception thrown here is caught below, so the file counts as failed.
                    if ((!parentFile.exists()) && (!parentFile.mkdirs())) {
                        throw new IllegalStateException("Couldn't create dir: " + parentFile);
                    }
                    OutputStream out = new FileOutputStream(wwwDirPath + fn);
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    out.flush();
                    out.close();
                    in.close();
                    Log.v(logTag, "Successfully loaded: " + fn);
                }
                catch (Exception e) {Log.e(logTag,"Error while downloading: "+fn+" Error:"+e.getMessage()); loaded=false;}
            }
            return loaded;
        }

        /**
         * Reads maps/maps.csv, where each line is zoom,x,y with an optional fourth column naming
         * the tile server. It downloads tiles missing under maps/<server>/<z>/<x>/<y>.png and
         * skips lines shorter than three characters. For example "12,2145,1434" becomes
         * maps/a.tile.opentopomap.org/12/2145/1434.png.
         */
        private void downloadMapTiles() {
            File file=new File(wwwDirPath+"maps/maps.csv");
            if (file.exists()) {
                Log.v(logTag,"Parsing map.csv");
                try {
                    String content=readFileText(file);
                    String x[]=content.split("\n");
                    Log.v(logTag,"Number of lines:"+x.length);
                    int nop=0;
                    int nod=0;
                    for (int i=0;i<x.length;i++) {
                        if (x[i].length()<3) {
                            continue;
                        }
                        String[] y = x[i].split(",");
                        String serv = "a.tile.opentopomap.org";
                        if (y.length == 4) {
                            serv = y[3];
                        }

                        int z = Integer.parseInt(y[0]);
                        // If the file lists tiles by ascending zoom, the first pass fetches the
                        // low-zoom tiles and returns so tours and gallery come next. The second
                        // pass then continues with the rest and skips tiles already on disk.
                        if (withinZoomLimit && (z > 10)) {
                            withinZoomLimit = false;
                            return;
                        }
                        int x2 = Integer.parseInt(y[1]);
                        int y2 = Integer.parseInt(y[2]);
                        String fn = "maps/" + serv + "/" + z + "/" + x2 + "/" + y2 + ".png";
                        file = new File((wwwDirPath + fn));
                        if (!file.exists()) {
                            nod++;
                            downloadFiles(fn);
                        }
                        else {
                            nop++;
                        }
                    }
                    Log.v(logTag,"Existing tiles: "+nop+" Tiles to download: "+nod);
                }
                catch (Exception e) {Log.e(logTag,"Exception while Parsing map.csv: "+e.getStackTrace());}
            }
            else {
                Log.e(logTag,"Map.csv does not exist, Can not download tiles");
            }
        }

        /**
         * Downloads each gallery image named by the Dateiname field of Gallery.json into
         * images/big/ unless it already exists. Without the JSON file nothing happens.
         */
        private void downloadGallery() {
            File file = new File(wwwDirPath + "Gallery.json");
            if (file.exists()) {
                Log.v(logTag, "Parsing Gallery.json");
                try {
                    String stringGallery = readFileText(file);
                    JSONArray arrayGallery = new JSONArray(stringGallery);
                    Log.v(logTag, "Gallery-Length: " + arrayGallery.length());
                    int noe = 0;
                    int nod = 0;
                    for (int i = 0; i < arrayGallery.length(); i++) {
                        JSONObject obj = arrayGallery.getJSONObject(i);
                        String name = obj.getString("Dateiname");
                        file = new File((wwwDirPath + "images/big/" + name));
                        if (!file.exists()) {
                            nod++;
                            downloadFiles("images/big/" + name);
                        } else {
                            noe++;
                        }

                    }
                    Log.v(logTag, "Existing images: " + noe + " Images to download: " + nod);
                } catch (Exception e) {
                    Log.e(logTag, "Error while parsing gallery.json: " + e.getStackTrace());
                }
            }
        }

        /**
         * For each tour in Tours.json, fetches its track gpx/NN.gpx, zero-padded to two digits,
         * every time. Its profile image images/big/profil<Nr>.jpg is fetched only when missing.
         * For Nr "7" that gives gpx/07.gpx and profil7.jpg; for "12", gpx/12.gpx and profil12.jpg.
         */
        private void downloadTours() {
            File file = new File(wwwDirPath + "Tours.json");
            if (file.exists()) {
                Log.v(logTag, "Parsing Tours.json");
                try {
                    String mySts = readFileText(file);
                    JSONArray myArray = new JSONArray(mySts);
                    Log.v(logTag, "# of Tours: " + myArray.length());
                    int noe = 0;
                    int nod = 0;
                    for (int i = 0; i < myArray.length(); i++) {
                        JSONObject obj = myArray.getJSONObject(i);
                        int nr = Integer.parseInt(obj.getString("Nr"));
                        String fn = "";
                        if (nr < 10) {
                            fn = "0" + nr + ".gpx";
                        } else {
                            fn = nr + ".gpx";
                        }
                        String pn = "profil" + nr + ".jpg";
                        fn = "gpx/" + fn;

                        file = new File(wwwDirPath + fn);
                        // Tracks are re-fetched every time, so each tour adds one download here
                        // regardless of existing files.
                        nod++;
                        downloadFiles(fn);
                        pn = "images/big/" + pn;
                        file = new File(wwwDirPath + pn);
                        if (!file.exists()) {
                            nod++;
                            downloadFiles(pn);
                        } else {
                            noe++;
                        }
                    }
                    Log.v(logTag, "Existing gpxs: " + noe + " GPXs to download: " + nod);
                }
                catch (Exception e) {Log.e(logTag,"Error while parsing Tours.json: "+e.getMessage());}
            }
        }

        /**
         * Deleting version.txt first means that finding it afterwards proves the download
         * succeeded; if it is missing, the task returns "error". The stored version defaults to
         * "initial", and CopyAssetsTask sets "notexisting". The new version is saved only if all
         * nine files arrive, so a partial update is retried on the next run.
         */
        protected String checkVersionAndDownload(String... data) {
            File versionFile=new File(wwwDirPath+"version.txt");
            if (versionFile.exists()) {
                versionFile.delete();
            }
            downloadFiles("version.txt");
            if (versionFile.exists()) {
                String mySts="";
                try {
                    mySts = readFileText(versionFile);
                    mySts=mySts.replace("\n","");
                    SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    String inst_version=sp.getString(versionKey,"initial");
                    if (mySts.equals(inst_version)) {
                        Log.v(logTag,"No new Downloads necessary");
                    }
                    else {
                        Log.v(logTag, "Updating data from version "+inst_version+" to " + mySts);
                        if (downloadFiles("maps/maps.csv", "Families.json", "Tours.json", "Waypoints.json", "Gallery.json", "Species.json", "Habitats.json", "Partners.json", "Glossary.json")) {
                            sp.edit().putString(versionKey,mySts).apply();
                        }
                    }
                }
                catch (Exception e) {Log.e(logTag,"Error while checking versions.txt: "+e.getStackTrace());}
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Binding makes killServiceConnection post the ongoing progress notification,
                // which the post-execute and cancel handlers remove.
                bindService(new Intent(MainActivity.this, KillNotificationsService.class),  killServiceConnection, Context.BIND_AUTO_CREATE);
                // Tiles are fetched in two passes around the tours and gallery; see
                // withinZoomLimit.
                downloadMapTiles();
                downloadTours();
                downloadGallery();
                downloadMapTiles();
            }
            else {
                Log.e(logTag,"Version file does not exist ... no Internetconnection?");
                return("error");
            }
            return null;
        }

        protected void onTaskCancelled(String data) {
            notificationManager.cancel(KillNotificationsService.notificationId);
            super.onCancelled();
        }

        /**
         * Removes the progress notification whatever the result was.
         */
        protected void onTaskPostExecute(String result) {
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNM.cancel(KillNotificationsService.notificationId);
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(String... data) {
            return checkVersionAndDownload(data);
        }

        @Override
        protected void onCancelled(String data) {
            onTaskCancelled(data);
        }

        @Override
        protected void onPostExecute(String result) {
            onTaskPostExecute(result);
        }

    }

    /**
     * On connection, starts the service as well as binding it, then posts an ongoing
     * low-importance download notification under the service's notification id, with text from
     * getProgressText. Its channel is created on Android O and later. The download and unzip tasks
     * cancel that notification id when they finish.
     */
    ServiceConnection killServiceConnection=new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName className, IBinder b) {

            KillNotificationsService.LocalBinder binder =
                    (KillNotificationsService.LocalBinder)b;
            binder.service.startService(
                    new Intent(MainActivity.this,KillNotificationsService.class) );

            NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "my_channel_id_01";
                NotificationChannel mChannel = new NotificationChannel(id,"Flowerwalks Download", NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription("Flowerwalks Download");
                mChannel.enableVibration(false);
                mNotifyManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this,"my_channel_id_01");
            mBuilder.setContentTitle("Flower Walks")
                    .setContentText(getProgressText())
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_download))
                    .build();
            mNotifyManager.notify(KillNotificationsService.notificationId, mBuilder.build());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * Listens for DownloadManager completions. Only the ImagesMaps.zip id starts UnzipImagesTask,
     * and the receiver unregisters first so the unzip is triggered once.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an id yields -1.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if(referenceId == basicDownloadId) {
                Toast toast = Toast.makeText(MainActivity.this, "Basic Download Complete", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 25, 400);
                toast.show();
                Log.d(logTag, "Basic download complete");
            } else if(referenceId == imagesDownloadId) {
                Log.d(logTag, "Images download complete, Unzip");
                unregisterReceiver(this);
                new MainActivity.UnzipImagesTask().execute("");
            }
        }

    };

    private void startDataDownload() {
        if (getSupportActionBar()!=null) {
            getSupportActionBar().hide();
        }
        Log.v(logTag,"Start Downloading...");
        DownloadDataTask downloadDataTask =new MainActivity.DownloadDataTask();
        downloadDataTask.execute("");
    }

    /**
     * Unpacks ImagesMaps.zip from the external files directory into files/www/. The isUnzipping
     * flag surrounds the work so an interrupted run resumes on the next start. allDataLoaded
     * records success, so later starts go to the data refresh instead of asking again.
     */
    class UnzipImagesTask extends AsyncTask<String, Void, Boolean> {

        protected Boolean unzipInBackground(String... params) {
            Log.d(logTag,"Start unziping");
            // The source directory and the target both end in a slash, as unzipFile requires.
            boolean unzipped=unzipFile(getExternalFilesDir(null).getAbsolutePath()+"/",getFilesDir().getAbsolutePath()+"/www/","ImagesMaps.zip");
            // The archive is deleted even after a failed unzip, so a retry needs a new download.
            File f=new File(getExternalFilesDir(null).getAbsolutePath()+"/","ImagesMaps.zip");
            if (f.exists()){  // remove the zip file
                f.delete();
            }
            Log.d(logTag,"Unzip complete");
            return unzipped;
        }

        protected void onUnzipFinished(Boolean result) {
            SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            sp.edit().putBoolean(allDataLoadedKey,result).apply();  // if not, the next start asks for the download again
            // Cleared only after the result is recorded.
            sp.edit().putBoolean(isUnzippingKey,false).apply();
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNM.cancel(KillNotificationsService.notificationId);
            if (result) {
                Toast toast =  Toast.makeText(MainActivity.this, "Download abgeschlossen", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 25, 400);
                toast.show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return unzipInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUnzipFinished(result);
        }

        @Override
        protected void onPreExecute() {
            SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // commit writes synchronously, so the flag is on disk before any unpacking starts;
            // this is what lets checkIndexAndStart detect an interrupted unzip.
            sp.edit().putBoolean(isUnzippingKey,true).commit();
            // Shows the progress notification, which now reads as unzipping.
            bindService(new Intent(MainActivity.this, KillNotificationsService.class),  killServiceConnection, Context.BIND_AUTO_CREATE);
            super.onPreExecute();
        }
    }

    /**
     * Sets up the first start on a background thread. It copies the bundled www assets and Web.zip
     * into the files directory, unzips Web.zip into files/www/, removes the zip and records the
     * local files version. On success the UI thread reruns checkIndexAndStart, which now finds the
     * index; on failure a storage dialog closes the activity.
     */
    class CopyAssetsTask extends AsyncTask<String, Void, String> {  // String passed to doInBackground, Void to publishProgress, String to onPostExecute

        protected String copyAndUnzipInBackground (String... params) {
            Log.v(logTag, "Start copying www");
            copyAssetsRecursively("www");
            copyAssetsRecursively("Web.zip");

            Log.v(logTag, "Start unzipping www");
            // The copy step above placed Web.zip at the root of the files directory, and its
            // entries go under files/www/.
            String dir=getFilesDir().getAbsolutePath()+"/";
            String targetDir=getFilesDir().getAbsolutePath()+"/www/";
            boolean success=unzipFile(dir,targetDir,"Web.zip");
            if (!success) {
                Log.e(logTag, "Problem while unzipping");
                return("error");
            }
            Log.v(logTag,"Finished unzipping www");
            File f=new File(getFilesDir().getAbsolutePath()+"/","Web.zip");
            if (f.exists()) {  // remove the zip file
                f.delete();
            }
            SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // Recording dataVersion makes the next checkIndexAndStart accept these files.
            // versionKey is reset to "notexisting", and checkVersionAndDownload compares the
            // server's version against that value.
            sp.edit().putInt(localFilesVersionKey, dataVersion).putString(versionKey,"notexisting").apply();
            return "";
        }

        protected void onCopyFinished(String result) {
            // called when the background task is completed
            super.onPostExecute(result);
            // "error" comes only from a failed unzip, and the dialog's OK button finishes the
            // activity.
            if (result.equals("error")) {
                 new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Probleme mit dem Speicher")
                        .setMessage("Daten können nicht gesichert werden. Bitte für hinreichend Platz sorgen und die App neu installieren")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) { finish(); }
                                })
                        .setCancelable(false)
                        .create().show();
            }
            else {
                Log.v(logTag,"Stop copying");
                if (!isCancelled()) {
                    checkIndexAndStart();
                }
            }
        }

        @Override  // define function that should be executed in the background
        protected String doInBackground(String... params) { // params from execute are passed
            return(copyAndUnzipInBackground (params));
        }

        @Override  // define function that should executed after background task is finished
        protected void onPostExecute(String result) {
            onCopyFinished(result);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the controller is not tracking and this instance shows a map page, the tour is
        // stopped on leaving.
        if (!LocationController.getOrCreate(this).isTracking() && (currentPage!=null) && currentPage.startsWith("map")) {
            Log.v(logTag,"Stop gps, leaving the map");
            LocationController.getOrCreate(this).stopTour();
        }
        isResumed=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed=true;
        // Returning to a map page while tracking lets the controller adjust its update interval.
        if (LocationController.getOrCreate(this).isTracking() && (currentPage!=null) && currentPage.startsWith("map")) {
            LocationController.getOrCreate(this).adjustUpdateInterval();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Map pages bind the location service here; onDestroy unbinds it.
        if ((currentPage!=null) && currentPage.startsWith("map")) {
            LocationController.getOrCreate(this).bindLocationService(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Turns raw touches into swipe callbacks. Each event goes to a GestureDetector and then to the
     * view's own handler, whose return value is passed on so scrolling and taps keep working.
     */
    public abstract class SwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public SwipeTouchListener(Context ctx){
            gestureDetector = new GestureDetector(ctx, new SwipeGestureListener());
        }

        public boolean onTouch(final View v, final MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return v.onTouchEvent(event);
        }

        public abstract void onSwipeLeft();
        public abstract void onSwipeRight();

        private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

            //Anything above 300 velocity is considered as a fling - to differentiate with scroll
            private static final int MIN_FLING_VELOCITY = 300;
            private static final int MIN_DISTANCE = 300;

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is needed for the detector to report a later fling.
                return true;
            }

            /**
             * A fling counts as a swipe when it is mainly horizontal and both its distance and its
             * horizontal speed exceed 300 (pixels, and pixels per second). dx = -400, dy = 50, vx
             * = -900 gives onSwipeLeft; dx = 250 is too short and is ignored.
             */
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();

                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > MIN_DISTANCE && Math.abs(velocityX) > MIN_FLING_VELOCITY) {
                    if (distanceX>0){
                        onSwipeRight();
                        }
                    else {
                        onSwipeLeft();
                        }
                    return true;
                    }
                return false;
                }
            }
        }
    }

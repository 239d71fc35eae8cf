/*
 * Hosts one full-screen WebView for the site at BASE, with a thin progress bar, an offline panel
 * and a splash view stacked in one container. Links are sorted by trusted(): in-app pages stay in
 * the WebView, while "/pdf" links, other hosts and downloads go to other apps through external(),
 * which admits only a short list of schemes. Page script reaches native code through a message
 * channel, and handleBridge turns each JSON message into either a PDF link or a Bluetooth receipt
 * print. A print goes through choosePrinter, an optional permission request, a device dialog, and
 * then thermal() on the single io thread. The first trusted page load dismisses the splash and
 * starts one update check, and activity results and resumes are passed on to updater.
 */
package com.melvania.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * trusted() checks the same host as its own literal, so both values must change together.
     */
    static final String BASE = "https://harborcopy.example";
    WebView web; ProgressBar progress; LinearLayout offline; FrameLayout content; BrandedLoadingView splash;
    /**
     * chooser holds the one file-chooser callback still waiting for an answer; io has a single
     * thread, so print jobs run one after another.
     */
    ValueCallback<Uri[]> chooser; final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * firstPage and updateChecked make splash dismissal and the update check happen once per
     * activity instance; pendingToken keeps the bill token across the permission request, with
     * null meaning "only pick a printer".
     */
    boolean firstPage = true, updateChecked = false; long started; DistributionUpdater updater; String pendingToken;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(3) = round(8.25) = 8.
     */
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    public static boolean trusted(String url){try{Uri u=Uri.parse(url);return "https".equals(u.getScheme())&&"harborcopy.example".equals(u.getHost())&&(u.getPort()==-1||u.getPort()==443)&&u.getUserInfo()==null;}catch(Exception e){return false;}}
    @SuppressLint("SetJavaScriptEnabled") @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On API 33 and newer, back gestures reach onBackPressed through the dispatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) BackDispatcherHelper.get(this).registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        // started is taken here so the splash's minimum display time counts from creation.
        started = System.currentTimeMillis(); updater = new DistributionUpdater(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        // On API 30 and newer the padding also covers the display cutout and the keyboard, so the
        // content shrinks above the IME; insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets i=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime()); v.setPadding(i.left,i.top,i.right,i.bottom); } else v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom()); return insets; });
        progress = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); root.addView(progress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(3)));
        // Zero height with weight 1 gives content all the space below the 3dp bar; the WebView,
        // offline panel and splash stack inside it, and later children draw on top.
        content = new FrameLayout(this); root.addView(content,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        web = new WebView(this); content.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // Multiple-window support is on so that target=_blank links reach onCreateWindow; the
        // version name is appended to the user agent, and third-party cookies are refused.
        WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setUserAgentString(s.getUserAgentString()+" MelvaNia/"+BuildConfig.VERSION_NAME); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);
        /* The page reaches native code only through the "RphNative" message channel, and only from the main frame of the trusted origin. */
        if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)){WebViewCompat.addWebMessageListener(web,"RphNative",Collections.singleton(BASE),(v,m,o,f,r)->{if(f&&trusted(o.toString()))handleBridge(m.getData());});if(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))WebViewCompat.addDocumentStartJavaScript(web,bridgeScript(),Collections.singleton(BASE));}
        // navigate() returning true cancels a load. Only trusted finished pages get the bridge
        // wrappers re-evaluated, which covers WebViews without document-start scripts, and a
        // cookie flush. The first trusted page keeps the splash up for at least 1400 ms: a page
        // finished 500 ms after start waits 900 ms, and one finished at 2000 ms gives max(0, -600)
        // = 0. The offline panel appears for main-frame network errors, for any SSL error (after
        // cancelling it) and for main-frame 5xx responses, but not for 4xx.
        web.setWebViewClient(new WebViewClient(){public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return navigate(r.getUrl().toString(),r.isForMainFrame());}public boolean shouldOverrideUrlLoading(WebView v,String u){return navigate(u,true);}public void onPageStarted(WebView v,String u,Bitmap i){progress.setVisibility(View.VISIBLE);offline.setVisibility(View.GONE);}public void onPageFinished(WebView v,String u){progress.setVisibility(View.GONE);if(!trusted(u))return;web.evaluateJavascript(bridgeScript(),null);CookieManager.getInstance().flush();if(firstPage){firstPage=false;handler.postDelayed(()->{splash.dismiss();if(!updateChecked){updateChecked=true;updater.check();}},Math.max(0,1400-(System.currentTimeMillis()-started)));}}public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())showOffline();}public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel();showOffline();}public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse er){if(r.isForMainFrame()&&er.getStatusCode()>=500)showOffline();}});
        // A waiting chooser is answered with null before being replaced, so no earlier request is
        // left open; request code 501 is matched in onActivityResult, and a failed launch answers
        // null and returns false. For a new window opened by a user gesture, a temporary WebView
        // catches the first URL the window navigates to, sends trusted non-PDF URLs to the main
        // WebView and the rest to external(), then destroys itself.
        web.setWebChromeClient(new WebChromeClient(){public void onProgressChanged(WebView v,int p){progress.setProgress(p);}public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> c,FileChooserParams p){if(chooser!=null)chooser.onReceiveValue(null);chooser=c;try{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,p.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE);startActivityForResult(i,501);return true;}catch(Exception e){chooser.onReceiveValue(null);chooser=null;return false;}}public boolean onCreateWindow(WebView v,boolean d,boolean u,Message r){if(!u)return false;WebView temp=new WebView(MainActivity.this);temp.setWebViewClient(new WebViewClient(){public boolean shouldOverrideUrlLoading(WebView tv,WebResourceRequest tr){String url=tr.getUrl().toString();if(trusted(url)&&!url.contains("/pdf"))web.loadUrl(url);else external(url);tv.destroy();return true;}});((WebView.WebViewTransport)r.obj).setWebView(temp);r.sendToTarget();return true;}});
        // Trusted download URLs are handed to another app; all others only show a message.
        web.setDownloadListener((url,agent,disposition,mime,length)->{if(trusted(url))external(url);else toast("This download must be opened from the website.");});
        // Retry reloads the current page when it passes trusted(), including when getUrl() is
        // null, and otherwise loads BASE.
        offline=new LinearLayout(this);offline.setOrientation(LinearLayout.VERTICAL);offline.setGravity(Gravity.CENTER);offline.setBackgroundColor(Color.WHITE);TextView t=new TextView(this);t.setText("Could not connect to Harbor Copy Studio.\nCheck your internet connection and try again.");t.setGravity(Gravity.CENTER);offline.addView(t);Button retry=new Button(this);retry.setText("Try again");retry.setOnClickListener(v->{offline.setVisibility(View.GONE);String u=web.getUrl();web.loadUrl(trusted(u)?u:BASE);});offline.addView(retry);offline.setVisibility(View.GONE);content.addView(offline,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // The splash is added last so it covers the WebView. With no saved state, or when
        // restoreState returns null, the start page is loaded with the androidApp=1 query.
        splash=new BrandedLoadingView(this);content.addView(splash,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));setContentView(root);if(saved==null||web.restoreState(saved)==null)web.loadUrl(BASE+"/?androidApp=1");
    }
    /**
     * Removes the splash outright rather than dismissing it, so an error before the first page
     * still shows the offline panel.
     */
    void showOffline(){runOnUiThread(()->{content.removeView(splash);progress.setVisibility(View.GONE);offline.setVisibility(View.VISIBLE);});}
    /**
     * Four cases: trusted without "/pdf" returns false and the WebView loads it; trusted with
     * "/pdf" goes to external() and returns true; untrusted in the main frame goes to external();
     * untrusted in a subframe is blocked with no message.
     */
    boolean navigate(String u,boolean main){if(trusted(u)){if(u.contains("/pdf")){external(u);return true;}return false;}if(main)external(u);return true;}
    /**
     * A URI without a scheme has a null scheme and fails the list check; a failed start, such as
     * no matching app, shows a message instead of throwing.
     */
    void external(String u){try{Uri x=Uri.parse(u);String s=x.getScheme();if(!Arrays.asList("https","tel","mailto","upi","market").contains(s)){toast("This link cannot be opened here.");return;}startActivity(new Intent(Intent.ACTION_VIEW,x).addCategory(Intent.CATEGORY_BROWSABLE));}catch(Exception e){toast("No installed app can open this link.");}}
    /**
     * The script does nothing unless the RphNative channel exists. It then defines the two window
     * objects, each call posting a JSON string with an action and optional token, and fires the
     * ready event so the page can detect the app.
     */
    String bridgeScript(){return "(()=>{if(!window.RphNative)return;window.RoyPrintApp={getInfo:()=>({platform:'android',build:"+BuildConfig.VERSION_CODE+",nativeUpdates:true})};window.RoyPrintAndroid={printNormal:t=>RphNative.postMessage(JSON.stringify({action:'normal',token:t})),printThermal:t=>RphNative.postMessage(JSON.stringify({action:'thermal',token:t})),chooseThermalPrinter:()=>RphNative.postMessage('{\"action\":\"printer\"}')};window.dispatchEvent(new Event('roy-print-app-ready'));})();";}
    /**
     * Missing fields become "" through optString. The current URL is checked again on the UI
     * thread before acting, and tokens must be 20 to 60 characters of letters, digits, '_' or '-';
     * anything else, including malformed JSON, is dropped.
     */
    void handleBridge(String data){try{JSONObject j=new JSONObject(data);String a=j.optString("action"),t=j.optString("token");runOnUiThread(()->{if(!trusted(web.getUrl()))return;if(a.equals("printer"))choosePrinter(null);else if(t.matches("[A-Za-z0-9_-]{20,60}")){if(a.equals("normal"))external(BASE+"/api/public/bill/"+t+"/pdf");if(a.equals("thermal"))choosePrinter(t);}});}catch(Exception e){}}
    /**
     * On API 31 and newer without BLUETOOTH_CONNECT, it requests the permission with code 502 and
     * returns; onRequestPermissionsResult calls it again with pendingToken. Each bonded device is
     * listed as name and address, and the chosen address is saved under "printer". With a token, a
     * confirmation dialog then starts thermal(); without one, only the selection is confirmed.
     */
    void choosePrinter(String token){pendingToken=token;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},502);return;}try{BluetoothAdapter a=((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();if(a==null||!a.isEnabled()){toast("Turn on Bluetooth and pair your 58mm printer in Android settings.");startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));return;}ArrayList<BluetoothDevice> devices=new ArrayList<>(a.getBondedDevices());if(devices.isEmpty()){toast("Pair your thermal printer in Bluetooth settings first.");startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));return;}String[] labels=new String[devices.size()];for(int i=0;i<labels.length;i++)labels[i]=devices.get(i).getName()+"\n"+devices.get(i).getAddress();new AlertDialog.Builder(this).setTitle(token==null?"Select thermal printer":"Print bill with…").setItems(labels,(d,w)->{BluetoothDevice dev=devices.get(w);getPreferences(MODE_PRIVATE).edit().putString("printer",dev.getAddress()).apply();if(token!=null)new AlertDialog.Builder(this).setMessage("Print this bill on "+labels[w]+"?").setPositiveButton("Print",(x,y)->thermal(dev,token)).setNegativeButton("Cancel",null).show();else toast("Printer selected.");}).setNegativeButton("Cancel",null).show();}catch(SecurityException e){toast("Bluetooth permission is needed to select a printer.");}}
    /* Fetches the receipt text and sends it over Bluetooth SPP; a watchdog closes the socket if connecting or writing takes over 20 seconds. */
    void thermal(BluetoothDevice dev,String token){toast("Sending bill to printer…");io.execute(()->{BluetoothSocket sock=null;try{JSONObject r=new JSONObject(getText(BASE+"/api/public/bill/"+token+"/thermal",500*1024));sock=dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));ScheduledExecutorService timer=Executors.newSingleThreadScheduledExecutor();BluetoothSocket close=sock;ScheduledFuture<?> kill=timer.schedule(()->{try{close.close();}catch(IOException ignored){}},20,TimeUnit.SECONDS);try{sock.connect();OutputStream o=sock.getOutputStream();/* ESC @ resets the printer */o.write(new byte[]{0x1B,'@'});o.write(r.getString("receipt").getBytes(StandardCharsets.US_ASCII));o.write(new byte[]{10,10,10});o.flush();}finally{kill.cancel(true);timer.shutdownNow();}toast("Bill sent to printer.");}catch(Exception e){toast("Printing failed. Check the printer and try again.");}finally{try{if(sock!=null)sock.close();}catch(Exception ignored){}}});}
    /**
     * Redirects are not followed, so any 3xx fails like any non-200 status. Data is read in 8 KiB
     * chunks and fails as soon as the total would pass max: with max 512000, 62 full chunks make
     * 507904 bytes, and one more chunk would reach 516096, so it throws.
     */
    String getText(String u,int max)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection();c.setInstanceFollowRedirects(false);c.setConnectTimeout(12000);c.setReadTimeout(15000);try{if(c.getResponseCode()!=200)throw new IOException("Request failed");try(InputStream in=c.getInputStream();ByteArrayOutputStream b=new ByteArrayOutputStream()){byte[] x=new byte[8192];int n;while((n=in.read(x))!=-1){if(b.size()+n>max)throw new IOException("Response too large");b.write(x,0,n);}return b.toString("UTF-8");}}finally{c.disconnect();}}
    /**
     * Posts to the UI thread so the print task can call it from io; skipped once the activity is
     * finishing.
     */
    void toast(String m){runOnUiThread(()->{if(!isFinishing())Toast.makeText(this,m,Toast.LENGTH_LONG).show();});}
    /**
     * Only a grant for code 502 retries the saved request; a denial ends the flow silently.
     */
    @Override public void onRequestPermissionsResult(int code,String[] p,int[] r){super.onRequestPermissionsResult(code,p,r);if(code==502&&r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)choosePrinter(pendingToken);}
    /**
     * Code 501 answers the file chooser with the parsed URIs, or null on cancel; every result is
     * also passed to updater, whatever its code.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code==501&&chooser!=null){chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));chooser=null;}updater.result(code,result);}
    @Override protected void onResume(){super.onResume();if(updater!=null)updater.resume();}
    /**
     * Saves the WebView's history so onCreate can restore it.
     */
    @Override protected void onSaveInstanceState(Bundle o){super.onSaveInstanceState(o);web.saveState(o);}
    /**
     * Walks back through WebView history first, and asks for confirmation only at the first page.
     */
    @Override public void onBackPressed(){if(web.canGoBack())web.goBack();else new AlertDialog.Builder(this).setMessage("Close Harbor Copy Studio? Save your work first.").setPositiveButton("Close",(d,w)->finish()).setNegativeButton("Stay",null).show();}
    /**
     * Answers any waiting chooser, drops the delayed splash and update callback so it cannot run
     * after destroy, then destroys the WebView and interrupts the io thread.
     */
    @Override protected void onDestroy(){if(chooser!=null)chooser.onReceiveValue(null);handler.removeCallbacksAndMessages(null);web.destroy();io.shutdownNow();super.onDestroy();}
}

package com.ixmevel.parawhats.player;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmListenerService;
import com.ixmevel.parawhats.R;
import com.ixmevel.parawhats.activities.ActivityHome;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class GcmMessageHandler extends GcmListenerService {

    Context context;

    int revisit = 0;

    private Handler handler;
    String mes;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        context = getApplicationContext();

        String messageType = "";

        Log.i("GCM", "Received : (" + messageType + ")  " + data.getString("title"));

        SharedPreferences settings = context.getSharedPreferences("IxmeVel_prefs", Context.MODE_PRIVATE);
        revisit = settings.getInt("revisit", 0);

        if (!data.isEmpty()) {
            parseRequest(data);
        }

    }

public void parseRequest(Bundle extras){

    String title=extras.getString("title");
    String body=extras.getString("body");
    String img=extras.getString("img");
    String link=extras.getString("link");
    String lista=extras.getString("lista");
    String ad=extras.getString("for");
    String last=extras.getString("last");

    atualiza_lista(lista);

    if (revisit==0){
    title=extras.getString("title2");
    body=extras.getString("body2");
    img=extras.getString("img2");
    link=extras.getString("link2");
    ad=extras.getString("for2");
    }

    if ("1".equals(last)){
    // Save last list
    SharedPreferences settings = context.getSharedPreferences("IxmeVel_prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("last_list", lista);
    editor.commit();
    }

    if(extras.containsKey("for") && ad != null){
        switch (ad){
        case "open":
            mes=title;
            if (revisit==0){
                showOpen();
                Intent postIntent = new Intent(this, ActivityHome.class);
                generateNotification(context,postIntent,title,body,img,99);
            }else{
                showOpenLista();
                Intent postIntent = new Intent(this, HomeActivity.class);
                generateNotification(context,postIntent,title,body,img,99);
            }
            break;

        case "ad":
            mes=title;
            showToast();
            Intent postIntentX = new Intent(this, UpdateActivity.class);
            postIntentX.putExtra("link",link);
            generateNotification(context,postIntentX,title,body,img,99);


            break;
        case "update":
            mes=title;
            showToast();

            Intent postIntent = new Intent(this, UpdateActivity.class);
            postIntent.putExtra("link",link);

            generateNotificationUpdate(context,postIntent,title,body,img,99);

            break;
        case "url":
            mes=title;
            Intent postIntentU = new Intent(this, UpdateActivity.class);
            postIntentU.putExtra("url",link);
            generateNotificationUpdate(context,postIntentU,title,body,img,99);
            break;

        case "url_open":
            mes=title;
            showNavegador(link);
            break;

        case "share":

            String packageName = "com.whatsapp";

            boolean   isWhatsAppInstalled = isAppInstalled(packageName);
            if (isWhatsAppInstalled)  {
                Intent postIntentShare = new Intent(this, UpdateActivity.class);
                postIntentShare.putExtra("share",link);
                generateNotificationUpdate(context,postIntentShare,title,body,img,99);
                showShare(link);
            }
            break;
        case "share_silent":
            String packageName1 = "com.whatsapp";
            boolean  isWhatsAppInstalled1 = isAppInstalled(packageName1);
            if (isWhatsAppInstalled1)  {
                showShare(link);
            }
            break;

        case "facebook":
            mes=title;
            Intent postIntentF = new Intent(this, UpdateActivity.class);

            String temp_url=extras.getString("link");
            if(temp_url.contains("fb://group/")){
                String packageName2 = "com.facebook.katana";
                boolean  isFacebookInstalled = isAppInstalled(packageName2);
                if (!isFacebookInstalled)  {
                temp_url=temp_url.replace("fb://group/","https://www.facebook.com/groups/");
                }

            }else if (temp_url.contains("fb://page/")){
                String packageName2 = "com.facebook.katana";
                boolean  isFacebookInstalled = isAppInstalled(packageName2);
                if (!isFacebookInstalled)  {
                    temp_url=temp_url.replace("fb://page/","https://www.facebook.com/");
                }
            }

            postIntentF.putExtra("url",temp_url);
            generateNotificationUpdate(context,postIntentF,title,body,img,99);

            break;

        case "unblock":
            mes=title;
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if( myKM.inKeyguardRestrictedInputMode()) {
                if (revisit==0){
                    showOpen();
                }else{
                    showOpenLista();
                }
            } else {
                if (revisit==0){
                    showToast();
                    Intent postIntentC = new Intent(this, ActivityHome.class);
                    generateNotification(context,postIntentC,title,body,img,99);
                }else{
                    showToast();
                    Intent postIntentC = new Intent(this, HomeActivity.class);
                    generateNotification(context,postIntentC,title,body,img,99);
                }
            }
            break;

        case "silence":
            mes=title;
            showAdSilence(link);
            break;

        case "silence_unblock":
            mes=title;
            KeyguardManager myKM2 = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if( myKM2.inKeyguardRestrictedInputMode()) {
                if (revisit==0){
                    showOpen();
                }else{
                    showOpenLista();
                }
            }
            break;


        }

    }


}

    public void showToast(){
        final String text = mes;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showOpen()  {
        handler.post(new Runnable() {
            @Override
            public void run() {

                Intent MainIntent = new Intent(getApplicationContext(), ActivityHome.class);
                MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MainIntent);

            }
        });
    }

    public void showOpenLista()  {
        handler.post(new Runnable() {
            @Override
            public void run() {

                Intent MainIntent = new Intent(getApplicationContext(), HomeActivity.class);
                MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MainIntent);

            }
        });
    }

    public void showOpenAd()  {
        handler.post(new Runnable() {
            @Override
            public void run() {

                Intent MainIntent = new Intent(getApplicationContext(), ActivityHome.class);
                MainIntent.putExtra("ad", 1);
                MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MainIntent);

            }
        });
    }

    public void showShare(final String share)  {
        handler.post(new Runnable() {
            @Override
            public void run() {

                Intent MainIntent = new Intent(getApplicationContext(), UpdateActivity.class);
                MainIntent.putExtra("share", share);
                MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MainIntent);

            }
        });
    }

    public void showAdSilence(final String link)  {
        handler.post(new Runnable() {
            @Override
            public void run() {

                Intent MainIntent = new Intent(getApplicationContext(), UpdateActivity.class);
                MainIntent.putExtra("link", link);
                MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MainIntent);

            }
        });
    }

    public void showNavegador(final String url)  {
        handler.post(new Runnable() {
            @Override
            public void run() {

                Intent MainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(MainIntent);

            }
        });
    }

    public static void  generateNotificationUpdate (Context context, Intent goIntent, String title, String body, String img, int notiID){
        PendingIntent pendingIntent =
                PendingIntent.getActivity( context, 0, goIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap remote_picture = null;
        try (InputStream picture = (InputStream) new URL(img).getContent()) {
            remote_picture = BitmapFactory.decodeStream(picture);
        } catch (IOException e) {
            e.printStackTrace();

        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(remote_picture)
                        .setContentTitle(title)
                        .setContentText(body);

        mNotifyBuilder.setContentIntent(pendingIntent);

        int defaults = 0;
        defaults = defaults | Notification.DEFAULT_LIGHTS;
        defaults = defaults | Notification.DEFAULT_VIBRATE;
        defaults = defaults | Notification.DEFAULT_SOUND;
        mNotifyBuilder.setDefaults(defaults);

        // Set autocancel
        mNotifyBuilder.setAutoCancel(true);
        mNotifyBuilder.setOngoing(true);
        // Post a notification
        mNotificationManager.notify(notiID, mNotifyBuilder.build());
    }


    public static void  generateNotification (Context context, Intent goIntent, String title, String body, String img, int notiID){
        PendingIntent pendingIntent =
                PendingIntent.getActivity( context, 0, goIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap remote_picture = null;
        try (InputStream picture = (InputStream) new URL(img).getContent()) {
            remote_picture = BitmapFactory.decodeStream(picture);
        } catch (IOException e) {
            e.printStackTrace();

        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(remote_picture)
                .setContentTitle(title)
                .setContentText(body);


        mNotifyBuilder.setContentIntent(pendingIntent);

        int defaults = 0;
        defaults = defaults | Notification.DEFAULT_LIGHTS;
        defaults = defaults | Notification.DEFAULT_VIBRATE;
        defaults = defaults | Notification.DEFAULT_SOUND;
        mNotifyBuilder.setDefaults(defaults);

        // Set autocancel
        mNotifyBuilder.setAutoCancel(true);
        // Post a notification
        mNotificationManager.notify(notiID, mNotifyBuilder.build());
    }


    private static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.ic_stats:R.mipmap.ic_launcher;
    }

 // Atualiza Listas: baixa o arquivo da lista para o diretorio m3u do app
private void atualiza_lista(String... f_url) {

    context = getApplicationContext();
    try {



        File m3uDir=context.getDir("m3u", Context.MODE_PRIVATE);
        if (!m3uDir.exists()) m3uDir.mkdirs();

        URL url = new URL(f_url[0]);
        String fileName = f_url[0].substring(f_url[0].lastIndexOf('/') + 1, f_url[0].length() );


        URLConnection conection = url.openConnection();
        conection.connect();
        conection.getContentLength();

        // download the file; the streams close even when it fails
        try (InputStream input = new BufferedInputStream(url.openStream(), 10240);
             OutputStream output = new FileOutputStream(m3uDir+"/"+fileName)) {

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }
            output.flush();
            // closing streams
            output.close();
            input.close();
        }

        return;
    } catch (Exception e) {
        Log.e("ErrorX: ", e.getMessage());


    }
}

    protected boolean isAppInstalled(String packageName) {
        Intent mIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (mIntent != null) {
            return true;
        } else {
            return false;
        }
    }

}

package com.ixmevel.parawhats.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UpdateActivity extends Activity {

    Activity activity;
    String app_url="com.ixmevel.videoswhats";
    String share_url="https://play.google.com/store/apps/details?id=com.ixmevel.videoswhats";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        if (getIntent().hasExtra("link")){
            app_url = getIntent().getExtras().getString("link");
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + app_url)));
        } else if (getIntent().hasExtra("share")){

            share_url = getIntent().getExtras().getString("share");

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, share_url);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            finish();

        } else if (getIntent().hasExtra("url")) {

            String web_url = getIntent().getExtras().getString("url");

            Intent MainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(web_url));
            MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(MainIntent);

        }
        finish();

    }





}

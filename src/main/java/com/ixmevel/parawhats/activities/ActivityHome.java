package com.ixmevel.parawhats.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixmevel.parawhats.player.HomeActivity;

public class ActivityHome extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user's visit: from now on pushes use the message's first set of fields
        SharedPreferences settings = getSharedPreferences("IxmeVel_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("revisit", 1);
        editor.commit();

        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}

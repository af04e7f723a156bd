/*
 * Routes the launch: it reads the saved uid and opens LoginActivity when that is empty or absent,
 * otherwise MainActivity, finishing itself either way.
 */
package com.melvotra.fqpassengergd;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melvotra.fqpassengergd.util.NavigationUtil;
import com.melvotra.fqpassengergd.util.PrefsHelper;

public class LogoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        SharedPreferences sharedPreferences = PrefsHelper.getPrefs(this);
        String uid = sharedPreferences.getString("uid", "");
        // An absent key yields the "" default, so a first launch and a blank uid both go to login.
        if (uid.equals("")) NavigationUtil.startActivityAndFinish(this, LoginActivity.class);
        else NavigationUtil.startActivityAndFinish(this, MainActivity.class);

    }

}

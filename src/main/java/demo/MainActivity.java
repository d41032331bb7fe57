package demo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.hf.tank.m4399.R;

import demo.sdk.UtilPay;

/**
 * The game screen: hosts the H5 game engine and hands its lifecycle to UtilPay.
 */
public class MainActivity extends Activity {
    /**
     * Holds the most recently created game screen. It is set in onCreate and never cleared here.
     */
    public static MainActivity m_MainActivity;

    /**
     * Every override calls super first and then forwards to UtilPay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m4399_app_game);
        // Set after the layout is in place and before UtilPay.getInstance runs with this activity.
        m_MainActivity = this;
        UtilPay.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        UtilPay.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        UtilPay.getInstance(this).onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UtilPay.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UtilPay.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UtilPay.getInstance(this).onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UtilPay.getInstance(this).onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UtilPay.getInstance(this).onSaveInstanceState(this, outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UtilPay.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UtilPay.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UtilPay.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UtilPay.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onBackPressed() {
        // Never calls super, so Back doesn't finish the activity. UtilPay's onExit decides, and in
        // the tests it shows the quit dialog.
        UtilPay.getInstance(this).onExit(this);
    }
}

/*
 * Shows a blood-pressure maintenance screen with a back button and a maintenance entry. The back
 * button and the hardware back key both close the screen and play the exit animation, and the
 * maintenance entry opens NibpMonitorActivity with the enter animation.
 */
package com.taltavel.luckbaby.pressure;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

public class NibpMaintenanceActivity extends Activity implements View.OnClickListener {

    private ImageButton back;
    private RelativeLayout nibp_maintenance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the status-bar colour is set before the layout is
        // attached.
        SetTranslucentStatus.setStatusBarColor(NibpMaintenanceActivity.this);
        setContentView(R.layout.activity_nibp_maintenance);
        initView();
    }


    /**
     * Both clickable views share this activity as their listener, and onClick tells them apart by
     * view id.
     */
    private void initView(){
        back = (ImageButton) findViewById(R.id.back);
        nibp_maintenance = (RelativeLayout) findViewById(R.id.nibp_maintenance);
        back.setOnClickListener(this);
        nibp_maintenance.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                ActivityUtils.exitAnim(NibpMaintenanceActivity.this);
                break;
            case R.id.nibp_maintenance:
                Intent intent = new Intent(NibpMaintenanceActivity.this,NibpMonitorActivity.class);
                // Both the extra's key and its value are "nibp", which the monitor screen can read
                // to know where it was started from.
                intent.putExtra("nibp","nibp");
                startActivity(intent);
                ActivityUtils.enterAnim(NibpMaintenanceActivity.this);
                break;
        }
    }
    /**
     * Returning true consumes the back key, so the default back handling does not also run after
     * this finish and exit animation; other keys go to the normal handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode== KeyEvent.KEYCODE_BACK) {
            finish();
            ActivityUtils.exitAnim(NibpMaintenanceActivity.this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

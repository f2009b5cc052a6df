package com.fenrotia.code;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

public class Step2Activity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_step2, menu);
        return true;
    }
    
    public void cancelActivity(View v){
        finish();
    }
}

package com.amazonaws.mobilehelper.auth.signin.userpools;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobilehelper.R;

/*
  A short agreement to let people know that they must inform and get permission from their parents before
  sending their information to us.
 */
public class ParentalConsentActivity extends AppCompatActivity {

    /**
     * Boolean intent extra. When true, only a "got it" button is shown, and it returns the same
     * result as agreeing.
     */
    public static final String USE_GOT_IT_BUTTON = "use_got_it_button";
    private Button btnAgree;
    private Button btnDisagree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parental_consent);

        if (Build.VERSION.SDK_INT >= 21) {
            // Gets access to the particular window you're working with
            Window window = this.getWindow();

            // update the window flags (clear semi-transparent status bar)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // set the status bar color
            window.setStatusBarColor(getResources().getColor(R.color.statusBar2));
        }

        btnAgree = findViewById(R.id.btnAgree);
        btnDisagree = findViewById(R.id.btnDisagree);

        // A missing extra defaults to false, which shows both buttons.
        if (getIntent().getBooleanExtra(USE_GOT_IT_BUTTON, false)) {
            btnDisagree.setVisibility(View.GONE);
            btnAgree.setText(R.string.got_it);
        }

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result 1 is RESULT_FIRST_USER. SignUpActivity treats any code other than
                // RESULT_CANCELED as consent.
                setResult(1);
                finish();
            }
        });

        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 equals RESULT_CANCELED, so the caller cannot tell disagreeing from pressing
                // back.
                setResult(0);
                finish();
            }
        });
    }
}

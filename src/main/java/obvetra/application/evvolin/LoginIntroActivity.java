package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First screen without an account: sign up with email or log in (email or a provider). Opened by
 * the startup gate; it closes once an account is signed in, and the gate goes on.
 */
public class LoginIntroActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_intro);

        findViewById(R.id.btSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin(true);
            }
        });
        findViewById(R.id.btSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin(false);
            }
        });
    }

    private void openLogin(boolean signUp) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_SIGN_UP, signUp);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * The app cannot be used without an account, so leaving this screen leaves the app.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}

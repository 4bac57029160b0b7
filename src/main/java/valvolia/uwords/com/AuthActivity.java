/*
 * Collects a user name and password, checks them against length limits, and saves them to the
 * shared "nytword.ini" preferences that MainActivity reads before each request. The caller starts
 * it for a result and passes an "authDescription" extra, which is shown above the fields. A
 * successful save returns RESULT_OK, and MainActivity reloads its current page on that result.
 */
package valvolia.uwords.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class AuthActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	String authDescription;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth);
        
        Intent intent = getIntent(); 
        // MainActivity, the only caller shown, always puts this extra into a Bundle before
        // starting the activity.
        authDescription = (String)intent.getExtras().get("authDescription");
        TextView tvAuthDescription = (TextView)findViewById(R.id.tvAuthDescription);
		tvAuthDescription.setText(authDescription);
		
		   
		
		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText edtUserName = (EditText)findViewById(R.id.edtUserName);
				// Blank or whitespace-only input is rejected, but the 9-character cap is measured
				// on the untrimmed text, so "  abc" counts as 5 characters.
				if(edtUserName.getText().toString().trim().length()==0){
					Toast.makeText(AuthActivity.this, R.string.EmptyUserName, Toast.LENGTH_SHORT).show();
					return;
				}
				else if((edtUserName.getText().toString().length())>9){
					Toast.makeText(AuthActivity.this, R.string.UserNameTooLong, Toast.LENGTH_SHORT).show();
					return;
				}
				
				EditText edtPassword =  (EditText)findViewById(R.id.edtPassword);
				if(edtPassword.getText().toString().trim().length()==0){
					Toast.makeText(AuthActivity.this, R.string.EmptyPassword, Toast.LENGTH_SHORT).show();
					return;
				}
				else if((edtPassword.getText().toString().length())>12){
					Toast.makeText(AuthActivity.this, R.string.PasswordTooLong, Toast.LENGTH_SHORT).show();
					return;
				}
				
				
				SharedPreferences sp;
				// Same file and keys that MainActivity.goPage reads; commit() writes
				// synchronously, so the values are stored before the result reaches the caller.
				sp = AuthActivity.this.getSharedPreferences("nytword.ini", Context.MODE_PRIVATE); 
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("username", edtUserName.getText().toString().trim());				
				editor.putString("password", edtPassword.getText().toString().trim());				
				editor.commit(); 
				
				// RESULT_OK is the only result code MainActivity reacts to, by reloading the page.
				AuthActivity.this.setResult(RESULT_OK);
				AuthActivity.this.finish();
			}
		});
		
    }
   
}

/*
 * Shows one page of a word list fetched as XML from a remote service, with navigation by typed
 * page number, the Enter key, or previous/next buttons. Every path goes through goPage, which
 * reads the stored credentials, downloads and parses the page, and then opens AuthActivity, shows
 * a status toast, or fills the list and saves the page number. mCurrentPage is the shared cursor:
 * handlers change it before calling goPage. AuthActivity's RESULT_OK reply reloads the same page.
 */
package valvolia.uwords.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {
	
	/**
	 * Starts at 0 and is then restored from preferences in onCreate; the previous button stops at
	 * 0, and nothing caps it from above.
	 */
	private int mCurrentPage;
	private String mUserName;
	private String mPassword;
	
	public MainActivity(){
		this.mCurrentPage= 0;
	}
	
	
			
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        EditText edtPageNo = (EditText)findViewById(R.id.edtPageNo);
        edtPageNo.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bReturn = false;
				// Every Enter event, down or up, returns true so the field does not also handle
				// it; all other keys return false and keep their default handling.
				if(keyCode==KeyEvent.KEYCODE_ENTER){										
					InputMethodManager imm= (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Acting only on ACTION_DOWN keeps a single Enter press, which also sends an
					// up event, from loading the page twice.
					if(event.getAction()==KeyEvent.ACTION_DOWN && imm.isActive()){
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken() ,0);
						EditText edt = (EditText)MainActivity.this.findViewById(R.id.edtPageNo);
						if(!edt.getText().toString().trim().equals("")){
							try {
								// Input such as "abc" throws before the assignment, so the empty
								// catch leaves both the cursor and the list unchanged.
								mCurrentPage = Integer.parseInt(edt.getText().toString().trim());
								goPage(mCurrentPage);
							} catch (NumberFormatException e) { }
						}
						
					}
					bReturn = true;
				}
				return bReturn;
			}
    	});
        
        
        
        Button btnGo = (Button)findViewById(R.id.btnGo);
        btnGo.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText edt = (EditText)MainActivity.this.findViewById(R.id.edtPageNo);
				if(!edt.getText().toString().trim().equals("")){
					try {
						mCurrentPage = Integer.parseInt(edt.getText().toString().trim());
						goPage(mCurrentPage);
					} catch (NumberFormatException e) { }
				}
				
			}
        });
        
        
        Button btnLast = (Button)findViewById(R.id.btnLastPage);
        
        btnLast.setOnClickListener(new OnClickListener(){
        	
        	@Override
        	public void onClick(View v) {
        		// On page 0 this reloads page 0 rather than going negative.
        		if (mCurrentPage > 0) mCurrentPage--;
        		goPage(mCurrentPage);
			}
        });
        
        
        Button btnNext = (Button)findViewById(R.id.btnNextPage);
        btnNext.setOnClickListener(new OnClickListener(){
			@Override
        	public void onClick(View v) {
        		// No check against the parsed totalPage; the server's response decides what a page
        		// past the end shows.
        		mCurrentPage++;
        		goPage(mCurrentPage);
			}
		});
        
        
        SharedPreferences sp;
		sp = MainActivity.this.getSharedPreferences("nytword.ini", Context.MODE_PRIVATE);
		// Resumes at the last page that goPage saved, or page 0 on first run.
		mCurrentPage = sp.getInt("currentpage", 0);
        
        
        goPage(mCurrentPage);
        
    }


    
    /**
     * Loads one page synchronously and updates the screen; the saved page and the page field
     * change only when the response carries no special functionid.
     */
    private void goPage(int page){
    	try{
    		SharedPreferences sp;
    		
    		sp = MainActivity.this.getSharedPreferences("nytword.ini", Context.MODE_PRIVATE);
    		// Re-read on every call, so credentials saved by AuthActivity apply to the reload that
    		// follows its result.
    		this.mUserName = sp.getString("username", "");
    		this.mPassword = sp.getString("password", "");
    		
    		HttpClient httpClient = new DefaultHttpClient();
    		 //设置超时连接  
    		httpClient.getParams().setParameter("http.connection.timeout", 5000); 
    		HttpContext localContext = new BasicHttpContext();
    		// Both credentials are URL-encoded as UTF-8, and the page index goes into the pi query
    		// parameter.
    		HttpGet httpGet = new HttpGet(String.format("https://www.vocabserver.example/xml?n=0&u=%s&p=%s&c=1&f=17:0;&pi=%s", URLEncoder.encode(this.mUserName, "UTF-8"), URLEncoder.encode(this.mPassword, "UTF-8"), page));
    		HttpResponse response = httpClient.execute(httpGet,
    		localContext);
    		InputStreamReader r = new InputStreamReader
    		(response.getEntity().getContent(), "UTF-8");
    
    		List<String> words = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    factory.setNamespaceAware(true);
		    XmlPullParser xpp = factory.newPullParser();
		    xpp.setInput(r);
		    
		    int eventType = xpp.getEventType();
		    int totalPage = 0;
		    int functionid = 0;
		    boolean isWord = false;
		    String authDescription = "";
		    
		    // Single pass: ws supplies totalPage, function supplies renderid as functionid, result
		    // supplies authdescription, and each w tag marks its next text event as a word.
		    while (eventType != XmlPullParser.END_DOCUMENT) {	    			
        		switch (eventType) {//根据事件类类型分别处理
	        		case XmlPullParser.START_DOCUMENT://文档开始
	        		{
	        			words = new ArrayList<String>();
	        		}
	        		break;
		        	case XmlPullParser.START_TAG: //开始标签
		        	{
		        		String tagName = xpp.getName();
		        		if(tagName.equalsIgnoreCase("ws")){
		        			// A missing or non-numeric attribute makes parseInt throw, which ends
		        			// in the ConnectionFailed toast.
		        			totalPage = Integer.parseInt(xpp.getAttributeValue("","totalPage"));
		        		}
		        		if(tagName.equalsIgnoreCase("function")){
		        			functionid = Integer.parseInt(xpp.getAttributeValue("","renderid"));
		        		}	                		
        				if(tagName.equalsIgnoreCase("w")){
        					isWord = true;
        				}
        				// authdescription is read only if a function tag with renderid 23 came
        				// earlier in the document, so tag order matters.
        				if((functionid==23)&&tagName.equalsIgnoreCase("result")){
        					authDescription  = xpp.getAttributeValue("","authdescription");
        				}		        		
						break;
					}
					case XmlPullParser.END_TAG://结束标签
					break;
					case XmlPullParser.TEXT://文本
					{
						if(isWord){
			               	String w = xpp.getText();
			               	words.add(w);
			            }
						// Cleared after every text event, so only the text right after a w start
						// tag is taken; for example, <w>apple</w> adds "apple".
						isWord = false;
					}	                    	
					break;
				}
        		eventType = xpp.next();
    		}
		    r.close();
		    httpClient.getConnectionManager().shutdown();
		    
		    // functionid holds the last renderid seen. At 23 the code opens AuthActivity with
		    // request code 10 and returns, leaving the list, the field and the saved page
		    // untouched.
		    if (functionid ==23){
		    	Intent intent = new Intent(MainActivity.this, AuthActivity.class);
		        Bundle bundle = new Bundle(); 
		        bundle.putString("authDescription", authDescription); 
		        intent.putExtras(bundle); 
		        startActivityForResult(intent,10);
		        return;
		    }
		    else if(functionid == 24){
		    	Toast.makeText(MainActivity.this, R.string.TooManyCall, Toast.LENGTH_SHORT).show();
		    	return;
		    }
		    else if(functionid == 29){
		    	Toast.makeText(MainActivity.this, R.string.MaintainingServer, Toast.LENGTH_SHORT).show();
		    	return;
		    }
		    
		    
		    SharedPreferences.Editor editor;
		    editor = MainActivity.this.getSharedPreferences("nytword.ini", Context.MODE_PRIVATE).edit(); 
		    // Saved only after a normal response, so the next launch resumes at the last page that
		    // loaded successfully.
		    editor.putInt("currentpage", this.mCurrentPage);				
		    editor.commit(); 
		    
		    
		    EditText edt = (EditText)this.findViewById(R.id.edtPageNo);
		    edt.setText(String.valueOf(this.mCurrentPage));
		    
		    ListView lv = (ListView)this.findViewById(R.id.lvWords);
		    // A new adapter and new listeners are set on each load, replacing those from the
		    // previous page.
		    ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, words);
		    lv.setAdapter(adapter);
		    lv.setFocusable(true);
		    lv.requestFocus();
		    if(lv.getCount()>0){
		    	lv.setSelection(0);
		    }
		    
		    lv.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					// Tapping a word opens an external dictionary page, with the word URI-encoded
					// into the path.
					String url = "http://www.iciba.com/"+ Uri.encode(((TextView)view).getText().toString());
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);					
				}
		     });
		    lv.setOnItemLongClickListener(new OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View view,
						int position, long id) {
					// A long press opens the service's own page for the word; returning true stops
					// the short-click handler from also firing.
					String url = "http://www.vocabserver.example/p?w="+ Uri.encode(((TextView)view).getText().toString());
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);									
					return true;
				}
		    	
		    });
		    
		    TextView tv = (TextView)this.findViewById(R.id.tvTotalPage);
		    // Shown as "/N" beside the page field, for example "/12"; it reads "/0" if the
		    // response had no ws tag.
		    tv.setText("/"+totalPage);
    		
    	}catch(Exception e){
    		// Any failure in the request, the parse, or a numeric attribute ends here with one
    		// toast.
    		Toast.makeText(this, R.string.ConnectionFailed, Toast.LENGTH_SHORT).show();
    	}      		
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The request code is not checked; only RESULT_OK reloads, so backing out of AuthActivity
      // leaves the page as it was.
      switch(resultCode) { 
         case RESULT_OK: 
        	 goPage(this.mCurrentPage);
         break; 
      } 
    }
}

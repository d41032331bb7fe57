/*
 * Splash screen that shows a full-screen logo, waits about 1.5 seconds, then opens
 * demo.MainActivity and finishes itself. countRunnable and handler share the lefttime counter.
 * onDestroy removes the pending runnable so a closed splash starts nothing.
 */
package demo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.hf.tank.m4399.R;

import demo.MainActivity;

public class LogActivity  extends Activity{

	public ImageView logview;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		// setFlags with the same value as the mask turns the flag on. It only touches bits in the
		// mask, so the second call keeps this one.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.log);
		
		logview = (ImageView) findViewById(R.id.startlogo);
		
		// The first run happens as soon as the main looper is free, not after a delay.
		handler.post(countRunnable);
	}
	
	@Override
	protected void onDestroy() {
		// Leaving before the splash ends must not open the game afterwards.
		handler.removeCallbacks(countRunnable);
		super.onDestroy();
	}
	
	public void go(){
	   Intent tamp = new Intent(this, MainActivity.class);
		startActivity(tamp);
	}
	
	 /**
	  * Built during field setup on the main thread, so posted runnables run there. handleMessage
	  * is empty because the handler is used only to post.
	  */
	 Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {

	        }
	 };
	 
	int lefttime = 0;
	Runnable countRunnable = new Runnable() {

		public void run() {
			try {
				lefttime++;
				// Run 1 sets lefttime to 1 and posts again after 1500 ms. Run 2 sets it to 2, then
				// opens the game and finishes.
				if (lefttime < 2) {
					handler.postDelayed(countRunnable, 1500);
				} else if (lefttime == 2) {
					handler.removeCallbacks(countRunnable);
					go();
					// Finishing removes the splash from the back stack, so pressing back does not
					// return to it.
					LogActivity.this.finish();
				} else if (lefttime >= 3) {
					handler.removeCallbacks(countRunnable);
					go();
					LogActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	
}

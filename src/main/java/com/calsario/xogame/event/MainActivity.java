/*
 * Demo screen that wires four buttons to XoStatisticsSdk: one sets a login mode, one opens the
 * login view, and two report a recharge event before and after payment. Each recharge button
 * builds a fresh order number from the clock. onResume and onPause pass the activity's lifecycle
 * to the SDK.
 */
package com.calsario.xogame.event;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.hf.tank.m4399.R;
import com.calsario.jallatro.sdk.login.UserBean;
import com.calsario.xiaoaosdk.comm.XLog;
import com.calsario.xiaoaosdk.comm.XoLoginCallBack;
import com.calsario.xiaoaosdk.comm.XoStatisticsSdk;

public class MainActivity extends Activity {

	/**
	 * Set only by the first button's handler. The other handlers fetch the SDK through getInstance
	 * each time and never read this field.
	 */
	XoStatisticsSdk xoSdk;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The buttons that initView looks up are in this layout.
		setContentView(R.layout.xo_event_main);
		
		initView();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call below, so the SDK gets one resume and one pause for each
		// time the activity is shown and hidden.
		XoStatisticsSdk.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		XoStatisticsSdk.onPause(this);
	}
	
	
	
	public void initView(){
		
		/**
		 * 1、游戏switch 登录
		 */
		
		Button btn1=(Button) findViewById(R.id.action_menu_presenter);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 // The instance kept here is the one that setLoginType(true) acts on.
				 xoSdk =  XoStatisticsSdk.getInstance(MainActivity.this);
				 //switch input true 
				xoSdk.setLoginType(true);
			}
		});
		
	
		
		/**
		 * 2、游戏登录
		 */

		Button btn2=(Button) findViewById(R.id.action_mode_bar);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 //xo login
								 
				 XoStatisticsSdk.getInstance(MainActivity.this).showLoginView(new XoLoginCallBack() {
					
					@Override
					public void loginSuccess(UserBean arg0) {
						// The log line has both user id and name, but the toast shows only the id.
						XLog.v("loginSuccess="+arg0.getUserId()+",,="+arg0.getUserName());
						Toast.makeText(MainActivity.this, "登录成功："+arg0.getUserId(), Toast.LENGTH_LONG).show();
					}
					
					@Override
					public void loginFail(String arg0) {
						XLog.v("loginFail="+arg0);
					}
				});
			}
		});

		Button btn3=(Button) findViewById(R.id.action_mode_bar_stub);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 // Wall-clock milliseconds turned into decimal text, e.g. 1234 becomes "1234". Two
				 // clicks within the same millisecond would give the same number.
				 String orderNo = System.currentTimeMillis()+"";
				//生成订单后统计
				XoStatisticsSdk.getInstance(MainActivity.this);
				// The amount "100" and item "shop1" are fixed strings. doRechargeEvent is static
				// and is called after getInstance has been given this activity.
				XoStatisticsSdk.doRechargeEvent(orderNo, "100", "shop1");
			
				Toast.makeText(MainActivity.this, "支付前", Toast.LENGTH_SHORT).show();
			}
		});
		
		Button btn4=(Button) findViewById(R.id.action_mode_close_button);
		btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 String orderNo = System.currentTimeMillis()+"";
				//支付成功后统计
				XoStatisticsSdk.getInstance(MainActivity.this).doRechargeSuccessEvent(orderNo, "100", "shop1");
				
				Toast.makeText(MainActivity.this, "支付后", Toast.LENGTH_SHORT).show();
			}
		});
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything shows an empty options menu.
		return true;
	}

}

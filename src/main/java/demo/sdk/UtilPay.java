/*
 * Bridges the Laya game runtime and the OperateCenter SDK. getInstance creates one shared UtilPay,
 * whose constructor configures and initialises the SDK with the activity passed in. Login,
 * recharge and exit then go through the static mOpeCenter. Their results go back to the game
 * through LayaPlatformCallback or ConchJNI.RunJS, and logout or account switch reloads the game.
 * getInstance must come before sdkDoLogin, doPay or onExit, because mOpeCenter is set only in the
 * constructor.
 */
package demo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.OperateCenterConfig.PopLogoStyle;
import cn.m4399.operate.OperateCenterConfig.PopWinPosition;
import cn.m4399.operate.User;

import com.calsario.xiao.pay.util.PubUtils;
import com.jallatro.utils.CheckPayOrderId;

import demo.MainActivity;

import layaair.game.PlatformInterface.LayaPlatformCallback;
import layaair.game.browser.ConchJNI;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilPay {
	//游戏key，用于SDK初始化时使用
	private static final String GAME_KEY = "YOUR_GAME_KEY";
	/**
	 * Replaced on every getInstance call, not just the first. The constructor and sdkDoLogin use
	 * the activity passed most recently.
	 */
	protected static Activity _activity;
	
	/**
	 * Null until the first getInstance. destroySDK sets it back to null.
	 */
	static OperateCenter mOpeCenter;
	
	
	public UtilPay(){
		// The channel id returned here is only logged.
		getAppid();
		//获取OperateCenter实例
		mOpeCenter = OperateCenter.getInstance();
		//设置 OperateCenterConfig
		OperateCenterConfig config = new OperateCenterConfig.Builder(_activity)
				.setDebugEnabled(false)                //关闭SDK调试
				.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)                 //设置竖屏
				.setPopLogoStyle(PopLogoStyle.POPLOGOSTYLE_ONE)                   //设置悬浮窗LOGO样式
				.setPopWinPosition(PopWinPosition.POS_LEFT)                 //设置窗口的位置
				.setSupportExcess(false)
				.setGameKey(GAME_KEY)                    //设置游戏key
				.build();
		//将 config 传入 OperateCenter
		mOpeCenter.setConfig(config);
		//初始化SDK，设置全局监听
		mOpeCenter.init(_activity, new OperateCenter.OnInitGloabListener() {
			@Override
			public void onInitFinished(boolean isSucess, User user) {
			}
			
			@Override
			public void onUserAccountLogout(boolean isSucess, int code) {
				Log.d("mj", "onUserAccountLogout resultCode: " + code);
				//注销操作。在这里强制游戏从新加载
				ConchJNI.RunJS("window.reloadGame()");
			}
			
			@Override
			public void onSwitchUserAccountFinished(boolean isSucess, User currentUser) {
				//.切换账号后操作。例如：游戏重启
				Log.d("mj", "Switch Account: " + currentUser.toString());
				ConchJNI.RunJS("window.reloadGame()");
			}
		});
	}
	
	
	
	public static UtilPay instance;
	
	/**
	 * Creates the single instance on the first call, without synchronization. Each call stores the
	 * activity first, so the constructor sees it.
	 */
	public static UtilPay getInstance(Activity _activiy)
	{
		_activity = _activiy;
		 if(instance == null) // 如果instance实例不存在
		 {
			instance = new UtilPay();	// 创建实例。注意是在此类中创建。
		 }
		 return instance; // 返回实例。
	}
	
	/**
	 * The str argument is not read. Login starts on the UI thread. The game receives JSON through
	 * LP_LoginCallback on success, or the plain text "failed" otherwise.
	 */
	public void sdkDoLogin(String str){
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//用户登录
				mOpeCenter.login(_activity, new OperateCenter.OnLoginFinishedListener() {

					@Override
					public void onLoginFinished(boolean isSucess, int resultCode, User user) {
						Log.d("mj", "用户信息：" + user);

						if (isSucess) {
							String id =user.getUid();
							// A uid of "123" gives an object with unionUserId "123" and result
							// "success".
							JSONObject jsobj = new JSONObject();
							try {
								jsobj.put("unionUserId", id);
								jsobj.put("result", "success");
								LayaPlatformCallback.GetInstance().LP_LoginCallback(jsobj.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							LayaPlatformCallback.GetInstance().LP_LoginCallback("failed");
						}
					}
				});
			}
		});
		// Runs right after the login is posted, before the user finishes it, so it logs the login
		// state from before this attempt.
		Log.d("mj", "isLogin: " + mOpeCenter.isLogin());
	}
	
	public static void sdkCreateAccount(String appID ,String akey,String userid,String rolename){
		// These three hooks only log their arguments joined with no separators. For example,
		// LevelUp(5, 12, "s1", "r", "v2") logs "LevelUp=512s1rv2".
		Log.v("mj", "sdkCreateAccount="+appID+akey+userid+rolename);
	}
	
	public static void sdkLoginAnalysis(String appID ,String akey,String userid,String rolename){
		Log.v("mj", "sdkLoginAnalysis="+appID+akey+userid+rolename);
	}
	
	public static void LevelUp(int lv ,int roleid ,String zoneid ,String rolename ,String viplv){
		Log.v("mj", "LevelUp="+lv+roleid+zoneid+rolename+viplv);
	}
	
	//退出游戏
	public void onExit(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mOpeCenter.shouldQuitGame(activity, new OperateCenter.OnQuitGameListener(){
					@Override
					public void onQuitGame(boolean shouldQuit) {
						// The SDK's quit dialog decides. When shouldQuit is false, nothing happens
						// and the game keeps running.
						if(shouldQuit){
							//确认退出后，游戏作退出动作。在下方释放SDK资源后，即可以结束Activity。
							destroySDK();
							//在此添加结束Activity的操作
							activity.finish();
							// After finish, killing the process also ends the game runtime and
							// every other activity in the process.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
				});
			}
		});
	}
	
	/**
	 * 释放SDK资源
	 */
	private void destroySDK() {
		// Because of the null check, a second call does nothing.
		if(mOpeCenter != null){
			mOpeCenter.destroy();
			mOpeCenter = null;
		}
	}
	
	/**
	 * These lifecycle hooks are empty, so calling them has no effect.
	 */
	public static void onConfigurationChanged(Activity act, Configuration newConfig) {
	}
	
	public static void onStart(Activity act) {
	}
	
	public static void onResume(Activity act){
		
	}
	
	public static void onPause(Activity act){
		
	}
	
	public static void onNewIntent(Intent intt)
	{
		
	}
	
	public static void onActivityResult(int requestcode,int resultcode,Intent intt)
	{
		
	}
	
	public static void onRequestPermissionsResult(int requestco,String[] ops,int[] result)
	{
		
	}
	
	// 保存状态。
	public void onSaveInstanceState(Activity act,Bundle outState) {
	}

	public void onStop(Activity act) {
		
	}
	//销毁
	public void onDestroy() {
    }

	public void onRestart(Activity act) {
	}
	
	//付费
	public void doPay(final Activity activity,final int price ,final String orderid,
					  final String authCode,final String productDesc,final String itemId,final String roleid,final String serverid){
		Log.v("mj", "doPay");
		
		 // Runs on a new thread because the network check and the order check run here and may
		 // block. Each toast and the recharge call are posted back to the UI thread.
		 new Thread(new Runnable() { 
				@Override 
				public void run() { 
				if(!PubUtils.IsHaveInternet(activity)){		
					activity.runOnUiThread(new Runnable() {	
					   @Override public void run() { 
					    //Toast内容
					    Toast.makeText(activity, "网络连接失败，请检查网络后重新支付。", Toast.LENGTH_SHORT).show(); } 
					    }); 
					}else{ 
						//添加订单验证
						   CheckPayOrderId checkPayOrderId = CheckPayOrderId.getInstance();		
						   // When this returns false, the user sees a toast and no recharge
						   // starts.
						   boolean wirteOrderResult = checkPayOrderId.getCheckResult(activity, roleid, itemId, serverid, authCode, orderid);
						   if (wirteOrderResult) { 
					         //计费接口需要放到UI线程
					         activity.runOnUiThread(new Runnable() { 
					            @Override public void run() {
					            	//计费SDK调用
					            	
					            	mOpeCenter.recharge(activity, price/100, orderid, productDesc, new OperateCenter.OnRechargeFinishedListener() {
										@Override
										public void onRechargeFinished(boolean isSuccess, int resultCode, String msg) {
											Log.d("mj", "Pay: [" + isSuccess + ", " + resultCode + ", " + msg + "]");
											if (isSuccess) {
												// The game receives only "success" or "failed".
												// resultCode and msg go to the log alone.
												LayaPlatformCallback.GetInstance().LP_onCZCallback("success");
											} else {
												LayaPlatformCallback.GetInstance().LP_onCZCallback("failed");
											}
										}
			            			});
					            } 
					         });
						   }else{ 
							  //Toast需要放在UI线程
					          activity.runOnUiThread(new Runnable() { 
					          @Override public void run() { 
					               Toast.makeText(activity, "订单创建失败，请重新支付。", Toast.LENGTH_SHORT).show(); 
					           } }); 
					   }
				    }
				} 
			}).start();
    }
	
	public static String getAppid(){
		// Reads the static MainActivity.m_MainActivity, which must be set before the first
		// getInstance, since the constructor calls this.
		String str = PubUtils.getAppID(MainActivity.m_MainActivity);
		Log.v("mj", "channelId="+str);
		return str;
	}
}

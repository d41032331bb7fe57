package com.arcsoft.hpay100;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.hpay100.config.HPayCommonUtils;
import com.arcsoft.hpay100.config.HPaySMS;
import com.arcsoft.hpay100.config.HPaySMSInfo;
import com.arcsoft.hpay100.config.HPaySMSSender;
import com.arcsoft.hpay100.config.HPayStateHolder;
import com.arcsoft.hpay100.config.HPayUserConfig;
import com.arcsoft.hpay100.config.HPayWapPayHelper;
import com.arcsoft.hpay100.config.HPayXTDDOSMS;
import com.arcsoft.hpay100.config.OrderReporter;
import com.arcsoft.hpay100.utils.DebugLog;
import com.arcsoft.hpay100.utils.HPayActivityUtils;
import com.arcsoft.hpay100.utils.HPayNetworkUtils;
import com.arcsoft.hpay100.utils.HPayPhoneUtils;
import com.arcsoft.hpay100.utils.HPayRes;
import com.arcsoft.hpay100.utils.HPayViewUtils;

/**
 *支付sdk界面，根据支付方式显示大当支付或wap支付界面
 */
@SuppressLint("NewApi")
public class HPaySdkActivity extends Activity {
	
	/**
	 * Held statically so the activity started by starPayActivity can reach the caller's callback.
	 * finish() resets it to null, so every payment must go through starPayActivity again.
	 */
	public static HPaySdkCallback mHPaySdkCallback = null;
	//当前支付方式
	static int mScheme = 1;
	
	private static final String HPAY_ORDERID = "hpay_orderid";//订单号（唯一）
	private static final String HPAY_PAYID = "hpay_payid";//计费点ID
	private static final String HPAY_PAYNAME = "hpay_payname";//计费点名称
	private static final String HPAY_PRICE = "hpay_price";//计费点价格
	private static final String HPAY_CODETYPE = "hpay_codetype";//计费方式
	
	Dialog mProgressDialog = null;
	
	/**
	 * 启动界面的对外接口
	 * @param activity activity
	 * @param codeType 计费方式
	 * @param appOrderid 订单号
	 * @param scheme 支付方式
	 * @param payID 计费点ID
	 * @param price 价格
	 * @param payName 支付点名称
	 * @param callback 回调
	 */
	public static void starPayActivity(Activity activity, int codeType, 
			String appOrderid, int scheme, String payID, int price, String payName, HPaySdkCallback callback) {
		
		// The statics must be set before startActivity, because onCreate reads mScheme and the
		// listeners read mHPaySdkCallback. Only the remaining values travel in the Intent extras.
		mHPaySdkCallback = callback;
		mScheme = scheme;
		Intent intent = new Intent(activity, HPaySdkActivity.class);
		intent.putExtra(HPAY_ORDERID, appOrderid);
		intent.putExtra(HPAY_PAYID, payID);
		intent.putExtra(HPAY_PRICE, price);
		intent.putExtra(HPAY_PAYNAME, payName);
		intent.putExtra(HPAY_CODETYPE, codeType);
		activity.startActivity(intent);
	}
	
	//大当Lay
	LinearLayout mDYLLLayout = null;
	//大当返回
	private ImageView mDYIVSubmitBack = null;
	//大当支付标题
	private TextView mDYTVSubmitTitle = null;
	//大当支付商品文字
	private TextView mDYTVSubmitGoods = null;//购买商品
	private TextView mDYTVSubmitGoodsContent = null;//商品名称内容
	//大当支付支付价格文字
	private TextView mDYTVSubmitPayPrice = null;//支付金额
	private TextView mDYTVSubmitPayPriceContent = null;//价格内容
	private TextView mDYTVBhtxf = null;//大当支付不含通信费
	//大当输入手机号码
	EditText mDYETInputPhone = null;
	//大当获取验证码
	Button mDYBtnSubmitGetYZM = null;
	//大当输入验证码
	EditText mDYETSubmitYZMContent = null;
	//大当验证码错误信息
	TextView mDYTVYZMError = null;
	//大当确定支付
	Button mDYBtnSubmitYZMOK = null;
	//大当温馨提示
	private TextView mDYTVSubmitWxts = null;
	//大当客服热线
	private TextView mDYTVSubmitKfrx = null;
	private TextView mDYTVSubmitKfrxPhone = null;

	//点击时的大当支付流程类
	HPaySMS mPaySMSDY = null;
	//点击时的流程回传结果，拿到这个才可以发送
	HPaySMSInfo mHPaySMSInfo = null;
	
	//大当验证码发送时间间隔
	private static final int HPAY_YZM_TIME = 60*1000;
	/**
	 * Started with HPAY_YZM_TIME (60 s) and a 1 s tick. While it runs it keeps the confirm button
	 * enabled; when it ends it disables it.
	 */
	TimeCount mTimeCount = null; 	/** 倒计时器 */
	
	private void initDYView() {
		
		mDYLLLayout = (LinearLayout) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_ll_layout"));//大当layout
		
		mDYIVSubmitBack = (ImageView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_iv_back"));//大当返回
		
		mDYTVSubmitTitle = (TextView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_tv_title"));//大当标题
		
		mDYTVSubmitGoods = (TextView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_tv_goods"));//大当购买商品
		mDYTVSubmitGoodsContent = (TextView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_tv_goodscontent"));//商品名称
		
		mDYTVSubmitPayPrice = (TextView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_tv_payprice"));//大当支付金额
		mDYTVSubmitPayPriceContent = (TextView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_tv_paypricecontent"));//价格
		
		mDYTVBhtxf = (TextView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_tv_bhtxf"));//不含通信费
		
		mDYETInputPhone = (EditText) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_et_inputphone"));//输入手机号
		
		mDYBtnSubmitGetYZM = (Button) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_btn_getyzm"));//获取验证码
		
		mDYETSubmitYZMContent = (EditText) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_et_yzm"));//支付验证码
		
		mDYTVYZMError = (TextView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_tv_yzm_error"));//支付验证码出错
		
		mDYBtnSubmitYZMOK = (Button) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_btn_ok"));
		
		mDYTVSubmitWxts = (TextView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_tv_wxts"));
		
		mDYTVSubmitKfrx = (TextView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_tv_kfrx"));
		
		mDYTVSubmitKfrxPhone = (TextView) findViewById(HPayRes.getIdByName(getApplicationContext(), 
				"id", "hpay_dy_tv_kfrx_phone"));
	}
	
	private void initDYData() {
		
		mPaySMSDY = null;
		mHPaySMSInfo = null;
		Intent intent = getIntent();
		if(null != intent && null != intent.getExtras()) {
			
			mAppOrderid = intent.getExtras().getString(HPAY_ORDERID);
			mPayid = intent.getExtras().getString(HPAY_PAYID);
			mPayname = intent.getExtras().getString(HPAY_PAYNAME);
			mPrice = intent.getExtras().getInt(HPAY_PRICE);
			mCodeType = intent.getExtras().getInt(HPAY_CODETYPE);
		}
		
		// Clears any payment state left over from an earlier run before this screen starts a new
		// one.
		HPayStateHolder.setCurrent(null);
		
		//显示大当提交短信部分
		showDYSubmitSms();
		
		//默认确定不可点
		mDYBtnSubmitYZMOK.setEnabled(false);
	
		//本地读取手机号码
		String phone = HPayUserConfig.getPhone(getApplicationContext(), false);
		
		if(!TextUtils.isEmpty(phone)) {
			
			mDYETInputPhone.setText(phone);
			
			try {
				
				mDYETInputPhone.setFocusableInTouchMode(true);
				mDYETInputPhone.requestFocus();
				
				CharSequence text = mDYETInputPhone.getText();
				// Moves the cursor to the end of the prefilled number. The cast is guarded because
				// getText() is not always a Spannable.
				if(text instanceof Spannable) {
					Selection.setSelection((Spannable) text, text.length());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	String mPayid = "";//计费点
    String mPayname = "";//计费点名称
    String mAppOrderid = "";//订单ID
    int mPrice = 0;//价格
    int mCodeType = 0;//接入类型
	
	private void initDYListener() {
		
		//发送至客服热线
		mDYTVSubmitKfrxPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String kfPhone = HPayRes.getKfPhone(getApplicationContext());
				String uriString = "tel:" + kfPhone;
				Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse(uriString));
				phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				try {
				
					startActivity(phoneIntent);
					
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		//确定支付
		mDYBtnSubmitYZMOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String inputSmsCode = mDYETSubmitYZMContent.getText().toString();
				
				if(TextUtils.isEmpty(inputSmsCode)) {
					
					Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
					mDYTVYZMError.setVisibility(View.VISIBLE);
					mDYTVYZMError.setText("验证码不能为空");
					return;
				}
				
				// mPaySMSDY is built by a phone check or taken from the server's pay info, so
				// confirming before requesting a code has nothing to submit.
				if(null == mPaySMSDY) {
					
					Toast.makeText(getApplicationContext(), "请先获取验证码", Toast.LENGTH_SHORT).show();
					
					return;
				} 
				
				String[] xtSMSAddNumb = mPaySMSDY.mSMSAddress;
				String[] xtSMSText = mPaySMSDY.mSMSContent;
				
				//先做SDK中心的处理
				if(null != xtSMSAddNumb && xtSMSAddNumb.length > 0 
						&& null != xtSMSText && xtSMSText.length > 0
						&& "scdy".equals(xtSMSAddNumb[0])
						&& "scdy".equals(xtSMSText[0])
						&& null != mHPaySMSInfo) {

					mDYTVYZMError.setVisibility(View.GONE);
					mDYTVYZMError.setText("");
					
					showProgressDialog("支付进行中,请您耐心等待");
					
					//注意这儿写死了dy的对象
					requestXTDDOPay(HPaySdkActivity.this, mPaySMSDY, mHPaySMSInfo, 
							mHPaySdkCallback, HPayConstant.HPAY_CODETYPE_MMSP);
				} 
				else {
					
					mDYTVYZMError.setVisibility(View.GONE);
					mDYTVYZMError.setText("");
					
					boolean isInternet = HPayNetworkUtils.isNetworkAvailable(getApplicationContext());
					
					// Only the server path needs the network; the local "scdy" path above skips
					// this check.
					if(!isInternet) {
						
						Toast.makeText(getApplicationContext(), "糟糕，网络有点不对劲，提交验证码失败", Toast.LENGTH_SHORT).show();
						return;
					}
					
					showProgressDialog("支付进行中,请您耐心等待");
					
					HPayUserConfig.submitVerifyCode(HPaySdkActivity.this, mPaySMSDY.mOrderidHR, inputSmsCode, 
							new HPayDYSubmitYZM(mPaySMSDY, HPayConstant.HPAY_CODETYPE_MMSP));
				}
			}
		});
		
		//点击获取验证码
		mDYBtnSubmitGetYZM.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//菊花中
				showProgressDialog("短信请求中,请您耐心等待");

				//取消计时器
				cancelTimeCount();
				
				//定时器对象
				mTimeCount = new TimeCount(HPAY_YZM_TIME, 1000);
				//开始计时
				mTimeCount.start();
				
				//用户设置的手机号码
				String phone = mDYETInputPhone.getText().toString();
				// Returns null when the phone or SIM check fails. In that case mHPaySMSInfo is
				// cleared so the local path cannot run on stale data.
				HPaySMSInfo info = HPayPhoneUtils.getSimOperatorNameForSMS(getApplicationContext(), phone);
				
				//检查失败
				if(null == info) {
					
					mHPaySMSInfo = null;
					//菊花消失
					hideProgressDialog();
					
					Toast.makeText(getApplicationContext(), "手机校验失败，请重试", Toast.LENGTH_SHORT).show();
					//获后台入参
					prepareForDy(true, "");
				
				//检查通过
				} else {

					//生成手机HPaySMS
					if(null == mPaySMSDY) {
						
						mPaySMSDY = new HPaySMS();
						mPaySMSDY.mScheme = HPayConstant.HPAY_SCHEME_DY;
					}
					
					//支付金额
					mPaySMSDY.mAmount = mPrice;
					//实际扣费价格，写死为mprice
					mPaySMSDY.mRealAmount = mPrice;
					//计费点
					mPaySMSDY.mPayId = mPayid;
					//订单号
					mPaySMSDY.mOrderidAPP = mAppOrderid;
					//内部订单号
					mPaySMSDY.mOrderidHR = HPayOrderidHelper.createOrderId();
					//扣费点名称
					mPaySMSDY.mPayName = mPayname;
					//扣费方式0
					mPaySMSDY.mSdkFeeType = "0";
					
					mPaySMSDY.mCodeType = mCodeType;
					
					//计费方式ID
					mPaySMSDY.mChID = info.mChID;
					//计费方式
					mPaySMSDY.mChType = info.mChType;
					//计费方式CORP
					mPaySMSDY.mCorp = info.mCorp;
					mPaySMSDY.mIntervalTimes = info.mIntervalTimes;
					//回执相关
					mPaySMSDY.mReplyAdderss = info.mReplyAdderss;
					mPaySMSDY.mReplyContent = info.mReplyContent;
					mPaySMSDY.mReplyKeyword = info.mReplyKeyword;
					mPaySMSDY.mTag = info.mTag;
					
					mPaySMSDY.mSMSContent = info.mSMSContent;
					mPaySMSDY.mSMSAddress = info.mSMSAddress;
					
					mPaySMSDY.mDetail = info.mDetail;
					
					//用户输入的phone
					mPaySMSDY.mPhone = phone;
					
					//本地配置：保存手机号码
					HPayUserConfig.savePhone(getApplicationContext(), false, phone);
					
					//发送sms对象
					HPaySMSSender smsSender = new HPaySMSSender();
					
					smsSender.send(HPaySdkActivity.this, info, new HPaySMSSenderCallBack() {
						
						@Override
						public void onSendStart() {

							//获后台入参
							prepareForDy(true, mPaySMSDY.mOrderidHR);
							//菊花消失
							hideProgressDialog();
							//提示查看回执短信
							Toast.makeText(getApplicationContext(), "请查看回执短信，输入回传验证码", Toast.LENGTH_SHORT).show();
							
							//显示输入验证码
							showDYSubmitSms();
						}
						
						@Override
						public void onSendFail(String errorCode) {

							//菊花消失
							hideProgressDialog();
							//提示发送失败
							Toast.makeText(getApplicationContext(), "啊哦，发送出错了，莫如稍后重新尝试", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			
			// isShop selects which stored SMS key is sent. An invalid phone stops here with an
			// error, before any request is made.
			final void prepareForDy(boolean isShop, String orderid) {
				
				String phone = mDYETInputPhone.getText().toString();
				
				// Normalises a null or empty input to "" before validation.
				if(TextUtils.isEmpty(phone))
					phone = "";
				
				if(!HPayUserConfig.isValidPhone(phone)) {
					
					Toast.makeText(getApplicationContext(), "请输入正确的电信手机号码", Toast.LENGTH_SHORT).show();
					mDYTVYZMError.setVisibility(View.VISIBLE);
					mDYTVYZMError.setText("请输入正确的电信手机号码");
					
					return;
				}
				
				String smsKey = HPayUserConfig.getSmsKey(getApplicationContext(), isShop);
				
				//请求后台获取计费点
				HPayUserConfig.requestPayInfo(getApplicationContext(), true, orderid, mCodeType, 
						HPayPhoneUtils.getDeviceId(getApplicationContext()), smsKey, 0, 0, 
						mPayid, "", "", 0, 
						phone, isShop, new HPayGetPayCallBack() {
							
					@Override
					public void onSucc(HPayAPComponent payComp) {
						
						// The component must be stored before getPaySMS() below, which reads the
						// payment data back from it.
						HPayUserConfig.setPayComponent(payComp);
						
						showProgressDialog("支付进行中,请您耐心等待");
						HPaySMS paySMS = HPayUserConfig.getPaySMS();
						// A failed phone check built no order here, so confirm goes on with the server's.
						if(null == mPaySMSDY)
							mPaySMSDY = paySMS;
						
						// Only MMSP and WAP code types continue the payment from here.
						switch(mCodeType) {
						
						case HPayConstant.HPAY_CODETYPE_MMSP:
							startXTDDOPay(HPaySdkActivity.this, paySMS, 
									mHPaySdkCallback, HPayConstant.HPAY_CODETYPE_MMSP);
							break;
						case HPayConstant.HPAY_CODETYPE_WAP:
							startDMWAP2Pay(HPaySdkActivity.this, paySMS, 
									HPayConstant.HPAY_SCHEME_WAP, 
									HPayConstant.HPAY_CODETYPE_WAP, mHPaySdkCallback);
							break;
						}
					}

					@Override
					public void onFail(final String errorCode) {
						
						//提示获取后台数据失败
						hideProgressDialog();
						//空；接口失败时，导致的失败
						if(HPayConstant.HPAY_INTERFACE_ERROR.equals(errorCode)) {
							Toast.makeText(getApplicationContext(), "接口出错了，请稍后再试", Toast.LENGTH_SHORT).show();
							//不是空的情况；接口成功，但返回码错误
						} else {
							Toast.makeText(getApplicationContext(), 
									"接口出错了，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		
		//大当返回 弹出挽留提示
		mDYIVSubmitBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//退出
				//根据显示层号码
				if(null == mPaySMSDY) {
					
					showPayDialogRetain(4);
					
				} else {
					
					showPayDialogRetain(1);
				}
			}
		});
	}
	
	//大当SubmitYZM回调
	class HPayDYSubmitYZM implements HPaySMSDYYZMCallBack {

		HPaySMS mPaySMS;
		
		int mCodeType;
		
		public HPayDYSubmitYZM(HPaySMS paySMS, int codeType) {
			mPaySMS = paySMS;
			mCodeType = codeType;
		}
		
		public void onFail(final String errorCode) {
			
			// Cleans up before reporting, so the result callback sees the activity already
			// released.
			HPayActivityUtils.cleanUp(HPaySdkActivity.this);
			
			hideProgressDialog();
			
			HPaySdkResult sdkResult = HPayCommonUtils.createResult(mPaySMS, HPayErrorMapping.toResultCode(errorCode), "提交验证码失败");
			Toast.makeText(getApplicationContext(), 
					HPayErrorMapping.getMessage(sdkResult.resultCode), Toast.LENGTH_SHORT).show();
			
			if(null != mHPaySdkCallback) {
				mHPaySdkCallback.payResult(sdkResult);
				
				// The screen closes only when the result asks for it, so the user can retry
				// otherwise.
				if(sdkResult.finishFlag > 0)
					finish();
			}
		}

		public void onSucc(HPaySMSInfo SMSInfo) {
			
			HPayActivityUtils.cleanUp(HPaySdkActivity.this);
			
			hideProgressDialog();
			
			switch(mCodeType) {
			
			case HPayConstant.HPAY_CODETYPE_MMSP:
				requestXTDDOPay(HPaySdkActivity.this, mPaySMS, SMSInfo, 
						mHPaySdkCallback, HPayConstant.HPAY_CODETYPE_MMSP);
				break;
			case HPayConstant.HPAY_CODETYPE_WAP:
				startDMWAP2Pay(HPaySdkActivity.this, mPaySMS, 
						HPayConstant.HPAY_SCHEME_WAP, 
						HPayConstant.HPAY_CODETYPE_WAP, mHPaySdkCallback);
				break;
			}
		}
	}
	
	final void startXTDDOPay(final Activity activity, final HPaySMS paySMS, 
			final HPaySdkCallback callback, final int payType) {
		
		// Cleared so a reply from an earlier attempt cannot be confirmed while waiting for a new
		// one.
		mHPaySMSInfo = null;
		
		HPaySMSSender.waitForReply(activity, paySMS.mReplyAdderss, paySMS.mReplyKeyword, 
				paySMS.mReplyContent, new HPaySMSXTCodeCallBack() {
			
			@Override
			public void onChange(HPaySMSInfo SMSInfo) {
				
				hideProgressDialog();
				
				// Stored for the local "scdy" confirm path, which requires it to be non-null.
				mHPaySMSInfo = SMSInfo;
				showDYSubmitSms();
				//确定可点
				mDYBtnSubmitYZMOK.setEnabled(true);
				
				//取消计时器
				try {
					cancelTimeCount();
					//定时器对象
					mTimeCount = new TimeCount(HPAY_YZM_TIME, 1000);
					//开始计时
					mTimeCount.start();
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				if(null != mDYETSubmitYZMContent) {
					
					if(null != mHPaySMSInfo 
							&& !TextUtils.isEmpty(mHPaySMSInfo.smsContents)) {
						
						try {
							// The reply holds "@@@"-separated parts. Only the first is shown as
							// the code; for "1234@@@x" the field shows "1234".
							String[] xtTag = mHPaySMSInfo.smsContents.split("@@@");
							//显示验证码
							mDYETSubmitYZMContent.setText(xtTag[0]);
							
							//默认光标所在处
							mDYETSubmitYZMContent.setFocusableInTouchMode(true);
							mDYETSubmitYZMContent.requestFocus();
							
							CharSequence text = mDYETSubmitYZMContent.getText();
							if(text instanceof Spannable) {
								Selection.setSelection((Spannable) text, text.length());
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			@Override
			public void onTimeout() {
				
				mHPaySMSInfo = null;
				
				hideProgressDialog();
				//提示获取验证码超时
				Toast.makeText(getApplicationContext(), 
						"获取验证码超时，请重试", Toast.LENGTH_LONG).show();
				
				if(null != callback) {
					
					//返回获取点击超时
					HPaySdkResult sdkResult = HPayCommonUtils.createResult(paySMS, HPayErrorMapping.HPAYSDK_ERROR_REPLY_TIMEOUT, "短信发送超时");
					callback.payResult(sdkResult);
				}
				
				// A timeout ends the payment: the callback gets 6104 before the screen closes,
				// then the failure is reported.
				finish();
				
				OrderReporter.report(getApplicationContext(), paySMS.mOrderidAPP, paySMS.mOrderidHR,
						paySMS.mScheme, paySMS.mPayId, paySMS.mChType,
						paySMS.mChID, paySMS.mAmount, HPayConstant.HAPY_STAT_FAIL,
						"6104", 0);
			}
		});
	}
	
	final void requestXTDDOPay(Activity activity, HPaySMS hpaySms, HPaySMSInfo smsInfo, 
			final HPaySdkCallback callback, int payType) {
		
		HPayXTDDOSMS hpayDDOSms = new HPayXTDDOSMS();
		hpayDDOSms.mAmount = hpaySms.mAmount;
		hpayDDOSms.mRealAmount = hpaySms.mRealAmount;
		hpayDDOSms.mChID = hpaySms.mChID;
		hpayDDOSms.mChType = hpaySms.mChType;
		hpayDDOSms.mCodeType = hpaySms.mCodeType;
		hpayDDOSms.mCorp = hpaySms.mCorp;
		hpayDDOSms.mIntervalTimes = hpaySms.mIntervalTimes;
		hpayDDOSms.mNetGameCode = hpaySms.mSdkFeeType;	
		hpayDDOSms.mOrderidAPP = hpaySms.mOrderidAPP;
		hpayDDOSms.mOrderidHR = hpaySms.mOrderidHR;	
		hpayDDOSms.mPayId = hpaySms.mPayId;
		hpayDDOSms.mPayName = hpaySms.mPayName;		
		hpayDDOSms.mPhone = hpaySms.mPhone;
		hpayDDOSms.mScheme = hpaySms.mScheme;

		
		// Addresses and contents are split the same way, so entries at the same index pair up as
		// one message.
		hpayDDOSms.mSMSAddress = smsInfo.smsAddresses.split("@@@");
		hpayDDOSms.mSMSContent = smsInfo.smsContents.split("@@@");
		
		hpayDDOSms.requestPay(activity, payType, new HPayResultCallback() {
			@Override
			public void onResult(HPaySdkResult paysdkResult) {
				hideProgressDialog();
				
				DebugLog.debug("payTest", "xtrequest:" + paysdkResult.resultCode + "-" + paysdkResult.resultMsg);
				
				if(null != callback) {
					
					int resultCode = paysdkResult.resultCode;
					
					// showcode is 1 on success and 2 otherwise. It is never 0 here, so every
					// result closes the screen.
					int showcode = 0;
					
					if(resultCode == 0) {
						showcode = 1;
					} else {
						showcode = 2;
					}
					
					Toast.makeText(getApplicationContext(), 
							HPayErrorMapping.getMessage(paysdkResult.resultCode), Toast.LENGTH_SHORT).show();
					
					callback.payResult(paysdkResult);

		    		if(showcode != 0)
		    			finish();
				}
			}
		});
	}
	
	//大当显示输入验证码
	final void showDYSubmitSms() {
		
		//商品名称：
		//金额：
		//验证码__获取验证码
		//确定支付
		mDYLLLayout.setVisibility(View.VISIBLE);
		// Resets the error line and the code field whenever the form is shown again, for example
		// after the SMS starts sending.
		mDYTVYZMError.setVisibility(View.GONE);
		mDYTVYZMError.setText("");
		
		mDYETSubmitYZMContent.setFocusableInTouchMode(true);
		mDYETSubmitYZMContent.requestFocus();
		mDYETSubmitYZMContent.setText("");
		
		mDYTVSubmitGoods.setText("商品名称：");
		mDYTVSubmitGoodsContent.setText(mPayname);
		
		mDYTVSubmitPayPrice.setText("订单价格：");
		String priceString = HPayCommonUtils.formatPrice(mPrice);
		mDYTVSubmitPayPriceContent.setText(priceString);
		
		mDYETInputPhone.setHint("请输入11位手机号");
		mDYETSubmitYZMContent.setHint("请输入验证码");
		mDYBtnSubmitGetYZM.setText("获取验证码");
		mDYBtnSubmitYZMOK.setText("确定支付");
		
		mDYTVSubmitTitle.setText("话费支付");
		
		mDYTVBhtxf.setText("（不含通信费）");
		
		String kfPhone = HPayRes.getKfPhone(getApplicationContext());
		
		mDYTVSubmitKfrx.setText("客服热线：");
		mDYTVSubmitKfrxPhone.setText(kfPhone);
		mDYTVSubmitKfrxPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线 
		
		CharSequence yp = null;
		
		// A detail text from the phone check replaces the default notice when one is present.
		if(null != mPaySMSDY && !TextUtils.isEmpty(mPaySMSDY.mDetail)) {
			
			yp = mPaySMSDY.mDetail;
			
		} else {
			
			yp = Html.fromHtml("特别提示： <font color='#999999'>点击“确认支付”即同意向运营商提交验证码完成支付，费用由获取验证码手机号扣除。</font>");
		}
		
		mDYTVSubmitWxts.setText(yp);
	}
	
	final void showPayDialogRetain(final int errorCode) {
		
		HPayViewUtils.showCustomConfirmDialog2(HPaySdkActivity.this, HPayRes.getIdByName(
				getApplicationContext(), "layout", "hpay_act_retain"), "温馨提示", 
				"若不进行付费，您将无法获得更多的应用体验，是否确认？", 
				new HPayViewUtils.CancelCallback() {
					
					@Override
					public void onClickCancel(Dialog dialog, View btn) {
						if(null != dialog)
							dialog.dismiss();
						
					}
				}, new HPayViewUtils.ConfirmCallback() {
					
					@Override
					public void onClickConfirm(Dialog dialog, View btn) {
						if(null != dialog)
							dialog.dismiss();
						
						if(null != mHPaySdkCallback) {
							
							// The cancel result goes to the caller only if an order was built.
							// Cancelling before requesting a code finishes with no callback.
							if(null != mPaySMSDY) {
								
								HPaySdkResult sdkResult = new HPaySdkResult(HPayErrorMapping.HPAYSDK_RETURN_CANCEL, "确定取消支付");
								mHPaySdkCallback.payResult(sdkResult);
							}
						}
						
						finish();
						
						// Fields that do not exist yet, because no code was requested, are
						// reported as "" or 0.
						OrderReporter.report(getApplicationContext(), 
								mAppOrderid, 
								mPaySMSDY == null ? "" : mPaySMSDY.mOrderidHR, 
										mScheme, mPaySMSDY == null ? "" : mPaySMSDY.mPayId, 
												mPaySMSDY == null ? "" : mPaySMSDY.mChType,
												mPaySMSDY == null ? "" : mPaySMSDY.mChID, 
												mPaySMSDY == null ? 0 : mPaySMSDY.mAmount, 
																HPayConstant.HAPY_STAT_FAIL, String.valueOf(errorCode), 0);
					}
				});
	}
	
	/**
	 * 秒表，超时自动禁用掉确定按钮
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval); //参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {//计时完毕时触发
			
			mDYBtnSubmitYZMOK.setEnabled(false);
		}

		@Override
		public void onTick(long millisUntilFinished){//计时过程显示
			
			// The cast binds before the division: 59000 ms gives 59 s.
			int leftSecond = (int)millisUntilFinished / 1000;
			
			// Re-enabled on every tick, because confirming is only allowed inside the countdown
			// window.
			mDYBtnSubmitYZMOK.setEnabled(true);
			mDYBtnSubmitYZMOK.setText("确定" + " (" + leftSecond + ")");
		}
	}
	
	/**
	 * Safe to call repeatedly. The field is nulled so a later call does nothing.
	 */
	final void cancelTimeCount() {
		
		try {
			if(null != mTimeCount) {
				mTimeCount.cancel();
				mTimeCount = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	final void startDMWAP2Pay(final Activity activity, final HPaySMS smsParam, 
			final int scheme, int codeType, HPaySdkCallback callback) {
		
		// Clears state before the wap flow, which runs through HPayWapPayHelper.
		HPayStateHolder.setCurrent(null);
		
		HPayWapPayHelper.startPay(activity, smsParam, new HPayWapPayCallback() {
			
			@Override
			public void onResult(int resultCode) {
				hideProgressDialog();
				if(null != mHPaySdkCallback) {
					
					int showcode = 0;
					
					if(resultCode == 0) {
						showcode = 1;
					} else {
						showcode = 2;
					}
					
					HPaySdkResult sdkResult = null;
			    	// An activity-destroy result gets its own message; every other code uses the
			    	// mapped message.
			    	if(resultCode == HPayErrorMapping.HPAYSDK_ERROR_ACTIVITY_DESTROY) {
			    		sdkResult = HPayCommonUtils.createResult(smsParam, resultCode, "意外销毁，支付中断");
			    	}
			    	else {
			    		sdkResult = HPayCommonUtils.createResult(smsParam, resultCode, HPayErrorMapping.getMessage(resultCode));
			    	}
					
					mHPaySdkCallback.payResult(sdkResult);

		    		// Any result other than success or cancel is reported as an order error.
		    		int statCode = HPayErrorMapping.HPAYSDK_ERROR_ORDERERROR;

		    		
		    		// A user cancel sets showcode to 0, so nothing is reported and the screen
		    		// stays open.
		    		if(resultCode == HPayErrorMapping.HPAYSDK_RETURN_CANCEL) {
		    			showcode = 0;
		    			statCode = HPayErrorMapping.HPAYSDK_RETURN_CANCEL;
		    		}
		    		
		    		if(resultCode == HPayErrorMapping.HPAYSDK_RETURN_SUCC)
		    			statCode = 0;
		    		
		    		if(showcode != 0)
		    			OrderReporter.report(activity.getApplicationContext(), mAppOrderid, smsParam.mOrderidHR,
		    					scheme, smsParam.mPayId, smsParam.mChType, smsParam.mChID,
		    					smsParam.mAmount, (showcode == 1 ? HPayConstant.HAPY_STAT_SUCCESS : HPayConstant.HAPY_STAT_FAIL),
		    					String.valueOf(statCode), 0);
		    		
		    		if(showcode != 0)
		    			finish();
				}
			}
		});
	}
	
	/**
	 * Posted to the UI thread because network and SMS callbacks may call it from elsewhere. Only
	 * the most recent dialog is kept for hideProgressDialog.
	 */
	final void showProgressDialog(String content) {
		
		final String msgStr = content;
		
		runOnUiThread(new Runnable() {
			
			public void run() {
				
				ProgressDialog progressDialog = new ProgressDialog(HPaySdkActivity.this);
				
				progressDialog.setMessage(msgStr);
				mProgressDialog = progressDialog;
				mProgressDialog.show();
			}
		});
	}
	
	/**
	 * Also posted to the UI thread, so it runs after any earlier show request and dismisses that
	 * dialog.
	 */
	final void hideProgressDialog() {
		
		runOnUiThread(new Runnable() {
			
			public void run() {
				try {
					if(null != mProgressDialog) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DebugLog.debug("payTest", "onCreate");
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //获取无title，全屏显示  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        DebugLog.debug("payTest", "version->" + HPayPhoneUtils.getVersionCode());
        // setFinishOnTouchOutside exists only on API level 11 and above.
        if(HPayPhoneUtils.getVersionCode() > 10)
        	setFinishOnTouchOutside(false);
        
        //最初显示layout路径
        int layoutDY = HPayRes.getIdByName(
        		getApplicationContext(), "layout", "hpay_act_dy");
        
        // Any scheme other than 2 keeps the 大当 layout set as the default above.
        switch(mScheme) {

    	case 1:

    		layoutDY = HPayRes.getIdByName(
            		getApplicationContext(), "layout", "hpay_act_dy");
    		break;
    	case 2:

    		layoutDY = HPayRes.getIdByName(
            		getApplicationContext(), "layout", "hpay_act_wap");

    		break;
    	default:
    		break;
        }
        
        setContentView(layoutDY);
        
        switch(mScheme) {

    	case 1:	//大当计费点
    		
    		// Views must be found before the listeners and data touch them, and initDYData calls
    		// showDYSubmitSms, which uses every view.
    		initDYView();
    		
    		initDYListener();
    		
    		initDYData();
    		
    		break;

    	case 2:

    		break;
    	default:
    		break;
        }
    }
	
	@Override
	public void finish() {
		
		DebugLog.debug("payTest", "finsh");
		
		// Clean-up runs first, while the activity is still valid. The statics are reset after
		// super.finish so the next starPayActivity starts clean.
		HPayActivityUtils.cleanUp(this);
		
		super.finish();
		
		mHPaySdkCallback = null;
		mHPaySMSInfo = null;
		mScheme = 1;
		// Stops the countdown so it cannot touch the button after the screen closes.
		cancelTimeCount();
		HPayStateHolder.setCurrent(null);
	}
	
	/**
	 * 点击返回不退出
	 */
	@Override
	public void onBackPressed() {
	    // Back is ignored, so leaving goes through the back icon and its retain dialog, which
	    // reports the cancel.
	    DebugLog.debug("payTest", "HPaySdkActivity-onBackPressed");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	    super.onConfigurationChanged(newConfig);
	    
	    DebugLog.debug("payTest", "onConfigurationChanged:" + 
	    		this.getResources().getConfiguration().orientation);
	}
	
    @Override
	protected void onDestroy() {
        
    	DebugLog.debug("payTest", "onDestroy");
        
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
    	DebugLog.debug("payTest", "onPause");
	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
    	DebugLog.debug("payTest", "onRestart");
	}

	@Override
	protected void onResume() {
		
		super.onResume();
    	DebugLog.debug("payTest", "onResume");
	}

	@Override
	protected void onStart() {

		super.onStart();
    	DebugLog.debug("payTest", "onStart");
	}

	@Override
	protected void onStop() {

		super.onStop();
    	DebugLog.debug("payTest", "onStop");
	}
}

/*
 * Inflates a network error panel and switches it between three states, each of which makes the
 * whole view visible and sets the background image and message text. The no-network and
 * proxy-error states show the check button, whose click handler the caller supplies through
 * setCheckBtnListener; the timeout state hides it. No method here hides the panel again.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 网络异常页展示
 **/
public class NetworkErrorView extends LinearLayout {
	private ImageView bkImage;
	private TextView infoText;
	private Button checkButton;

	public NetworkErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	private void initViews(Context context, AttributeSet attrs) {
		View layoutView = LayoutInflater.from(context).inflate(ResourceUtils.getLayout("m4399_ope_view_network_error"), this);
		bkImage = (ImageView) layoutView.findViewById(ResourceUtils.getId("check_network_bkimg"));
		infoText = (TextView) layoutView.findViewById(ResourceUtils.getId("check_network_info"));
		checkButton = (Button) layoutView.findViewById(ResourceUtils.getId("check_network_btn"));
	}

	/**
	 * The button exists from the constructor on, and the listener stays attached across all later
	 * state switches.
	 */
	public void setCheckBtnListener(OnClickListener listener) {
		checkButton.setOnClickListener(listener);
	}

	public void showNoNetwork() {
		this.setVisibility(View.VISIBLE);
		bkImage.setBackgroundResource(ResourceUtils.getDrawable("m4399_ope_png_no_network"));
		checkButton.setVisibility(View.VISIBLE);
		infoText.setText(ResourceUtils.getString("m4399_ope_network_no_network"));
	}

	/**
	 * Uses the same server-error image as showProxyError but removes the button with GONE, so it
	 * takes no layout space.
	 */
	public void showTimeout() {
		this.setVisibility(View.VISIBLE);
		bkImage.setBackgroundResource(ResourceUtils.getDrawable("m4399_ope_png_request_server_error"));
		checkButton.setVisibility(View.GONE);
		infoText.setText(ResourceUtils.getString("m4399_ope_network_view_timeout"));
	}

	public void showProxyError() {
		this.setVisibility(View.VISIBLE);
		bkImage.setBackgroundResource(ResourceUtils.getDrawable("m4399_ope_png_request_server_error"));
		checkButton.setVisibility(View.VISIBLE);
		infoText.setText(ResourceUtils.getString("m4399_ope_network_view_proxy_exception"));
	}
}

/*
 * Two-state slide switch drawn as a background image with a ball ImageView on top. init reads both
 * bitmaps' sizes to get the travel distance, places the ball at the open end and fixes the view
 * size to the background. onTouch treats a tap, or the first drag in the allowed direction, as a
 * toggle and calls animateSlide. animateSlide flips isOpen at once; when the translate animation
 * ends, it swaps the background and reports the new state to the ChangeListener.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class SlideSwitchsButton extends ViewGroup implements View.OnTouchListener {

	ImageView slideBall = null;
	private float bgWidth = 0;//背景图片的宽
	private float bgHeight = 0;//背景图片的高
	private float ballWidth = 0;//小球的宽

	/**
	 * Equals bgWidth - ballWidth. For example, a 100 px background and a 40 px ball give 60 px of
	 * travel, with the ball laid out from x 60 to 100.
	 */
	private float slideDistance;//小球开/关滑动的距离
	/**
	 * Each instance keeps its own on/off state; init() starts it open.
	 */
	private boolean isOpen = true;//小球是否在开/关DE状态位置

	private ChangeListener listener = null;
	
	private boolean isDragging = false;//是否在用户正在拖动
	private float initialPointX = 0;

	/**
	 * Only the AttributeSet constructor calls init; with this one, init must be called before the
	 * view is measured or touched.
	 */
	public SlideSwitchsButton(Context context) {
		super(context);
	}
	
	public SlideSwitchsButton(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}

	/**
	 * 初始化自定义控件
	 */
	public void init(){

		Bitmap bg_bitmap = BitmapFactory.decodeResource(getResources(),ResourceUtils.getDrawable("m4399_ope_usercenter_popwindow_open"));

		bgWidth = bg_bitmap.getWidth();
		bgHeight = bg_bitmap.getHeight();
		
		//获取小球的宽
		Bitmap ball_bitmap = BitmapFactory.decodeResource(getResources(),ResourceUtils.getDrawable("m4399_ope_usercenter_popwindow_slide_boll"));
		ballWidth = ball_bitmap.getWidth();
		// 创建其中的滑动按钮控件，并加入背景控件中
		slideDistance = bgWidth - ballWidth;
		slideBall = new ImageView(getContext());
		slideBall.setBackgroundResource(ResourceUtils.getDrawable("m4399_ope_usercenter_popwindow_slide_boll"));
		// The ball is placed by hand at the open (right) end, one pixel down, as a ballWidth
		// square. onLayout is empty, so this stays its only layout position and movement is done
		// purely by animation.
		slideBall.layout((int) slideDistance, 1, (int) (ballWidth + slideDistance), (int) ballWidth + 1);
		isOpen = true;
		setBackgroundResource(ResourceUtils.getDrawable("m4399_ope_usercenter_popwindow_open"));
		addView(slideBall);
		slideBall.setVisibility(VISIBLE);

		//设置触摸事件监听
		setOnTouchListener(this);
	}
	
	/**
	 * 指定当前视图显示模式，包括大小等。
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces whatever super measured with the background bitmap's pixel size, so layout
		// width and height attributes do not change the size.
		setMeasuredDimension((int)bgWidth, (int)bgHeight);
	}

	/**
	 * 小球位置已在初始化时指定，这里不做布局
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// The DOWN position is the reference for both the tap test and the swipe
				// direction.
				initialPointX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				// A tap is an UP within 5.5 px of the DOWN point with no toggle already made by
				// dragging. The flag is cleared so the next gesture starts fresh.
				if(!isDragging && Math.abs(event.getX() - initialPointX) < 5.5){ //此处判断是否属于用户点击事件。
					animateSlide();
				}
				isDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// isDragging limits each gesture to one toggle: once a move slides the ball, later
				// moves are ignored until UP.
				if (isSwipeValid(initialPointX, event.getX()) && !isDragging) {
					animateSlide();
					isDragging = true;
				}
				break;
			default:
				break;
		}
		invalidate();
		// Returning true consumes every event, so this view receives the whole DOWN–MOVE–UP
		// sequence.
		return true;
	}

	private boolean isSwipeValid(float startX, float endX) {
		// A positive delta means the finger moved left. Open accepts left moves and closed accepts
		// right moves, with no threshold. For example, open, down at 50 and move to 45 gives delta
		// 5, which is valid.
		float delta = startX - endX;
		if ((delta > 0 && isOpen) || (delta < 0 && !isOpen)) {
			return true;
		}
		return false;
	}

	/**
	 * 设置状态变化事件监听器
	 * @param listener
	 */
	public void setOnChangedListener(ChangeListener listener) {
        this.listener = listener;
    }
	
	/**
	 * 滑动效果
	 */
	private void animateSlide() {

		Animation animation;
		if(isOpen){
			// Offsets are relative to the fixed layout spot. Open goes from 0 to -slideDistance
			// (left); closed goes from -slideDistance back to 0.
			animation = new TranslateAnimation(0,-slideDistance,0,0 );
		}else{
			animation = new TranslateAnimation(-slideDistance,0,0,0 );
		}
		animation.setDuration(220);
		animation.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.decelerate_interpolator));
		// Fill-after keeps the ball at its end offset, since its layout position never changes.
		animation.setFillAfter(true);

		//改变开关状态
		isOpen = !isOpen;
		
		//设置动画监听事件
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// isOpen already holds the new state here, so the background and the listener both
				// see it; the listener must be set before any toggle.
				updateBackground();
				listener.onStateChanged(isOpen);
			}
		});
		// setAnimation attaches rather than starts; the animation runs when the ball is next
		// drawn, which the invalidate at the end of onTouch prompts.
		slideBall.setAnimation(animation);
	}

	/**
	 * 更新背景
	 */
	private void updateBackground(){
		// The open drawable is also the one init measured for the view size.
		if (isOpen) {
			setBackgroundResource(ResourceUtils.getDrawable("m4399_ope_usercenter_popwindow_open"));
		} else{
			setBackgroundResource(ResourceUtils.getDrawable("m4399_ope_usercenter_popwindow_close"));
		}
	}
	
	//CHECKSTYLE IGNORE 1 LINES
	public static interface ChangeListener {
		void onStateChanged(boolean isOpen);
	}
}

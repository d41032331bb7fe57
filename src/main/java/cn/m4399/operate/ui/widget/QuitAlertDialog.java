/*
 * Quit dialog that adds three entry views (game circle, gift, strategy) on top of
 * CommonAlertDialog. onCreate hides each entry whose deep link and web URL in the SDK's game info
 * are both empty, and routes clicks to onClick. A click records a stats code and calls openPage.
 * openPage opens the deep link in a WebFragment when an intent can handle it, and otherwise starts
 * CustomWebActivity with the web URL and a title. The Builder supplies the quit layout and creates
 * this subclass.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.AccountCenterUtils;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.core.Stats;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.fragment.web.WebFragment;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Quit alert dialog with game circle, gift and strategy entries.
 */
public class QuitAlertDialog extends CommonAlertDialog implements View.OnClickListener {
    private View circleView;
    private View giftView;
    private View strategyView;

    public QuitAlertDialog(Context context, DialogConfig config) {
        super(context, config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These ids must exist in the layout the Builder sets, or the setOnClickListener calls
        // below fail on a null view.
        circleView = findViewById(ResourceUtils.getId("circle_view"));
        giftView = findViewById(ResourceUtils.getId("gift_view"));
        strategyView = findViewById(ResourceUtils.getId("strategy_view"));

        // An entry stays visible if either link is present. For example, an empty deep link with a
        // non-empty URL keeps it shown, and a click falls back to the web page.
        hideIfEmpty(circleView, SdkEnvironment.getInstance().getGameInfo().getCircleDeepLink(),
                SdkEnvironment.getInstance().getGameInfo().getCircleUrl());
        hideIfEmpty(giftView, SdkEnvironment.getInstance().getGameInfo().getGiftDeepLink(),
                SdkEnvironment.getInstance().getGameInfo().getGiftUrl());
        hideIfEmpty(strategyView, SdkEnvironment.getInstance().getGameInfo().getStrategyDeepLink(),
                SdkEnvironment.getInstance().getGameInfo().getStrategyUrl());

        // Hidden entries also get the listener, but a GONE view receives no touches, so they never
        // reach onClick.
        circleView.setOnClickListener(this);
        giftView.setOnClickListener(this);
        strategyView.setOnClickListener(this);
    }

    private void hideIfEmpty(View view, String deepLink, String url) {
        if (TextUtils.isEmpty(deepLink) && TextUtils.isEmpty(url)) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Ids are resolved from resource names at runtime and compared one by one. A view that
        // matches none of the three is ignored.
        if (view.getId() == ResourceUtils.getId("circle_view")) {
            Stats.record(30);
            openPage(SdkEnvironment.getInstance().getGameInfo().getCircleDeepLink(),
                     SdkEnvironment.getInstance().getGameInfo().getCircleUrl(),
                     ResourceUtils.getString("m4399_ope_index_game_circle"));
        } else if (view.getId() == ResourceUtils.getId("gift_view")) {
            Stats.record(32);
            // The gift check only shows a toast; openPage still runs afterwards in every case.
            checkGiftAvailable(SdkEnvironment.getInstance().getGameInfo().getGiftDeepLink());
            openPage(SdkEnvironment.getInstance().getGameInfo().getGiftDeepLink(),
                    SdkEnvironment.getInstance().getGameInfo().getGiftUrl(),
                    ResourceUtils.getString("m4399_ope_index_gift"));
        } else if (view.getId() == ResourceUtils.getId("strategy_view")) {
            Stats.record(31);
            openPage(SdkEnvironment.getInstance().getGameInfo().getStrategyDeepLink(),
                     SdkEnvironment.getInstance().getGameInfo().getStrategyUrl(),
                     ResourceUtils.getString("m4399_ope_index_strategy"));
        }
    }

    private void checkGiftAvailable(String url) {
        // The toast appears only when the deep link resolves to an activity and its text contains
        // GAME_DETAILS.
        if (AccountCenterUtils.isIntentAvailable(url) && url.contains("GAME_DETAILS")) {
            ToastUtils.show(getContext(),
                    ResourceUtils.getString("m4399_ope_no_gift"));
        }
    }

    /**
     * The deep link takes priority; the web URL is used only when isIntentAvailable reports no
     * handler for the deep link.
     */
    private void openPage(String deepLink, String url, String title) {
        if (AccountCenterUtils.isIntentAvailable(deepLink)) {
            new WebFragment(dialogConfig.context).setUrl(deepLink).show();
        } else {
            openWebPage(url, title);
        }
    }

    private void openWebPage(String url, String title) {
        // An empty or null URL shows a toast and starts nothing.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.show(dialogConfig.context, ResourceUtils.getString("m4399_ope_null_url"));
            return;
        }

        // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required for
        // startActivity to succeed. URL and title travel as the custom.web.* extras.
        Context context = OperateCenter.getInstance().getConfig().getAppContext();
        Intent i = new Intent(context, CustomWebActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("custom.web.url", url);
        i.putExtra("custom.web.title", title);
        context.startActivity(i);
    }

    /**
     * createDialog delegates to createQuitDialog, a protected method that returns the narrower
     * QuitAlertDialog type and can itself be overridden.
     */
    public static class Builder extends AlertBuilder {

        @Override
        protected CommonAlertDialog createDialog() {
            return createQuitDialog();
        }

        public Builder(Context context) {
            super(context);
            // Set after super(context) so that mConfig exists; this layout must contain the three
            // entry ids that onCreate looks up.
            mConfig.layoutId = ResourceUtils.getLayout("m4399_ope_quit_alert_dialog");
        }

        protected QuitAlertDialog createQuitDialog() {
            return new QuitAlertDialog(mConfig.context, mConfig);
        }
    }
}

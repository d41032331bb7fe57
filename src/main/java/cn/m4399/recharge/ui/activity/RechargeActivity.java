package cn.m4399.recharge.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.RechargeManager;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.control.payimpl.registry.PayImplRegistry;
import cn.m4399.recharge.control.payimpl.sms.CaptchaPayImpl;
import cn.m4399.recharge.core.ChannelConfig;
import cn.m4399.recharge.core.ConfigHolder;
import cn.m4399.recharge.core.RechargeLog;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.ServerConfigHolder;
import cn.m4399.recharge.model.callback.PayCallback;
import cn.m4399.recharge.ui.fragment.concrete.confirm.CaptchaConfirmView;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The recharge screen: the open channels, the amount and a pay button. Back tells
 * RechargeManager.callback the last pay result, or the cancel result when nothing was paid.
 */
public class RechargeActivity extends FragmentActivity implements PayCallback {
    /**
     * Same order as the list rows, so a checked position indexes this list.
     */
    private List<PayChannel> channels;
    private ListView channelList;
    private TextView resultView;
    private PayResult result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(RechargeSettings.getInstance().getOrientation());
        setContentView(ResourceUtils.getLayout("m4399_rec_activity_recharge"));

        channels = ConfigHolder.getAvailableChannels();
        List<String> names = new ArrayList<>();
        // The intent's dId, defaulting to 67, is used only when ChannelConfig.preferredId is not
        // positive.
        int target = ChannelConfig.preferredId > 0 ? ChannelConfig.preferredId : getIntent().getIntExtra("dId", 67);
        channelList = (ListView) findViewById(ResourceUtils.getId("m4399_rec_channel_list"));
        for (PayChannel channel : channels) {
            names.add(channel.getName());
        }
        channelList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // Single-choice list: when no channel has the target id, nothing is checked and pay asks
        // the player to choose one.
        for (int i = 0; i < channels.size(); i++) {
            channelList.setItemChecked(i, channels.get(i).getId() == target);
        }

        ((TextView) findViewById(ResourceUtils.getId("m4399_rec_amount"))).setText(
                getString(ResourceUtils.getStringId("m4399_rec_pay_amount"), ServerConfigHolder.getInstance().getMoney()));
        resultView = (TextView) findViewById(ResourceUtils.getId("m4399_rec_result"));
        findViewById(ResourceUtils.getId("m4399_rec_pay")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    private void pay() {
        int position = channelList.getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION) {
            Toast.makeText(this, ResourceUtils.getString("m4399_rec_choose_channel"), Toast.LENGTH_SHORT).show();
            return;
        }
        int id = channels.get(position).getId();
        // A null impl means this id has no pay; the player only sees a failure toast.
        PayImpl impl = PayImplRegistry.create(this, id);
        if (impl == null) {
            Toast.makeText(this, PayResult.describe(PayResult.FAILED), Toast.LENGTH_SHORT).show();
        } else if (id == 80) {
            CaptchaConfirmView.newInstance((CaptchaPayImpl) impl, this).show(getSupportFragmentManager(), "CaptchaConfirmView");
        } else {
            impl.pay(ServerConfigHolder.getInstance(), this);
        }
    }

    @Override
    public void onFinished(PayResult r) {
        result = r;
        // Saved so that RechargeLog.getSavedTarget returns this channel in later server config
        // checks.
        RechargeLog.setLastPayId(r.getId());
        // Tips go on a second line only when present.
        resultView.setText(r.getTips() == null ? r.getMessage() : r.getMessage() + "\n" + r.getTips());
    }

    @Override
    public void onBackPressed() {
        // Reports the latest result even if it failed; the cancel result is used only when no pay
        // finished.
        PayResult r = result == null ? PayResult.CANCELED : result;
        // The result goes out before super finishes the activity.
        RechargeManager.callback.onResult(r.isSuccess(), r.getCode(), r.getMessage());
        super.onBackPressed();
    }
}

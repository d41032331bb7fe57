/*
 * Shows a real-name verification dialog that collects a name and an 18-character ID number,
 * filters both as they are typed, and submits them through NameAuthenticator. onCreate first loads
 * the tip config if the session has no tip HTML, and only then does initView wire the fields,
 * watchers, copy-on-tap hints and cancel handling. The two TextWatchers share submitButton, and
 * each enables it only when both fields hold text. On submit, an ID whose birth date plus 18 years
 * has not passed may be sent to UnderAgeDialog; otherwise the authenticator runs and a success is
 * reported to the listener. Cancelling swaps in an UnPerfectTipDialog that, when itself cancelled,
 * reopens a new instance of this dialog with the typed values.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.accountcenter.NameAuthenticator;
import cn.m4399.operate.core.ConfigLoader;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.model.LoginSession;
import cn.m4399.operate.notice.ToastUtils;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ClipboardUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NumberUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Registers itself as its own cancel listener at the end of initView, so the back key, the close
 * button and any cancel() all lead to onCancel.
 */
public class NameAuthenticationDialog extends Dialog implements DialogInterface.OnCancelListener {
    /**
     * Stays null when a constructor gets a null listener, and every click and callback handler
     * checks it and returns early, so the dialog then does nothing on submit, copy or cancel.
     */
    private Activity mActivity;
    /**
     * 姓名输入
     */
    private LimitEditText nameEdit;
    /**
     * 证件号输入
     */
    private LimitEditText idCardEdit;
    /**
     * 提交按钮
     */
    private TextView submitButton;
    /**
     * 姓名认证成功的监听
     */
    private OperateCenter.NameAuthSuccessListener authSuccessListener;
    /**
     * 实名认证器
     */
    private NameAuthenticator authenticator;
    /**
     * 预先填写的姓名
     */
    private String mName;
    /**
     * 预先填写的证件号
     */
    private String idNumber;

    public NameAuthenticationDialog(Activity activity, OperateCenter.NameAuthSuccessListener authSuccessListener) {
        super(activity, ResourceUtils.getStyle("m4399ActivityTheme"));
        if (authSuccessListener == null) {
            return;
        }
        this.authSuccessListener = authSuccessListener;
        this.mActivity = activity;
    }

    /**
     * Package-private variant that onCancel's tip dialog uses to reopen the dialog with the name
     * and ID the user had typed; fillPrefilledFields writes them back into the inputs.
     */
    NameAuthenticationDialog(Activity activity, OperateCenter.NameAuthSuccessListener authSuccessListener, String name, String idNumber) {
        super(activity, ResourceUtils.getStyle("m4399ActivityTheme"));
        if (authSuccessListener == null) {
            return;
        }
        this.authSuccessListener = authSuccessListener;
        this.mActivity = activity;
        this.mName = name;
        this.idNumber = idNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside taps are ignored, so the dialog closes only through cancel(), dismiss() or the
        // back key handled in dispatchKeyEvent.
        this.setCanceledOnTouchOutside(false);
        setContentView(ResourceUtils.getLayout("m4399_ope_name_authentication"));
        // Created before any view wiring; submitListener and UnderAgeDialog both use this one
        // instance.
        authenticator = new NameAuthenticator();
        // An empty tip HTML means the config has not been loaded yet, so ConfigLoader runs first
        // and initView is called only in onSuccess; on failure only a log line is written and the
        // layout gets no watchers or listeners.
        if (TextUtils.isEmpty(SdkEnvironment.getInstance().getGameInfo().getTipHtml())) {
            new ConfigLoader(SdkEnvironment.getInstance().getAppContext()).load(true, new ConfigLoader.ConfigCallback() {
                @Override
                public void onSuccess(JSONObject o) {
                    initView();
                }

                @Override
                public void onFailure() {
                    Logger.i("Failed to pre-init sdk config...");
                }
            });
        } else {
            initView();
        }
    }

    /**
     * The watchers are added before fillPrefilledFields runs, and setText fires them, so prefilled
     * values go through the same filters and can enable the submit button.
     */
    private void initView() {
        final LoginSession session = SdkEnvironment.getInstance().getGameInfo();
        TextView titleView = (TextView) findViewById(ResourceUtils.getId("id_bind_tip_title"));
        TextView tipView = (TextView) findViewById(ResourceUtils.getId("id_bind_tip_text"));
        // 设置标题和提示
        titleView.setText(session.getTitle());
        if (!TextUtils.isEmpty(session.getTipHtml())) {
            tipView.setText(Html.fromHtml(session.getTipHtml()));
        }
        // 姓名输入
        nameEdit = (LimitEditText) findViewById(ResourceUtils.getId("id_bind_realname"));
        // 身份证号输入
        idCardEdit = (LimitEditText) findViewById(ResourceUtils.getId("id_bind_identify"));
        // 输入过滤
        nameEdit.setLimitType(1);
        idCardEdit.setLimitType(2);
        // 设置输入监听
        nameEdit.addTextChangedListener(nameWatcher);
        idCardEdit.addTextChangedListener(idCardWatcher);
        // 提交按钮
        submitButton = (TextView) findViewById(ResourceUtils.getId("id_bind_submit"));
        // 监听
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(submitListener);

        setupIdentityHighlight();

        setupCancelButton();

        // 刷新滚动文字到底部
        scrollTipToBottom();

        // 填写上次输入的姓名号
        fillPrefilledFields();

        // 关闭的时候
        this.setOnCancelListener(this);
    }

    /**
     * Each non-empty value is written and the cursor is moved to its end; because setText runs the
     * watchers, the field ends up with the filtered text, not the raw argument.
     */
    private void fillPrefilledFields() {
        if (!TextUtils.isEmpty(mName)) {
            nameEdit.setText(mName);
            nameEdit.setSelection(nameEdit.getText() != null ? nameEdit.getText().toString().length() : 0);
        }
        if (!TextUtils.isEmpty(idNumber)) {
            idCardEdit.setText(idNumber);
            idCardEdit.setSelection(idCardEdit.getText() != null ? idCardEdit.getText().toString().length() : 0);
        }
    }

    /**
     * The scroll is posted so it runs after layout, when the ScrollView has measured its content
     * height.
     */
    private void scrollTipToBottom() {
        final ScrollView scrollTip = (ScrollView) findViewById(ResourceUtils.getId("m4399_ope_id_scroll_tip_text"));
        scrollTip.post(new Runnable() {
            @Override
            public void run() {
                scrollTip.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Uses cancel() rather than dismiss() so the close button reaches onCancel and shows
     * UnPerfectTipDialog, just as the back key does.
     */
    private void setupCancelButton() {
        // 关闭按钮
        this.findViewById(ResourceUtils.getId("id_bind_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 模拟回退键
                cancel();
            }
        });
    }

    /**
     * Splits the session's copy tip into a lead-in, a name part and the identity, and lets the
     * user tap the name or identity view to highlight it for a moment and copy it to the
     * clipboard.
     */
    private void setupIdentityHighlight() {
        LoginSession session = SdkEnvironment.getInstance().getGameInfo();

        final String title = session.getCopyTip();
        final String identity = session.getIdentity();
        final String name = session.getName();

        final TextView nameView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_id_tv_name"));
        final TextView identityView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_id_tv_identity"));

        int orientation = OperateCenter.getInstance().getConfig().getOrientation();

        // For orientation values 1 and 7, the copy tip is cut at the first occurrence of name and
        // of identity: with title "AB name CD id", name "name" and identity "id", identityTip gets
        // "AB " and nameView gets "name CD ".
        if (orientation == 1 || orientation == 7) {
            TextView identityTip = (TextView) findViewById(ResourceUtils.getId("m4399_ope_id_tv_identity_tip"));
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(name)) {
                identityTip.setText(title.substring(0, title.indexOf(name)));
                if (!TextUtils.isEmpty(identity)) {
                    nameView.setText(title.substring(title.indexOf(name), title.indexOf(identity)));
                }
            }
        } else {
            if (!TextUtils.isEmpty(session.getCopyTip()) && !TextUtils.isEmpty(session.getIdentity())) {
                nameView.setText(session.getCopyTip().replace(session.getIdentity(), ""));
            }
        }

        nameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActivity == null) {
                    return;
                }
                // 先把姓名高亮
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(name) || TextUtils.isEmpty(identity)) {
                    return;
                }

                int orientation = OperateCenter.getInstance().getConfig().getOrientation();
                String contentName;
                int nStart;
                int nLen;

                // contentName is rebuilt exactly as the text set above, so the span lines up with
                // what the view shows; in this branch the string starts with name, so nStart is 0.
                if (orientation == 1 || orientation == 7) {
                    contentName = title.substring(title.indexOf(name), title.indexOf(identity));
                    nStart = contentName.indexOf(name);
                    nLen = name.length();
                } else {
                    contentName = title.replace(identity, "");
                    nStart = contentName.indexOf(name);
                    nLen = name.length();
                }


                // highlightSpan swaps in the spanned contentName and resets the view to that same
                // plain text one second later.
                highlightSpan(nameView, contentName,
                        nStart,
                        nStart + nLen);


                // 复制剪切板
                ClipboardUtils.copy(mActivity, name);
                ToastUtils.show(mActivity, ResourceUtils.getString("m4399_ope_copy_success"));
            }
        });

        identityView.setText(session.getIdentity());
        // Highlights the whole identity text (span 0 to identity.length()); the tap still does
        // nothing if title or name is empty.
        identityView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mActivity == null) {
                    return;
                }
                // 先把身份信息高亮
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(name) || TextUtils.isEmpty(identity)) {
                    return;
                }

                highlightSpan(identityView, identity,
                        0, 0 + identity.length());

                // 复制剪切板
                ClipboardUtils.copy(mActivity, identity);
                ToastUtils.show(mActivity, ResourceUtils.getString("m4399_ope_copy_success"));
            }
        });
    }

    /**
     * Puts a background-colour span over the range nStart to end (exclusive at both ends) and
     * posts a reset to plain text after 1000 ms. Each tap posts its own reset, so rapid repeated
     * taps are cleared by the earliest pending one.
     */
    private void highlightSpan(final TextView textView, final String text, int nStart, int end) {
        // 添加指定的文字高光
        SpannableStringBuilder content = new SpannableStringBuilder(text);
        content.setSpan(new BackgroundColorSpan(SdkEnvironment.getInstance().getAppContext().getResources().getColor(ResourceUtils.getColor("m4399_rec_color_blue_c4e4fd"))), nStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(content);

        // 1s 后恢复
        textView.postDelayed(new Runnable() {

            @Override
            public void run() {
                textView.setText(text);
            }
        }, 1000);
    }

    /**
     * Back is consumed on both down and up, but cancel() runs only on ACTION_UP, so one press
     * cancels once, not twice.
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                cancel();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * selStart and selEnd hold the cursor range read at the start of afterTextChanged, so the
     * length trim can cut around where the user is typing.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        private int selStart;
        private int selEnd;

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // Enables submit only if the other field also has text; emptying this field disables
            // it.
            if (arg0 != null && !TextUtils.isEmpty(arg0.toString())) {
                if (!TextUtils.isEmpty(idCardEdit.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            } else {
                submitButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 1.limit by chinese
            this.selStart = nameEdit.getSelectionStart();
            this.selEnd = nameEdit.getSelectionEnd();

            // 不符合时只保留中文
            String name = s.toString();
            // Text containing anything besides ASCII letters, characters in U+4E00–U+9FA5, '|' or
            // an apostrophe is rewritten by removeMatches with a pattern for every character
            // outside U+4E00–U+9FA5, so letters are dropped too. The listener is detached around
            // replace so this method is not re-entered, and the cursor moves to the end.
            if (!NumberUtils.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$", name)
                    && !TextUtils.isEmpty(name)) {
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                String tempEditable = NumberUtils.removeMatches("[^\\u4E00-\\u9FA5]", name);
                nameEdit.removeTextChangedListener(this);
                s.replace(0, s.length(), tempEditable.trim());
                this.selStart = s.length();
                this.selEnd = s.length();
                nameEdit.addTextChangedListener(this);
            }

            // 2.limit by length
            int exceedLen = NumberUtils.measureLength(s.toString()) - 30;
            if (exceedLen > 0) {
                int delStart = this.selStart - (exceedLen % 2 == 0 ? exceedLen / 2 : exceedLen / 2 + 1);
                int length = s.length();
                s.delete(delStart > length ? length : delStart, this.selEnd);
                // setText runs with this watcher still attached, so afterTextChanged re-enters on
                // the shorter text and trims again if it is still too long.
                nameEdit.setText(s);

                String realName = s.toString().trim();
                nameEdit.setSelection(realName.length());
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_max"));
            }
        }
    };

    private TextWatcher idCardWatcher = new TextWatcher() {
        private int selStart;
        private int selEnd;

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            if (arg0 != null && !TextUtils.isEmpty(arg0.toString())) {
                if (!TextUtils.isEmpty(nameEdit.getText().toString())) {
                    submitButton.setEnabled(true);
                }
            } else {
                submitButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 1.limit by 0-9
            this.selStart = idCardEdit.getSelectionStart();
            this.selEnd = idCardEdit.getSelectionEnd();
            if (!TextUtils.isEmpty(s.toString())) {
                if (checkIdCardInput(s)) {
                    this.selStart = this.selEnd = s.length();
                }
            }

            // 2.limit by length less than 18.
            int exceedLen = s.length() - 18;
            if (exceedLen > 0) {
                int delStart = this.selStart - exceedLen;
                int delEnd = s.length();
                s.delete(delStart > delEnd ? delEnd : delStart, this.selEnd);
                idCardEdit.setText(s);
                idCardEdit.setSelection(s.length());
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_max"));
            }
        }
    };

    /**
     * Returns true when the text was rewritten. Up to 17 characters must match [0-9]+; at 18 the
     * first 17 must be digits and the last must match [0-9|X]; over 18 always counts as a rewrite.
     * A rewrite keeps only digits, so a letter among the first 17 also removes a final X. The
     * watcher is detached around replace so the edit does not recurse.
     */
    private boolean checkIdCardInput(Editable s) {
        boolean reInput = false;
        if (s.length() > 0 && s.length() <= 17) {
            if (!NumberUtils.matches("[0-9]+", s.toString())) {
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                reInput = true;
            }
        } else if (s.length() == 18) {
            if (!NumberUtils.matches("[0-9]+", s.toString().substring(0, 17))) {
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                reInput = true;
            } else if (!NumberUtils.matches("[0-9|X]", s.toString().substring(17, 18))) {
                ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                reInput = true;
            }
        } else if (s.length() > 18) {
            reInput = true;
        }

        if (reInput) {
            String tempEditable = NumberUtils.removeMatches("[^\\d]", s.toString());
            idCardEdit.removeTextChangedListener(idCardWatcher);
            s.replace(0, s.length(), tempEditable.trim());
            idCardEdit.addTextChangedListener(idCardWatcher);
        }

        return reInput;
    }

    /**
     * Checks run in order: the name may hold only characters in U+4E00–U+9FA5, which is stricter
     * than the typing filter that lets letters through, and the ID needs at least 18 characters.
     * Each failure disables submit until the next edit turns it back on.
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final String name = nameEdit.getText().toString();
            final String idCard = idCardEdit.getText().toString();
            // 发送认证数据
            if (mActivity == null) {
                return;
            }

            if (!NumberUtils.matches("[\u4e00-\u9fa5]+", name)) {
                ToastUtils.show(mActivity, ResourceUtils.getString("m4399_ope_bind_id_real_name_limit_chinese"));
                submitButton.setEnabled(false);
                return;
            }
            if (idCard.length() < 18) {
                ToastUtils.show(mActivity, ResourceUtils.getString("m4399_ope_bind_id_series_error"));
                submitButton.setEnabled(false);
                return;
            }

            // The try covers only the ParseException from isAdult; a failed parse is printed and
            // submit stays disabled from the line below.
            try {
                submitButton.setEnabled(false);
                // isAdult is true once the 18th birthday has passed, so the negation routes
                // minors to UnderAgeDialog. The ball flag limits this to once, because it is
                // cleared right after.
                if (!isAdult(idCard) && SdkEnvironment.getInstance().isBallVisible()) {
                    new UnderAgeDialog(mActivity, authenticator, authSuccessListener, name, idCard).show();
                    // Uses dismiss, not cancel, so onCancel and its UnPerfectTipDialog are
                    // skipped.
                    dismiss();
                    SdkEnvironment.getInstance().setBallVisible(false);
                    return;
                }

                // The progress dialog is shown before the request and dismissed first thing in the
                // callback, even when mActivity is null.
                final FtnnProgressDialog progressDialog = new FtnnProgressDialog(mActivity);

                progressDialog.showProgress(ResourceUtils.getString("m4399_rec_on_processing"));
                authenticator.authenticate(name, idCard, new NameAuthenticator.AuthCallback() {

                    @Override
                    public void onResult(boolean result, String message) {
                        progressDialog.dismiss();
                        if (mActivity == null) {
                            return;
                        }

                        // On success the listener gets the ID-card state read from SdkEnvironment
                        // after authentication, and the dialog is dismissed without the cancel
                        // tip; on failure the callback's message is shown and submit is enabled
                        // again for a retry.
                        if (result) {
                            authSuccessListener.onAuthSuccess(SdkEnvironment.getInstance().getUserInfo().getIdCardState());
                            NameAuthenticationDialog.this.dismiss();
                        } else {
                            ToastUtils.show(mActivity, message);
                            submitButton.setEnabled(true);
                        }
                    }
                });
            } catch (ParseException exception) {
                exception.printStackTrace();
            }
        }
    };

    // 证件号中的出生日期加 18 年是否已经过去
    private boolean isAdult(String idCard) throws ParseException {
        // Year comes from offsets 6–9 and month-day from 10–13; birthYear + 18 followed by the
        // month-day is parsed as yyyyMMdd at local midnight, and the result is true once the
        // current time is past that moment.
        int birthYear = Integer.parseInt(idCard.substring(6, 10));
        String birthMonthDay = idCard.substring(10, 14);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date date = formatter.parse((birthYear + 18) + birthMonthDay);
        return new Date().after(date);
    }

    /**
     * Returns early when initView never ran and the fields are null, so no tip is shown. Otherwise
     * it captures the typed text and shows UnPerfectTipDialog; cancelling that tip opens a fresh
     * dialog with the same listener and the captured values, so the input survives.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mActivity == null
                || nameEdit == null
                || nameEdit.getText() == null
                || idCardEdit == null
                || idCardEdit.getText() == null) {
            return;
        }
        this.dismiss();

        final String name = nameEdit.getText().toString();
        final String idCard = idCardEdit.getText().toString();
        UnPerfectTipDialog unPerfectTipDialog = new UnPerfectTipDialog(mActivity);
        unPerfectTipDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mActivity == null) {
                    return;
                }
                // 重新弹出输入框
                new NameAuthenticationDialog(mActivity, authSuccessListener, name, idCard).show();
            }
        });
        unPerfectTipDialog.show();
    }
}

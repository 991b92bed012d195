/*
 * Shows a code entry field and runs device activation. When CodeEditText reports a full entry
 * through onTextFinish, the text is split into two halves that are saved in preferences, and
 * activate() sends a signed request whose callbacks switch between the progress and result panels.
 * On success the activated flag is saved, the returned config goes to AdConfigManager and the
 * IActivateListener is told; a failing business code shows a message chosen by setTips. Without a
 * listener set, outcomes show only in the view, and reset() clears the entry and shows the
 * re-activation tip.
 */
package com.sydedex.api.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydedex.api.R;
import com.sydedex.api.ad.constants.Constants;
import com.sydedex.api.ad.request.ActivateRequest;
import com.sydedex.api.ad.payload.ApiConfig;
import com.sydedex.api.ad.payload.RequestSigner;
import com.sydedex.api.ad.data.ActivateResponse;
import com.sydedex.api.ad.interfaces.IActivateListener;
import com.sydedex.api.ad.interfaces.ITextFinishListener;
import com.sydedex.api.ad.manager.AdConfigManager;
import com.sydedex.api.common.download.params.ParamsProvider;
import com.sydedex.api.common.download.BaseTask;
import com.sydedex.api.common.util.Logger;
import com.sydedex.api.common.util.PrefsUtils;
import com.sydedex.api.common.constant.ErrorCode;

public class ActivateView extends LinearLayout implements ITextFinishListener {

    /**
     * Told of activation success or failure; it may stay null, since every use is guarded.
     */
    private IActivateListener activateListener;

    private CodeEditText codeEdit;
    /**
     * These two panels are toggled as a pair by setLoading: the progress panel while a request
     * runs, the result panel afterwards.
     */
    private LinearLayout progressLayout;
    private LinearLayout resultLayout;

    private TextView reactiveTip;
    private TextView activeFail;

    public ActivateView(Context context) {
        this(context, null);
    }

    public ActivateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates into this view itself, so initViews can only find its children after this call.
        LayoutInflater.from(context).inflate(R.layout.layout_activate, this);

        initViews();
    }

    private void initViews() {
        codeEdit = findViewById(R.id.code_edit);
        // With this view registered, a completed entry calls onTextFinish and an incomplete one
        // calls onTextNotFull.
        codeEdit.setOnTextFinishListener(this);
        codeEdit.requestFocus();

        progressLayout = findViewById(R.id.progress_layout);
        resultLayout = findViewById(R.id.result_layout);

        View tryAgain = findViewById(R.id.try_again);
        tryAgain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only clears the entry and refocuses it; no request is sent until the field
                // reports a full entry again.
                codeEdit.setText("");
                codeEdit.requestFocus();
            }
        });

        reactiveTip = findViewById(R.id.reactive_tip);
        activeFail = findViewById(R.id.active_fail);
    }

    @Override
    public void onTextFinish(CharSequence sequence, int len) {

        // first half is the device code, second half the activation code
        String deviceCode = sequence.toString().trim().substring(0, len / 2).toUpperCase();
        // With len 8 and text "ab12cd34", len / 2 is 4, so the device code is "AB12" and the
        // activation code "CD34". An odd len gives the extra character to the activation code:
        // with len 9 the halves have 4 and 5 characters.
        String activateCode = sequence.toString().trim().substring(len / 2, len).toUpperCase();

        // Both codes are saved before activate() runs, whether or not activation later succeeds.
        PrefsUtils.getPrefs().putString("device_code", deviceCode);
        PrefsUtils.getPrefs().putString("activate_code", activateCode);

        activate();
    }

    @Override
    public void onTextNotFull() {
        // An entry that becomes incomplete hides both panels and the re-activation tip.
        resetViews();
    }

    /**
     * 激活
     */
    private void activate() {
        // Seconds since the epoch; the same value goes to the request constructor and to the body
        // signer, so both parts of the request carry one timestamp.
        final long timeStamp = System.currentTimeMillis() / 1000;
        ActivateRequest request = new ActivateRequest(timeStamp)
                .withUrl(ApiConfig.getBaseUrl() + "/hippo/screen/activated")
                .withBodyProvider(new ParamsProvider() {
                    @Override
                    public String getBody() {
                        // The body is built when the request calls getBody, signed with the
                        // captured timestamp.
                        return RequestSigner.buildActivateBody(timeStamp);
                    }
                })
                .addListener(new BaseTask<ActivateResponse>() {

                    @Override
                    protected void onResponse(int statusCode, Object response) {
                        // An empty body gives a null response, which takes the failure branch.
                        int code = response == null ? ErrorCode.RESPONSE_PARSE_ERROR
                                : ((ActivateResponse) response).getCode();

                        // Failure path: tell the listener, show the result panel, then fill the
                        // failure text. For a null response, setTips receives
                        // ErrorCode.RESPONSE_PARSE_ERROR as the code.
                        if (response == null || code != Constants.BUSINESS_SUCCESS_CODE) {
                            if (activateListener != null) {
                                activateListener.onActivateFailed();
                            }
                            setLoading(false);

                            setTips(code);
                            return;
                        }

                        Logger.defaultLogger.i("active success");

                        PrefsUtils.getPrefs().putBoolean("activated", true);

                        AdConfigManager.getInstance().setConfig(((ActivateResponse) response).getConfig());

                        // Success hides both panels instead of showing the result panel, so no
                        // failure text is shown.
                        resetViews();

                        if (activateListener != null) {
                            activateListener.onActivated();
                        }
                    }

                    @Override
                    protected void onError(ErrorCode errorCode) {
                        Logger.defaultLogger.i("active error : " + errorCode.getErrorCode() + " | " + errorCode.getErrorMessage());
                        setLoading(false);
                    }

                    @Override
                    public void onTimeout() {
                        Logger.defaultLogger.i("active onTimeOut");
                        setLoading(false);
                    }

                    @Override
                    public void onFinish() {
                        Logger.defaultLogger.i("active network unavailable");
                        setLoading(false);
                    }
                });

        // Loading state is set before executeRequest so the progress panel shows even if a
        // callback arrives quickly.
        setLoading(true);
        request.executeRequest();
    }


    /**
     * 设置错误码提示
     */
    private void setTips(int code) {
        // Code -10020 selects the activation_repeat string and any other code the
        // activation_failed string; either format receives the code, so a code of 500 is inserted
        // into the failure text.
        switch (code) {
            case -10020:
                activeFail.setText(String.format(getResources().getString(R.string.activation_repeat), code));
                break;
            default:
                activeFail.setText(String.format(getResources().getString(R.string.activation_failed), code));
                break;
        }
    }

    /**
     * 重置界面
     */
    private void resetViews() {
        progressLayout.setVisibility(GONE);
        resultLayout.setVisibility(GONE);

        reactiveTip.setVisibility(GONE);
    }

    /**
     * 是否正在激活中
     */
    private void setLoading(boolean loading) {
        // Loading shows only the progress panel, and not loading shows only the result panel; the
        // re-activation tip is hidden in both states.
        progressLayout.setVisibility(loading ? VISIBLE : GONE);
        resultLayout.setVisibility(loading ? GONE : VISIBLE);

        reactiveTip.setVisibility(GONE);

        if (!loading) {
            // After a request ends, focus moves to the try-again control.
            resultLayout.findViewById(R.id.try_again).requestFocus();
        }
    }

    public void setActivateListener(IActivateListener listener) {
        this.activateListener = listener;
    }

    public void reset() {
        // Unlike resetViews alone, this also clears the entry and leaves the re-activation tip
        // visible.
        codeEdit.setText("");
        resetViews();
        reactiveTip.setVisibility(VISIBLE);
    }
}

/*
 * Screen that runs a sensor scan-and-connect through SenseConnectionController and shows its
 * progress. onCreate starts the controller and subscribes to the EventBus for DiscoveryEvent;
 * onDestroy cancels the controller and unsubscribes. Controller callbacks switch between a
 * progress panel and an error panel with a retry button and update the step and hint texts. When
 * device communication completes the screen finishes, which hands control back to the caller's
 * onActivityResult.
 */
package com.fenbelix.colorsense;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbelix.colorsense.controllers.SenseConnectionController;
import com.fenbelix.colorsense.events.DiscoveryEvent;

import lsw.sense.devices.ColorSenseDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectActivity extends AppCompatActivity implements
        SenseConnectionController.OnStateChangeListener {

    /**
     * Request code under which the native module opens this screen and recognises its result.
     */
    public static final int CONNECT_REQUEST_CODE = 1;

    private SenseConnectionController senseConnectionController;

    private LinearLayout llConnectErr;
    private LinearLayout llStepConnect;

    private Button btnConnectRetry;

    private TextView tvStep;
    private TextView tvHint;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.WHITE);
        }
        // Created before initView but started after it, because its callbacks write to the views
        // looked up there.
        senseConnectionController = new SenseConnectionController(this);
        initView();
        senseConnectionController.start(ColorSenseApplication.getContext());
        // Registered after start, so a DiscoveryEvent posted before this line is not delivered
        // here.
        EventBus.getDefault().register(this);
    }

    private void initView() {
        llConnectErr = findViewById(R.id.ll_err);
        llStepConnect = findViewById(R.id.ll_step_connect);

        tvStep = findViewById(R.id.text_step);
        tvHint = findViewById(R.id.text_hint);

        btnConnectRetry = findViewById(R.id.btn_connect_retry);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the connection attempt whenever the screen is destroyed, whether it finished on
        // success, through back or by the system.
        senseConnectionController.cancel(ColorSenseApplication.getContext());
        EventBus.getDefault().unregister(this);
    }

    private void showConnectErrView() {
        llConnectErr.setVisibility(View.VISIBLE);
        llStepConnect.setVisibility(View.GONE);

        // A new click listener is set on each error; retry restarts the controller, and its
        // scan-start callback hides the error panel again.
        btnConnectRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                senseConnectionController.start(ColorSenseApplication.getContext());
            }
        });
    }

    @Override
    public void onBluetoothScanStart() {
        llConnectErr.setVisibility(View.GONE);
        llStepConnect.setVisibility(View.VISIBLE);

        tvHint.setText("\u6309\u4e0b\u8bbe\u5907\u4fa7\u8fb9\u8725\u5947\u5f00\u5173");
        tvHint.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.img_bottom_switch, 0, 0, 0);

        // The step text shows "..." in the scanning format until a DiscoveryEvent supplies a
        // device name.
        tvStep.setText(getResources().getString(R.string.scanning_area_formatted_message, "..."));
    }

    @Override
    public void onBluetoothScanStop(ColorSenseDevice newNode) {
        // A scan that ends without a device shows the error panel; a found device leaves the
        // progress panel as it is.
        if (newNode == null) {
            showConnectErrView();
        }
    }

    @Override
    public void onConnectionTimeOut() {
        showConnectErrView();
    }

    @Override
    public void onDevicesCommunicationComplete(long timeout) {
        // Finishing delivers the result to the caller; the slide animations run opposite to the
        // ones used when this screen opened.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onSenseReady(ColorSenseDevice colorSenseDevice) {
        if (tvHint != null) {
            tvHint.setText("正在初始化数据…");
        }
    }

    @Subscribe
    public void onEvent(DiscoveryEvent discoveryEvent) {
        if (tvStep != null) {
            // Replaces the "..." placeholder in the step text with the discovered device's name.
            tvStep.setText(getString(R.string.scanning_area_formatted_message, discoveryEvent.getNode().getName()));
        }
        if (tvHint != null) {
            tvHint.setText("设备匹配中…");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}

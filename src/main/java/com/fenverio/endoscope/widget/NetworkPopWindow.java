/*
 * Shows a small dropdown popup with a Wi-Fi choice and a USB choice, and reports the tapped choice
 * through a callback the caller supplies. The constructor inflates the layout, sizes the window to
 * its content and wires both rows to onClick. showPopupWindow toggles visibility. Each row tap
 * fires its callback, if one is set, and then closes the popup.
 */
package com.fenverio.endoscope.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fenverio.endoscope.R;
import com.fenverio.utils.ResultCallback;

public class NetworkPopWindow extends PopupWindow implements View.OnClickListener {
    private View contentView;
    /**
     * Set by setWifiClickCallback and may stay null, in which case a Wi-Fi tap only closes the
     * popup.
     */
    private ResultCallback m_wifiCallback;
    private ResultCallback m_usbCallback;

    @SuppressLint("InflateParams")
    public NetworkPopWindow(Activity context) {
        super();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popupwindow_network, null);//添加布局
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        this.update();

        setBackgroundDrawable(new ColorDrawable(0x00000000));

        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimationPreview);
        RelativeLayout wifiButton = (RelativeLayout) contentView.findViewById(R.id.re_network_wifi);
        RelativeLayout usbButton = (RelativeLayout) contentView.findViewById(R.id.re_network_usb);
        // 设置按钮监听
        wifiButton.setOnClickListener(this);
        usbButton.setOnClickListener(this);
    }

    //显示
    public void showPopupWindow(View parent) {
        // Calling this again while the popup is shown closes it, so the same anchor acts as an
        // open/close toggle; when opened, the popup sits 20 pixels below the anchor.
        if (!this.isShowing()) {
            this.showAsDropDown(parent, 0, 20);
        } else {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Both callbacks are invoked with no data and zero parameters, so only the fact of the tap
        // is passed on.
        switch (v.getId()) {
            case R.id.re_network_wifi:
                if(null != m_wifiCallback) {
                    m_wifiCallback.process(null, 0, 0, 0);
                }
                break;
            case R.id.re_network_usb:
                if(null != m_usbCallback) {
                    m_usbCallback.process(null, 0, 0, 0);
                }
                break;
        }
        // Runs for any click, so the popup closes even when no callback is registered.
        dismiss();
    }

    public void setWifiClickCallback(ResultCallback callback){
        m_wifiCallback=callback;
    }
    public void setUsbClickCallback(ResultCallback callback){
        m_usbCallback=callback;
    }
}

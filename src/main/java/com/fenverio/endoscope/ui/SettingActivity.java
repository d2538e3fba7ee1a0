/*
 * Settings screen for a connected camera. It shows the current picture format, resolution, Wi-Fi
 * channel, SSID, LED level, language and update state, and each of these can be changed through an
 * action-sheet dialog. onCreate binds the rows to onClick, and onResume refreshes the labels from
 * AppContext's CameraParam and the default preferences. The dialogs then push changes to the
 * device, the preferences or the stream. The formats and resolutions lists and streamType are
 * shared between the format and resolution dialogs: choosing a format rebuilds resolutions and
 * starts its smallest entry. Changing the language or the channel restarts the app.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.device.StreamController;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.data.StreamParam;
import com.fenverio.endoscope.features.UpgradeConfig;
import com.fenverio.endoscope.utils.CameraManager;
import com.fenverio.endoscope.utils.DeviceConnection;
import com.fenverio.endoscope.widget.ActionSheet;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.utils.ConfigReader;
import com.fenverio.utils.ResultCallback;
import com.fenverio.utils.UpdateManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as the click listener for every settings row; a single onClick switches on the view id.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout resolution, channel, speaker, overTcp, picFormat, ledBrightLayout, updateLayout,usbDebugLayout;
    private TextView picFormatText, resolutionText, channelText, ssidText, overTcpText, languageText,ledBrightText;


    private UpdateManager updater = UpdateManager.getInstance();
    /**
     * Holds "WxH" labels for the current format. It is filled only while empty, so callers clear
     * it to force a rebuild.
     */
    private ArrayList<String> resolutions = new ArrayList<>();

    /**
     * Holds the format key of the current stream. onResume sets it from CameraParam.format and
     * loadResolutions sets it from the chosen map entry; it starts at 1.
     */
    private int streamType = 1;
    /**
     * Holds one format label per source map entry, in iteration order, so a dialog index here is
     * also a map position.
     */
    private ArrayList<String> formats = new ArrayList<String>();

    /**
     * Nine labels indexed by the value stored under "language". loadLanguage and the language
     * dialog use that index directly, so a stored value outside 0 to 8 would throw.
     */
    private  String[] languageNames;
    private Handler handler=new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The order of these entries fixes what a stored index means, so reordering them changes
        // which label a saved choice shows.
        languageNames = new String[9];
        languageNames[0] = getString(R.string.language_default);
        languageNames[1] = getString(R.string.language_chinese1);
        languageNames[2] = getString(R.string.language_chinese2);
        languageNames[3] = getString(R.string.language_english);
        languageNames[4] =getString(R.string.language_germany);
        languageNames[5] =getString(R.string.language_span);
        languageNames[6] =getString(R.string.language_france);
        languageNames[7] =getString(R.string.language_japanese);
        languageNames[8] =getString(R.string.language_korean);
        Log.d("tag", getResources().getConfiguration().locale.toString());
        // When the saved state carries isConflict set to true, setup stops here, before any view
        // lookup or listener registration.
        if  (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            return;
        }

        TextView mobileId = findViewById(R.id.tv_mobileid);

        // The two literals differ, so this test is always true and the id label always shows with
        // the MAC hash in parentheses.
        if(!"com.fenverio.wificamera.WIFICamera".equals("com.fenverio.NOinvasive")){
            mobileId.setText("1.4.208-9cc4d35"+"("+AppContext.getInstance().getMacHash()+")");
        }else {
            mobileId.setVisibility(View.GONE);
        }


        picFormat = (RelativeLayout) findViewById(R.id.pic_format);
        resolution = (RelativeLayout) findViewById(R.id.resolution);
        channel = (RelativeLayout) findViewById(R.id.channel);
        speaker = (RelativeLayout) findViewById(R.id.rl_switch_speaker);
        overTcp = (RelativeLayout) findViewById(R.id.ly_overtcp);
        updateLayout = (RelativeLayout) findViewById(R.id.rl_update);
        languageText=(TextView) findViewById(R.id.tv_language);
        usbDebugLayout=(RelativeLayout)findViewById(R.id.rl_usb_debug);

        // The first comparison is between equal literals, so the USB debug row is always made
        // visible.
        if ("WIFIImage".equals("WIFIImage") || "WIFIImage".equals("CameraKit")
                ||"WIFIImage".equals("iUVC")){
            usbDebugLayout.setVisibility(View.VISIBLE);
        }
        loadLanguage();
        picFormatText = (TextView) findViewById(R.id.tv_notice_pic_format);
        // Both literal comparisons are false, so only display mode 2 hides the SSID and channel
        // rows and pulls the format row up.
        if ("WIFIImage".equals("iUVC")||"WIFIImage".equals("CameraKit")
                ||AppContext.getInstance().getDisplayMode()==2){
            findViewById(R.id.rl_ssid).setVisibility(View.GONE);
            // setMargins takes raw pixels, so the top margin set next is 20 px and is not scaled
            // by screen density.
            RelativeLayout formatLayout=(RelativeLayout)findViewById(R.id.pic_format);
            ((ViewGroup.MarginLayoutParams) formatLayout.getLayoutParams()).setMargins(0, 20, 0, 0);
            channel.setVisibility(View.GONE);
        }
        resolutionText = (TextView) findViewById(R.id.iv_switch_open_notification);
        channelText = (TextView) findViewById(R.id.iv_switch_open_sound);
        ssidText = (TextView) findViewById(R.id.iv_ssid);
        overTcpText = (TextView) findViewById(R.id.tv_overtcp);
        ledBrightLayout=findViewById(R.id.camera_led_bright);
        ledBrightText=(TextView)findViewById(R.id.iv_switch_open_bright_ctrl);

        picFormat.setOnClickListener(this);
        resolution.setOnClickListener(this);
        channel.setOnClickListener(this);
        speaker.setOnClickListener(this);
        overTcp.setOnClickListener(this);
        ledBrightLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        usbDebugLayout.setOnClickListener(this);
        findViewById(R.id.rl_lauguage).setOnClickListener(this);
        // The update row is hidden when the showUpgradeButton feature is reported as disabled.
        if(!AppContext.isFeatureEnabled(UpgradeConfig.showUpgradeButton,true)){
            updateLayout.setVisibility(View.GONE);
        }


        // Called after setContentView, so views that are already inflated keep their style; only
        // theme lookups made later see this theme.
        setTheme(R.style.ActionSheetStyleiOS7);
        // Both comparisons are between different literals, so this branch never runs and the LED
        // row keeps the visibility the layout gives it.
        if("com.fenverio.wificamera.FTR_Camera".equals("com.fenverio.wificamera.WIFICamera")
                ||"com.fenverio.wificamera.WIFI_EYE".equals("com.fenverio.wificamera.WIFICamera")){
            ledBrightLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadLanguage() {
        // The "language" preference file holds the index chosen in the language dialog, defaulting
        // to 0, the first label.
        SharedPreferences language = getSharedPreferences("language",MODE_PRIVATE);
        int index=language.getInt("language",0);
        languageText.setText(languageNames[index]);
    }

    private void openStartActivity() {

        Class<?> clazz = DeviceListActivity.class;
        // The class name comes from the "start" entry of the start_activity config. When it is
        // null or names no loadable class, DeviceListActivity is used.
        String startClass = ConfigReader.readString(SettingActivity.this, R.xml.start_activity, "start");
        if (startClass != null) {
            try {
                clazz = Class.forName(startClass);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The from_setting extra marks the launch, and finish removes this screen from the back
        // stack.
        Intent intent = new Intent(SettingActivity.this, clazz);
        intent.putExtra("from_setting", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Each row maps to one handler; the speaker row leaves for the start activity instead of
        // opening a dialog.
        switch (v.getId()) {
            case R.id.pic_format:
                showFormatDialog();
                break;
            case R.id.camera_led_bright:
                showBrightDialog();
                break;
            case R.id.resolution:
                showResolutionDialog();
                break;
            case R.id.channel:
                showChannelDialog();
                break;
            case R.id.rl_switch_speaker:
                openStartActivity();
                break;
            case R.id.ly_overtcp:
                showOverTcpDialog();
                break;
            case R.id.rl_lauguage:
                showLanguageDialog();
                break;
            case R.id.rl_update:
                checkUpdate();
                break;
            case R.id.rl_usb_debug:
                openDevSettings();
             break;
        }
    }

    private void openDevSettings() {
        try{
            // If no activity handles this intent, startActivity throws and the catch shows the
            // please_open_development toast instead.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            startActivity(intent);
        }catch (Exception e){
            Toast.makeText(this,R.string.please_open_development,Toast.LENGTH_SHORT).show();
        }
    }

    private void showLanguageDialog() {
        ActionSheet.createBuilder(SettingActivity.this, getSupportFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(languageNames)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // index is the position in languageNames, the same value that
                        // applyLanguage stores.
                        languageText.setText(languageNames[index]);
                        applyLanguage(index);
                    }
                })
                .show();
    }

    private void applyLanguage(int index) {
        SharedPreferences language = getSharedPreferences("language",MODE_PRIVATE);
        SharedPreferences.Editor editor=language.edit();
        editor.putInt("language",index);
        // commit writes synchronously, so the index is saved before the process is killed; apply
        // could still be pending when the process ends.
        editor.commit();
        // The start activity is requested first, then the process is killed and the VM exits, so
        // nothing after these calls runs in this process.
        openStartActivity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);


    }


    private void checkUpdate() {
        // onResume shows the found_new_version text once UpdateManager reports hasUpdateReady.
        updater.checkForUpdates(SettingActivity.this);
    }

    /**
     * onResume builds the over-TCP label from the enable_over_tcp preference, which defaults to
     * true.
     */
    private void showOverTcpDialog() {
        String[] strings =new String[]{
                getString(R.string.enable),
                getString(R.string.disable)
        };
        ActionSheet.createBuilder(SettingActivity.this, getSupportFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(strings)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    }
                })
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void back(View v) {
        finish();
    }

    /**
     * Returns the position of formatKey among the source's keys, or -1 when the format is
     * absent; loadResolutions takes this position, not the key.
     */
    private int findFormatIndex(int formatKey) {
        // Counts map positions the same way the walk in loadResolutions does.
        int index = 0;
        CameraParam cameraParam = AppContext.getInstance().getCameraParam();

        // Source 2 is preferred, and source 1 is used only when source 2 is empty. loadResolutions
        // and loadFormats use the same fallback, which keeps positions consistent across all
        // three.
        CameraParam.Source source =cameraParam.getSourceCopy(2);
        if (source.size() == 0) {
            source = cameraParam.getSourceCopy(1);
        }
        for (Map.Entry<Integer, CameraParam.StreamParamList> entry : source.entrySet()) {
            // Example: with keys 1 then 2, formatKey 2 gives 1 and formatKey 3 gives -1.
            if (entry.getKey() == formatKey) {
                return index;

            }
            index++;
        }
        return -1;
    }

    private void loadResolutions(int formatIndex) {
        // A non-empty list is kept as is, so repeated onResume calls do not rebuild it;
        // showFormatDialog clears it first.
        if (resolutions.size() == 0) {

            CameraParam cameraParam = AppContext.getInstance().getCameraParam();
            CameraParam.Source source =cameraParam.getSourceCopy(2);
            int key = 1;
            int sourceType;
            int index = 0;
            // sourceType records which source supplied the map, so getStreamList below reads the
            // same one.
            if (source.size() == 0) {
                source = cameraParam.getSourceCopy(1);
                sourceType = 1;
            } else {
                sourceType = 2;
            }
            for (Map.Entry<Integer, CameraParam.StreamParamList> entry : source.entrySet()) {
                // formatIndex is a position in the source map, not a format key; the key at
                // that position becomes streamType, and if the position is past the end, key stays
                // 1.
                if (index == formatIndex) {
                    key = entry.getKey();
                    break;
                }
                index++;
            }
            streamType = key;
            // When this is null, resolutions stays empty, and applyResolution later returns
            // without starting a stream.
            CameraParam.StreamParamList streamParamList = cameraParam.getStreamList(sourceType, key);
            if (streamParamList != null) {
                for (StreamParam each : streamParamList) {
                    // On an eye camera with format 2, each 480-high mode is preceded by an extra
                    // 1280x720 entry; a list of 640x480 becomes 1280x720, 640x480.
                    if (StreamController.isEyeCamera() && streamType == 2
                            && each.height == 480) {
                        resolutions.add("1280x720");
                    }
                    // These labels are split on "x" again in selectSmallestResolution and
                    // applyResolution.
                    resolutions.add(each.width + "x" + each.height);
                }
            }
        }
    }

    private void loadFormats() {
        // The list is built only on first use and kept for the life of the activity.
        if (formats.size() == 0) {

            CameraParam cameraParam = AppContext.getInstance().getCameraParam();
            CameraParam.Source source = cameraParam.getSourceCopy(2);
            if (source.size() == 0) {
                source = cameraParam.getSourceCopy(1);
            }

            for (Map.Entry<Integer, CameraParam.StreamParamList> entry : source.entrySet()) {
                Integer key = entry.getKey();
                // Key 1 maps to MJPEG. Key 2 maps to YUYV, or to MJPEG on an eye camera, and any
                // other key becomes UNKNOWN plus the number, e.g. UNKNOWN3. Exactly one label is
                // added per entry, so positions stay aligned with the map.
                if (key.equals(1)) {
                    formats.add("MJPEG");
                } else if (key.equals(2)) {
                    if(StreamController.isEyeCamera()){
                        formats.add("MJPEG");
                        continue;
                    }
                    formats.add("YUYV");
                } else {
                    formats.add("UNKNOWN" + key);
                }
            }

        }
    }


    private String[] toStringArray(ArrayList<String> a) {
        return a.toArray(new String[a.size()]);
    }

    public void showFormatDialog() {
        // Makes sure formats is filled before its labels are handed to the sheet.
        loadFormats();

        ActionSheet.createBuilder(SettingActivity.this, getSupportFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(toStringArray(formats))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        picFormatText.setText(formats.get(index));
                        // The dialog index is a map position, which loadResolutions turns back
                        // into a key. The list is cleared first because loadResolutions does
                        // nothing while it is non-empty.
                        resolutions.clear();
                        loadResolutions(index);
                        // Every format change starts the stream at that format's smallest
                        // resolution and updates the resolution label.
                        selectSmallestResolution();
                    }
                })
                .show();
    }

    public void showResolutionDialog() {

        // Lists whatever resolutions currently holds, which is empty when onResume could not find
        // the device format.
        ActionSheet.createBuilder(SettingActivity.this, getSupportFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(toStringArray(resolutions))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        applyResolution(index);
                    }
                })
                .show();
    }

    private void selectSmallestResolution() {
        int smallestIndex=0;
        int size=resolutions.size();
        // The start value is above any listed area, so the first entry is taken at once. Example:
        // 640x480 (307200) and 1280x720 (921600) picks index 0. Ties keep the earlier index
        // because the test is strict. With an empty list the index stays 0 and applyResolution
        // does nothing.
        int smallestArea=1000000000;
        for (int i = 0; i < size; i++) {
            String resolution = resolutions.get(i);
            String[] split = resolution.split("x");
            int w = Integer.valueOf(split[0]);
            int h = Integer.valueOf(split[1]);
            int area=w*h;
            if(area<smallestArea){
                smallestArea=area;
                smallestIndex=i;
            }

        }
        applyResolution(smallestIndex);
    }

    private void applyResolution(int index) {
        // Returns for an index past the end, which also covers an empty list.
        if (resolutions.size() <= index) {
            return;
        }
        String resolution = resolutions.get(index);
        String[] split = resolution.split("x");
        // Width and height are passed as strings together with streamType, so streamType must
        // belong to the list this index came from.
        AppContext.getInstance().getStreamController().startStream(split[0], split[1], streamType);
        resolutionText.setText(resolutions.get(index));
    }


    public void showChannelDialog() {
        // Eleven entries labelled channel 1 to 11; the dialog index plus one is the channel
        // number.
        String[] channels = new String[11];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = getString(R.string.channel) + (i + 1);
        }

        ActionSheet.createBuilder(SettingActivity.this, getSupportFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(channels)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, final int index) {
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit();
                        // The preference is saved before the comparison, even when the channel is
                        // unchanged.
                        edit.putInt("wifi_channel", index + 1).apply();//save setup
                        channelText.setText(channels[index]);
                        final String channelValue = "" + (index + 1);
                        // If the chosen number equals AppContext's current channel, nothing is
                        // sent to the device.
                        if (!channelValue.equals(String.valueOf(AppContext.getInstance().getWifiChannel()))) {//only it is changed
                            // The commands are sent inside the callback, so they go out only when
                            // DeviceConnection calls process.
                            DeviceConnection.getInstance().setResponseCallback(new ResultCallback<Object>() {
                                @Override
                                public Void process(Object result, int status, int requestId, int timeUsed) {

                                    // For a YUV-broadcasting camera, the channel is written to two
                                    // temp files, the hostapd config is regenerated and hostapd is
                                    // restarted. Other cameras get the same two files plus an
                                    // nvram entry, and the ra0 interface channel is set through
                                    // iwpriv.
                                    if(AppContext.getInstance().getCameraParam().broadCode
                                            .equals(MediaDeviceMessageProtos.MediaDeviceMessage.BroadCode.BROAD_CODE_YUV)){
                                        DeviceConnection.getInstance().sendString("/bin/echo 'channel=" + channelValue + "'>/tmp/wifichannel");
                                        DeviceConnection.getInstance().sendString("/bin/echo 'Channel=" + channelValue + "'>/tmp/channel");
                                        DeviceConnection.getInstance().sendString("/sbin/gen_hostapdconf.sh "+channelValue +";"+"/ftr/gen_hostapdconf.sh "+channelValue+ ";"+"killall hostapd;hostapd /tmp/hostapd.conf -B");
                                    }else {
                                        DeviceConnection.getInstance().sendString("/bin/echo 'channel=" + channelValue + "'>/tmp/wifichannel");
                                        DeviceConnection.getInstance().sendString("/bin/echo 'Channel=" + channelValue + "'>/tmp/channel");
                                        DeviceConnection.getInstance().sendString("/bin/nvram_set Channel " + channelValue);
                                        DeviceConnection.getInstance().sendString("/bin/iwpriv ra0 set Channel=" + channelValue);

                                    }

                                    // restart the app so it reconnects on the new channel
                                    DeviceConnection.getInstance().readDefault();
                                    // Broadcasting is stopped and every activity is finished
                                    // before the relaunch, and CLEAR_TASK starts the launch intent
                                    // in a fresh task.
                                    AppContext.getInstance().stopBroadcast();
                                    AppContext.getInstance().finishAllActivities();
                                    Intent intent=getPackageManager().getLaunchIntentForPackage(getPackageName());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    return null;
                                }
                            });
                        }
                    }
                })
                .show();
    }

    public void showBrightDialog() {
        // Six levels: index 0 is light off and 1 to 5 are bright plus the number. The same index
        // is the stored camera_bright value and the GPIO output level.
        String[] levels = new String[6];
        for (int i = 0; i < levels.length; i++) {
            if(i==0){
                levels[i] = getString(R.string.light_out);
            }else {
                levels[i] = getString(R.string.bright) + (i);
            }
        }
        ActionSheet.createBuilder(SettingActivity.this, getSupportFragmentManager())
                .setCancelButtonTitle(android.R.string.cancel)
                .setOtherButtonTitles(levels)
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, final int index) {
                        PreferenceManager.getDefaultSharedPreferences(SettingActivity.this)
                                .edit().putInt("camera_bright", index).apply();//save setup
                        ledBrightText.setText(levels[index]);
                        // onResume rebuilds this label from camera_bright, using the same level
                        // wording.
                        CameraManager.getInstance().setGpioOutput(index);
                    }
                })
                .show();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // WifiInfo wraps a UTF-8 SSID in quotes, so the quotes are removed. The name is shown only
        // if more than two characters remain; for example, a quoted empty name becomes empty and
        // the layout text stays.
        String ssidStr = getWifiSsid();
        if (null != ssidStr) {
            String connectedName = ssidStr.replace("\"", "");
            if (connectedName.length() > 2) {
                ssidText.setText(connectedName);
            }
        }

        CameraParam cameraParam = AppContext.getInstance().getCameraParam();
        // streamType follows the device's current format each time the screen resumes.
        streamType =cameraParam.format;
        int formatIndex = findFormatIndex(streamType);
        // On -1 the resolution list is not built, and a toast reports the format problem instead.
        if (formatIndex != -1) {
            loadResolutions(formatIndex);
        } else {
            Toast.makeText(SettingActivity.this, "设备图像格式错误", Toast.LENGTH_SHORT).show();
        }
        // Uses the same labelling rule as loadFormats: 1 is MJPEG, and any other format is MJPEG
        // on an eye camera or YUYV otherwise.
        if (streamType == 1) {
            picFormatText.setText("MJPEG");
        } else {
            if(StreamController.isEyeCamera()){
                picFormatText.setText("MJPEG");
            }else {
                picFormatText.setText("YUYV");
            }
        }
        String resolutionStr = cameraParam.width+"x"+cameraParam.height;
        // When either downscale flag is set, the label shows 1280x720 instead of the reported
        // size.
        if(AppContext.getInstance().eyeCameraDownscaled || AppContext.getInstance().mpcCameraDownscaled){
            resolutionStr = "1280x720";
        }
        resolutionText.setText(resolutionStr);

        SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
        boolean enableOverTcp = share.getBoolean("enable_over_tcp", true);
        if (enableOverTcp) {
            overTcpText.setText(R.string.enable);
        } else {
            overTcpText.setText(R.string.disable);
        }
        // The channel label comes from CameraParam.wifiChannel, not from the wifi_channel
        // preference that the channel dialog writes.
        int chan = AppContext.getInstance().getCameraParam().wifiChannel;
        channelText.setText(getString(R.string.channel) + chan);
        // 0 shows light off; any other value shows bright plus the number, matching the brightness
        // dialog labels.
        int bright = share.getInt("camera_bright", 0);
        if (bright == 0) {
            ledBrightText.setText(getString(R.string.light_out));
        }else{
            ledBrightText.setText(getString(R.string.bright) + bright);
        }
        TextView updateText = (TextView)findViewById(R.id.tv_update);
        boolean hasUpdated = UpdateManager.getInstance().hasUpdateReady();
        if(hasUpdated) {
            updateText.setText(R.string.found_new_version);
        }else{
            updateText.setText("");
        }

    }


    public String getWifiSsid() {
        // The WifiManager is looked up through the application context, not the activity.
        Context context = AppContext.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }


}

package com.fenverio.endoscope.ui;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.BroadCode;
import com.fenverio.standin.Board;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The channel sheet's shell lines for a YUV board: hostapd is regenerated and restarted. */
@RunWith(RobolectricTestRunner.class)
public class ChannelLinesTest {
    private final Board board = new Board();

    @After
    public void tearDown() {
        board.close();
    }

    @Test
    public void yuvBoardGetsTheHostapdLines() throws Exception {
        board.broadCode = BroadCode.BROAD_CODE_YUV;
        board.start();
        AppContext.getInstance().setServerIp(Board.HOST);
        byte[] frame = board.announcementFrame();
        Robolectric.buildService(ScanDevice.class).get().onPacketReceived(frame, 0, frame.length);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        activity.findViewById(R.id.channel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.channel) + 3)
                .performClick();
        for (int i = 0; i < 100 && board.getShellLines().size() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(Arrays.asList("/bin/echo 'channel=3'>/tmp/wifichannel", "/bin/echo 'Channel=3'>/tmp/channel",
                "/sbin/gen_hostapdconf.sh 3;/ftr/gen_hostapdconf.sh 3;killall hostapd;hostapd /tmp/hostapd.conf -B"),
                board.getShellLines());
        assertTrue(activity.isFinishing());
    }

    private static View find(View view, String title) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

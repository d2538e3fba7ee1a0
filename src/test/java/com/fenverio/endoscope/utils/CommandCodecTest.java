/*
 * Passes CameraBroadMessage bytes to CommandCodec.handleBytes and records each listener call as
 * "type:data:size". The expected string shows which replies become events and in what order.
 */
package com.fenverio.endoscope.utils;

import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage;
import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage.CustomCmdParam;
import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage.GPIOCtrl;
import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage.GPIOParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** How CommandCodec turns the board's replies into listener events. */
@RunWith(RobolectricTestRunner.class)
public class CommandCodecTest {

    @Test
    public void repliesBecomeEventsByType() {
        final List<String> events = new ArrayList<String>();
        CommandCodec codec = new CommandCodec();
        codec.setListener((type, data, size) -> {
            events.add(type + ":" + data + ":" + size);
            return 0;
        });
        // A GPIO reply of either type gives event type 1, with the pin value as data and 0 as
        // size.
        codec.handleBytes(gpio(CameraBroadMessage.MsgType.MSG_TYPE_READ_GPIO_PARAM, "GPIO14", 1));
        codec.handleBytes(gpio(CameraBroadMessage.MsgType.MSG_TYPE_SETUP_GPIOPARAM, "GPIO17", 0));
        // A custom command reply named " adc ", spaces included, gives type 3 with param1 and
        // param2; the one named "other" gives nothing.
        codec.handleBytes(adc(" adc ", 42, 7));
        codec.handleBytes(adc("other", 1, 1));
        // the board's "bring the app forward" request is not an event; no app is in front here
        codec.handleBytes(gpio(CameraBroadMessage.MsgType.MSG_TYPE_READ_GPIO_PARAM, "startapp", 1));
        // Bytes that do not parse as a message produce no event, and no exception escapes.
        codec.handleBytes(new byte[]{(byte) 0xff, 1, 2});
        // Trace: GPIO14 value 1 gives "1:1:0", GPIO17 value 0 gives "1:0:0", and the adc reply
        // gives "3:42:7".
        assertEquals("[1:1:0, 1:0:0, 3:42:7]", events.toString());
    }

    @Test
    public void replyWithoutGpioParamsIsNoEvent() {
        final List<String> events = new ArrayList<String>();
        CommandCodec codec = new CommandCodec();
        codec.setListener((type, data, size) -> {
            events.add(type + ":" + data + ":" + size);
            return 0;
        });
        // A device init message carries no GPIO params, so it yields no event and does not stop
        // the next reply from being handled.
        codec.handleBytes(CameraBroadMessage.newBuilder().setType(CameraBroadMessage.MsgType.MSG_TYPE_DEVICE_INIT)
                .build().toByteArray());
        codec.handleBytes(gpio(CameraBroadMessage.MsgType.MSG_TYPE_READ_GPIO_PARAM, "GPIO14", 1));
        assertEquals("[1:1:0]", events.toString());
    }

    /**
     * Builds a reply of the given type carrying exactly one named GPIO param.
     */
    private static byte[] gpio(CameraBroadMessage.MsgType type, String name, int val) {
        return CameraBroadMessage.newBuilder().setType(type)
                .setGpioctrl(GPIOCtrl.newBuilder().addParam(GPIOParam.newBuilder().setName(name).setVal(val)))
                .build().toByteArray();
    }

    /**
     * Builds a custom command reply in which param1 carries the data and param2 the size.
     */
    private static byte[] adc(String name, int data, int size) {
        return CameraBroadMessage.newBuilder().setType(CameraBroadMessage.MsgType.MSG_TYPE_CUSTOM_CMD_RESP)
                .setCmdParam(CustomCmdParam.newBuilder().setName(name).setParam1(data).setParam2(size))
                .build().toByteArray();
    }
}

/*
 * Encodes and decodes CameraBroadMessage protobuf messages for the camera board. The build methods
 * each return the serialized bytes of one request: a custom command, a device init carrying a date
 * and time, a GPIO setup or a GPIO read. handleBytes parses incoming bytes and handleMessage
 * routes them: custom-command responses go to the ADC handler and every other message type goes to
 * the GPIO handler. Results reach a single CameraListener as onEvent(type, value, extra), with
 * type 1 for GPIO and 3 for ADC. A GPIO reply whose name starts with "startapp" brings this app to
 * the front instead of notifying.
 */
package com.fenverio.endoscope.utils;

import android.content.Intent;
import android.util.Log;

import com.fenverio.endoscope.AppContext;
import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage;
import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage.CustomCmdParam;
import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage.DataTime;
import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage.GPIOCtrl;
import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage.GPIOParam;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Calendar;
import java.util.Random;

public class CommandCodec {

	private static final String tag = "g";
	
	/**
	 * May be null; events decoded while no listener is set are dropped.
	 */
	private CameraManager.CameraListener listener;
	
	private void handleGpioCtrl(GPIOCtrl gpioCtrl) {
		
		// Only the first param is used; a reply without params (an init acknowledgement) is ignored.
		if (gpioCtrl.getParamCount() == 0) return;

		GPIOParam param = gpioCtrl.getParam(0);
		
		if (param == null) return;
		
		int val = param.getVal();
		
		String name = param.getName();
		
		// A "startapp" reply always returns here, so it never reaches the listener even when no
		// launch happens.
		if (name != null && name.startsWith("startapp")) {
			
			String latestPackage = PackageUtils.getForegroundPackage(AppContext.getInstance());
			
			String pkgName = AppContext.getInstance().getPackageName();
			
			// An empty result or this app already in front skips the launch.
			if (!latestPackage.equals("") && !latestPackage.equals(pkgName)) {

				Intent intent = AppContext.getInstance().getPackageManager().getLaunchIntentForPackage(pkgName);
				
				AppContext.getInstance().startActivity(intent);
				
	    	}
			
	        return;
	        
		}
		
		// The value of the first param is passed as data, and size is always 0 for GPIO events.
		if (listener != null) {
			// 1: GPIO 事件
			listener.onEvent(1, val, 0);
		}
		
	}
	
	public void setListener(CameraManager.CameraListener listener) {
		
		this.listener = listener;
		
	}
	
	public void handleBytes(byte[] payload) {

		CameraBroadMessage msg = null;

		try {

			// A parse failure is printed and leaves msg null, so malformed input is dropped
			// without notifying anyone.
			msg = CameraBroadMessage.parseFrom(payload);

		} catch (InvalidProtocolBufferException e) {

			e.printStackTrace();
			
		}

		if (msg != null) {

			handleMessage(msg);

		}

	}
	
	public void handleMessage(CameraBroadMessage msg) {
		
		if (msg != null) {
			
			// Every type other than the custom-command response, including init and setup replies,
			// takes the GPIO path.
			if (msg.getType().equals(CameraBroadMessage.MsgType.MSG_TYPE_CUSTOM_CMD_RESP)) {
				
				CustomCmdParam cmdParam = msg.getCmdParam();
				
				if (cmdParam != null) {
					
					handleAdc(cmdParam);
					
				}
				
			} else {
				
			 // Protobuf getters return an empty message for an unset field, so a reply without
			 // GPIO data ends at the param-count check.
			 GPIOCtrl ctrl = msg.getGpioctrl();

			 if (ctrl != null) {

				 handleGpioCtrl(ctrl);

			 }
			 
} 
		
		}
		
	}
	
	private void handleAdc(CustomCmdParam cmdParam) {
		
		// Only a name equal to "adc" after trimming is reported; other custom responses are
		// ignored.
		String name = cmdParam.getName().trim();
		
		if (name.equals("adc")) {
			
			Log.i(tag, "adc===" + cmdParam.getParam1() + "," + cmdParam.getParam2());
			
			// param1 goes out as data and param2 as size, for example a reply of 512 and 7 gives
			// onEvent(3, 512, 7).
			if (listener != null) {
				
				// 3: ADC 数据
				listener.onEvent(3, cmdParam.getParam1(), cmdParam.getParam2());
				
			}
			
		}
		
	}
	
	/**
	 * For example setFrequency(5) calls this as ("set_freq", 5, 0); param2 is sent even when it is
	 * 0.
	 */
	public byte[] buildCustomCmd(String name, int param1, int param2) {
		
		CameraBroadMessage.Builder builder = CameraBroadMessage.newBuilder();

		builder.setType(CameraBroadMessage.MsgType.MSG_TYPE_CUSTOM_CMD_REQ);
		
		CustomCmdParam.Builder cmd = CustomCmdParam.newBuilder();
		
		cmd.setName(name);
		
		cmd.setParam1(param1);
		
		cmd.setParam2(param2);
		
		builder.setCmdParam(cmd);
		
		return builder.build().toByteArray();
		
	}
	
	public byte[] buildInitMessage() {

		Calendar c = Calendar.getInstance();

		CameraBroadMessage.Builder builder = CameraBroadMessage.newBuilder();

		builder.setType(CameraBroadMessage.MsgType.MSG_TYPE_DEVICE_INIT);

		DataTime.Builder time = DataTime.newBuilder();

		Random rand = new Random();

		// Only the year is real; the other fields are random: nextInt(11)+1 gives a month of 1 to
		// 11, and day, hour, minute and second range 1 to 28, 1 to 23, 1 to 59 and 1 to 59.
		time.setYear(c.get(Calendar.YEAR));

		time.setMonth(1 + rand.nextInt(11));

		time.setDay(1 + rand.nextInt(28));

		time.setHour(1 + rand.nextInt(23));

		time.setMinute(1 + rand.nextInt(59));

		time.setSecond(1 + rand.nextInt(59));

		builder.setDatatime(time.build());

		// time is built a second time only to log the values just sent.
		Log.e("rand magic", "------------->> " + time.build().toString());

		return builder.build().toByteArray();

	}

	/**
	 * The three arrays are parallel. values and directions must be at least as long as gpioIds, and
	 * defvalue is always 0.
	 */
	public byte[] buildGpioSetup(String[] gpioIds, int[] values, int[] directions) {

		int cnt = gpioIds.length;

		CameraBroadMessage.Builder builder = CameraBroadMessage.newBuilder();

		builder.setType(CameraBroadMessage.MsgType.MSG_TYPE_SETUP_GPIOPARAM);

		GPIOCtrl.Builder gpioCtrlBuilder = GPIOCtrl.newBuilder();

		// Each id becomes one param in array order, so ids ["GPIO17", "GPIO18"] produce two params
		// with their matching value and direction.
		for (int i = 0; i < cnt; i++) {

			GPIOParam.Builder pb = GPIOParam.newBuilder();

			pb.setName(gpioIds[i]);

			pb.setDirect(directions[i]);

			pb.setDefvalue(0);

			pb.setVal(values[i]);

			gpioCtrlBuilder.addParam(pb);

		}

		builder.setGpioctrl(gpioCtrlBuilder);

		return builder.build().toByteArray();

	}

	public byte[] buildReadGpio(String gpioId) {

		int cnt = 1;

		CameraBroadMessage.Builder builder = CameraBroadMessage.newBuilder();

		builder.setType(CameraBroadMessage.MsgType.MSG_TYPE_READ_GPIO_PARAM);

		GPIOCtrl.Builder gpioCtrlBuilder = GPIOCtrl.newBuilder();

		// The loop runs once, giving one param named gpioId with direction, default and value all
		// 0.
		for (int i = 0; i < cnt; i++) {

			GPIOParam.Builder pb = GPIOParam.newBuilder();

			pb.setName(gpioId);

			pb.setDirect(0);

			pb.setDefvalue(0);

			pb.setVal(0);

			gpioCtrlBuilder.addParam(pb);

		}

		builder.setGpioctrl(gpioCtrlBuilder);

		return builder.build().toByteArray();

	}

}

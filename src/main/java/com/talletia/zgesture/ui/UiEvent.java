/*
 * Integer message codes shared by UI components, grouped in numeric bands: speech and upload
 * events from 0, pop-up requests from 0x65, commands from 0xc9 and clicks from 0x12d. All values
 * are distinct, so one handler can switch on them without collisions.
 */
package com.talletia.zgesture.ui;

public class UiEvent {
	/**
	 * Speech, text-to-speech and upload progress codes, 0 to 7.
	 */
	public static final int MSG_TTS_END = 0x0;
	public static final int MSG_BEGIN_OF_SPEECH = 0x01;
	public static final int MSG_END_OF_SPEECH = 0x02;
	public static final int MSG_ERROR = 0x03;
	public static final int MSG_RESULTS = 0x04;
	public static final int MSG_END_OF_UPLOAD = 0x05;
	public static final int MSG_UPLOAD_ERROR = 0x06;
	public static final int MSG_BUFFER_RECEIVERD = 0x07;

	/**
	 * Codes for showing each kind of pop-up content, 0x65 to 0x72.
	 */
	public static final int MSG_POP_USERTEXT = 0x65;
	public static final int MSG_POP_PHONETEXT = 0x66;
	public static final int MSG_POP_CONTACT = 0x67;
	public static final int MSG_POP_CONFIRM = 0x68;
	public static final int MSG_POP_WEATHER = 0x69;
	public static final int MSG_POP_SMS = 0x6A;
	public static final int MSG_POP_STOCK = 0x6B;
	public static final int MSG_POP_FLIGHT_TRAIN = 0x6C;
	public static final int MSG_POP_RESTAURANT = 0x6D;
	public static final int MSG_POP_SEARCH = 0x6E;
	public static final int MSG_POP_MAP = 0x6F;
	public static final int MSG_POP_MUSIC = 0x70;
	public static final int MSG_POP_WEBSITE = 0x71;
	public static final int MSG_POP_HELP = 0x72;

	/**
	 * Button and list-item click codes, 0x12d to 0x134.
	 */
	public static final int MSG_CLICK_SMS_SEND = 0x12d;
	public static final int MSG_CLICK_SMS_CANCEL = 0x12e;
	public static final int MSG_CLICK_CONFIRM_OK = 0x12f;
	public static final int MSG_CLICK_CONFIRM_CANCEL = 0x130;
	public static final int MSG_CLICK_CONTACT_PHONE = 0x131;
	public static final int MSG_CLICK_CONTACT_SMS = 0x132;
	public static final int MSG_CLICK_RESTLIST_ITEM = 0x133;
	public static final int MSG_CLICK_RESTLIST_DISPLAYMORE = 0x134;

	/**
	 * Commands for the message body and for confirmation.
	 */
	public static final int MSG_ADD_SMS_BODY = 0xc9;
	public static final int MSG_REPLACE_SMS_BODY = 0xca;
	public static final int MSG_SEND_SMS = 0xcb;
	public static final int MSG_CANCEL_SMS = 0xcc;// cancel send
	public static final int MSG_CONFIRM_OK = 0xcd;
	public static final int MSG_CONFIRM_CANCEL = 0xce;
	public static final int MSG_RESTLIST_DISPLAYMORE_LOAD_FINISHED = 0xcf;
	
	/**
	 * The command band continues from 0xd0 with review, brightness, volume and screen-lock codes.
	 */
	public static final int MSG_REST_GET_REVIEW_FINISHED = 0xd0;
	public static final int MSG_BRIGHTNESS = 0xd1;
	public static final int MSG_VOLUME = 0xd2;
	public static final int MSG_LOCK_SCREEN = 0xd3;

}

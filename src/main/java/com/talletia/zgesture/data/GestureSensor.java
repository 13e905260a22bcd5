/*
 * Integer codes for gesture sensor events, plus masks that split one packed event value into a
 * motion code in the low five bits and a speed in bits five and six.
 */
package com.talletia.zgesture.data;

public class GestureSensor {
    public static final int left = 1;
    public static final int right = 2;
    public static final int up = 3;
    public static final int down = 4;
    public static final int button_released = 5;
    public static final int button_held = 6;
    public static final int button_N = 7;

    public static final int left_tap = 8;
    public static final int right_tap = 9;
    public static final int up_tap = 10;

    public static final int down_tap = 14;

    public static final int TYPE_GESTURE_SENSOR = 12;

    public static final int GES_MOTION_MASK = 0x1F;

    public static final int GES_SPEED_MASK = 0x60;
    public static final int GES_SPEED_FAST = 0x60;
    public static final int GES_SPEED_MID = 0x40;
    public static final int GES_SPEED_SLOW = 0x20;
    public static final int GES_NOACTION_ENABLE = 0x80;
    public static final int GES_NOACTION_MASK = 0x80;

    public static int getMotion(int value) {
        return value & GES_MOTION_MASK;
    }

    /**
     * For example, 0x43 gives getMotion 3 (up) and getSpeed 0x40 (GES_SPEED_MID); the mask also
     * drops the sign-extended high bits of a negative byte.
     */
    public static int getSpeed(byte value) {
        return value & GES_SPEED_MASK;
    }
}

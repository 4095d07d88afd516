/*
 * Helpers for drawing and labelling a run: speed picks one of three colors with hysteresis and
 * sets a stroke width by linear interpolation. Speeds become pace strings in minutes and seconds,
 * scaled by the user's distance ratio when user data exists, and durations and calories are
 * derived from milliseconds.
 */
package com.zalverex.run.utils;

import android.content.Context;
import android.graphics.Color;

import com.zalverex.run.R;
import com.zalverex.run.settings.UserConfig;

public class RunningUtils {
    /**
     * Returns a band index color from getSpeedColorSet, and the widened limits keep the previous
     * color (oriColor) stable. Example with min 0 and max 6: from color 0 it moves up at 2.4; from
     * color 1 it drops below 1.8 or rises above 4.2; from color 2 it holds above 3.6. An unknown
     * oriColor falls back to plain limits of 2 and 4.
     */
    public static int getSpeedColor(float speed, int oriColor, float maxSpeed, float minSpeed) {
        float thresSpeed = (maxSpeed + minSpeed) / 2;
        float speedRangeA = minSpeed + (maxSpeed - minSpeed) / 3;
        float speedRangeC = maxSpeed - (maxSpeed - minSpeed) / 3;
        float switchSpeed = (float) ((maxSpeed - minSpeed) * 0.4);
        int[] speedColorSet = getSpeedColorSet();

        if (oriColor == speedColorSet[0]) {
            if (speed < minSpeed + switchSpeed) {
                return speedColorSet[0];
            } else if (speed < speedRangeC) {
                return speedColorSet[1];
            } else {
                return speedColorSet[2];
            }
        } else if (oriColor == speedColorSet[1]) {
            // The first test covers thresSpeed plus or minus 0.2 of the range, so the later limits
            // at one and two thirds apply only outside it.
            if (speed > thresSpeed - switchSpeed / 2 && speed < thresSpeed + switchSpeed / 2) {
                return speedColorSet[1];
            } else if (speed < speedRangeA) {
                return speedColorSet[0];
            } else if (speed > speedRangeC) {
                return speedColorSet[2];
            } else {
                return speedColorSet[1];
            }
        } else if (oriColor == speedColorSet[2]) {
            if (speed > maxSpeed - switchSpeed) {
                return speedColorSet[2];
            } else if (speed < speedRangeA) {
                return speedColorSet[0];
            } else {
                return speedColorSet[1];
            }
        }
        if (speed < speedRangeA) {
            return speedColorSet[0];
        } else if (speed > speedRangeC) {
            return speedColorSet[2];
        } else {
            return speedColorSet[1];
        }
    }

    /**
     * Linear interpolation that is not clamped, so speeds outside the range extrapolate. Example:
     * widths 2 to 10 over speeds 0 to 4 at speed 1 gives 4. Equal min and max speeds make the
     * float division non-finite.
     */
    public static float getSpeedStrokeWidth(float minWidth, float maxWidth,
                                            float minSpeed, float maxSpeed, float speed) {
        return minWidth + (maxWidth - minWidth) * ((speed - minSpeed) / (maxSpeed - minSpeed));
    }

    /**
     * Builds a new array on every call, and colors are compared by int value. Index 0 is used for
     * the slowest band and index 2 for the fastest.
     */
    public static int[] getSpeedColorSet() {
        int[] speedColorSet = new int[3];
        speedColorSet[0] = Color.argb(255, 255, 0, 50);
        speedColorSet[1] = Color.argb(255, 255, 255, 50);
        speedColorSet[2] = Color.argb(255, 0, 255, 50);

        return speedColorSet;
    }

    /**
     * Pace is 60 / speed seconds, split into minutes and seconds, with the unit appended when user
     * data exists. Example: 0.2 gives 300 s, shown as 5 and 0. Speeds at or below 1/60, including
     * zero, show a fixed 60 and 0, which avoids dividing by zero.
     */
    public static String getSpeedString(Context context, float speed) {
        String speedString = "";
        float ratio = 1;
        String unit = "";
        if (UserConfig.getUserData() != null) {
            ratio = UserConfig.getUserData().getDistanceRatio();
            unit = "/" + UserConfig.getUserData().getDistanceUnitString(context);
        }
        speed *= ratio;
        int speedMin;
        int speedSec;
        if (speed <= 1F / 60) {
            speedString = context.getResources().getString(R.string.speed_number, 60, 0) + unit;
        } else {
            int speedSeconds = (int) Math.round(60.0 / speed);
            speedMin = speedSeconds / 60;
            speedSec = speedSeconds % 60;
            speedString = context.getResources().getString(R.string.speed_number, speedMin, speedSec) + unit;
        }

        return speedString;
    }

    /**
     * Same pace calculation as getSpeedString but without the unit suffix.
     */
    public static String getSpeedMinuteString(Context context, float speed) {
        String speedString = "";
        float ratio = 1;
        if (UserConfig.getUserData() != null) {
            ratio = UserConfig.getUserData().getDistanceRatio();
        }
        speed *= ratio;
        int speedMin;
        int speedSec;
        if (speed <= 1F / 60) {
            speedString = context.getResources().getString(R.string.speed_number, 60, 0);
        } else {
            int speedSeconds = (int) Math.round(60.0 / speed);
            speedMin = speedSeconds / 60;
            speedSec = speedSeconds % 60;
            speedString = context.getResources().getString(R.string.speed_number, speedMin, speedSec);
        }

        return speedString;
    }

    public static String getDurationString(Context context, long duration) {
        // duration is in milliseconds and is rounded to whole seconds first, so 59.5 s carries
        // into the minute. Example: 3,725,400 gives 1 h 2 min 5 s, and 59,600 gives 0 h 1 min 0 s.
        duration = Math.round(duration / 1000.0) * 1000;
        int durationHour = (int) (duration / (1000 * 60 * 60));
        int durationMin = (int) (duration % (1000 * 60 * 60) / (1000 * 60));
        int durationSec = (int) (duration % (1000 * 60) / 1000);
        return context.getResources().getString(R.string.duration_number, durationHour, durationMin, durationSec);
    }

    /**
     * weight times hours times 30 times speed / 0.4. Example: 60, 3,600,000 ms and 0.4 gives 1800.
     */
    public static float getCalConsume(float weight, long time, float speed) {
        return (float) (weight * (time / (1000.0 * 60 * 60)) * 30 * (speed / 0.4));
    }
}

/*
 * Shared display options: label source and mode, percent display, and the local time-zone raw
 * offset.
 */
package com.privitia.ondevid;

import java.util.Calendar;

public final
class RenderSettings {

    LabelSource labels = new LabelSource();

    int labelMode = 1;

    long timeZoneOffset = Calendar.getInstance().getTimeZone().getRawOffset();

            boolean showPercent = false;
}

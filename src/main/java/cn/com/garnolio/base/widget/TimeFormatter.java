/*
 * Formats a millisecond count as clock text using one Formatter that writes into a reused
 * StringBuilder. formatTime is synchronized because every call shares that buffer, and it clears
 * the buffer before formatting. An hours field appears only from one hour up.
 */
package cn.com.garnolio.base.widget;

import java.util.Formatter;
import java.util.Locale;

/**
 * @fileName: TimeFormatter.java
 * @description: 格式化时间
 */
public class TimeFormatter {
    private StringBuilder builder;
    private Formatter formatter;

    public TimeFormatter() {
        this.builder = new StringBuilder();
        this.formatter = new Formatter(builder, Locale.getDefault());
    }

    public String formatFloatTime(float time, boolean withMs) {
        // The cast drops the fraction, so 1500.9f formats as 1500 ms.
        return formatTime((long) time, withMs);
    }

    public String formatTimeWithMs(long time) {
        return formatTime(time, true);
    }

    /**
     * withMs 是否显示毫秒数
     */
    public synchronized String formatTime(long second, boolean withMs) {
        // Despite its name, the argument is in milliseconds: 3,723,456 gives hour 1, min 2, sec 3,
        // ms 456, which formats as "1:02:03.456", or "1:02:03" without ms. 59,999 gives
        // "00:59.999".
        long sec = (second / 1000) % 60;
        long min = (second / 1000 / 60) % 60;
        long hour = (second / 1000 / 60 / 60);
        // The Formatter appends to builder, so it must be emptied or the earlier results would be
        // included.
        builder.setLength(0);
        if (withMs) {
            long ms = second % 1000;
            if (hour > 0) {
                return formatter.format("%d:%02d:%02d.%03d", hour, min, sec, ms).toString();
            } else {
                return formatter.format("%02d:%02d.%03d", min, sec, ms).toString();
            }
        } else {
            if (hour > 0) {
                return formatter.format("%d:%02d:%02d", hour, min, sec).toString();
            } else {
                return formatter.format("%02d:%02d", min, sec).toString();
            }
        }
    }
}

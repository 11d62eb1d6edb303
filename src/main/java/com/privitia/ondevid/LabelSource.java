/*
 * Looks a class name up by table number and index.
 */
package com.privitia.ondevid;

/**
 * 识别结果的类别名称，两套平行的表：0为中文，1为英文。
 * The native recogniser reports indexes into these tables, so both keep the same order and
 * length.
 */
public final class LabelSource {
    private static final String[][] LABELS = {
            {"人", "猫", "狗", "汽车", "自行车", "鸟", "杯子", "椅子", "瓶子", "手机"},
            {"person", "cat", "dog", "car", "bicycle", "bird", "cup", "chair", "bottle", "phone"},
    };

    /**
     * There is no bounds check: a set other than 0 or 1, or an index outside 0 to 9, throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getLabel(int set, int index) {
        return LABELS[set][index];
    }
}

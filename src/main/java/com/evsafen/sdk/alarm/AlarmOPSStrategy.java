/*
 * Describes how an alarm key is judged: a window length in milliseconds, a numeric threshold and a
 * CalculationType naming the statistic and the comparison direction. create rejects negative
 * periods and uses DEFAULT for a null type, and createDefault builds the zero-period DEFAULT
 * strategy that means send at once. isSameAs decides whether AlarmCalculator keeps accumulating
 * under a cached strategy or restarts the window. The nested enum pairs each type with a numeric
 * code and a description text used in logs and alarm messages.
 */
package com.evsafen.sdk.alarm;

import android.text.TextUtils;

import com.evsafen.sdk.tool.LogDogReporter;

/**
 * 报警策略
 */
public class AlarmOPSStrategy{
    public static String TAG = "AlarmOPSStrategy";
    /**
     * Milliseconds, compared in AlarmCalculator.evaluate against the time elapsed since the window
     * started.
     */
    private long period;
    /**
     * Compared, inclusively, with the count, average, P50 or sum, depending on the calculation
     * type.
     */
    private double threshold;
    private CalculationType calculationType;

    /**
     * Threshold and period 0, with the type looked up through getByType(1), which yields DEFAULT.
     */
    public static AlarmOPSStrategy createDefault(){
        AlarmOPSStrategy s = new AlarmOPSStrategy();
        s.setThreshold(0);
        s.setPeriod(0);
        s.setCalculationType(CalculationType.getByType(CalculationType.DEFAULT.CODE));
        return s;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getPeriod() {
        return period;
    }

    public double getThreshold() {
        return threshold;
    }

    public String toString(){
        // A null type prints as DEFAULT's description, so logging a strategy whose type was never
        // set still works.
        CalculationType type = getCalculationType() == null ? CalculationType.DEFAULT : getCalculationType();
        return "阀值：" + threshold + "，周期：" + this.period + "，计算策略=" + type.toString();
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }

    public void setCalculationType(CalculationType calculationType) {
        this.calculationType = calculationType;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * @param threshold 阀值
     * @param period 周期
     */
    public static AlarmOPSStrategy create(long period, double threshold, CalculationType cType){
        // Negative periods are logged and rejected with null; AlarmReporter.report treats a null
        // strategy as the default one.
        if(period < 0){
            LogDogReporter.logError(TAG,"策略周期时间不能小于0");
            return null;
        }
        CalculationType type = cType;
        if(cType == null){
            type = CalculationType.DEFAULT;
        }
        AlarmOPSStrategy s = new AlarmOPSStrategy();
        s.setThreshold(threshold);
        s.setPeriod(period);
        s.setCalculationType(type);
        return s;
    }

    /**
     * 是否和传进来的策略相等
     */
    public boolean isSameAs(AlarmOPSStrategy theOther){

        if(theOther == null){
            return false;
        }

        // Exact double comparison: a threshold computed as 0.1+0.2 differs from 0.3, which makes
        // AlarmCalculator restart the window.
        if(theOther.getPeriod() == this.getPeriod() &&
                theOther.getThreshold() == this.getThreshold() &&
                theOther.getCalculationType() == this.getCalculationType()){

            return true;

        }

        return false;
    }

    public enum CalculationType{

        DEFAULT(1,"默认策略"),
        COUNTER_GREATERTHAN_THRESHOLD(2,"周期计次大于阀值"),
        COUNTER_LESSTHAN_THRESHOLD(3,"周期计次小于阀值"),
        AVG_GREATERTHAN_THRESHOLD(4,"周期均值大于阀值"),
        AVG_LESSTHAN_THRESHOLD(5,"周期均值小于阀值"),
        TOTAL_GREATERTHAN_THRESHOLD(6,"周期总值大于阀值"),
        TOTAL_LESSTHAN_THRESHOLD(7,"周期总值小于阀值"),
        P50_GREATERTHAN_THRESHOLD(8,"周期P50大于阀值"),
        P50_LESSTHAN_THRESHOLD(9,"周期P50小于阀值");

        public int CODE;
        public String DETAIL;

        CalculationType(int code , String detail){
            this.CODE = code;
            this.DETAIL = detail;
        }

        /**
         * Maps a numeric code to its constant; a code outside 1 to 9, such as 0 or 42, yields
         * DEFAULT instead of failing.
         */
        public static CalculationType getByType(int code){
            CalculationType result;
            switch(code){
                case 1:
                    result = DEFAULT;
                    break;
                case 2:
                    result = COUNTER_GREATERTHAN_THRESHOLD;
                    break;
                case 3:
                    result = COUNTER_LESSTHAN_THRESHOLD;
                    break;
                case 4:
                    result = AVG_GREATERTHAN_THRESHOLD;
                    break;
                case 5:
                    result = AVG_LESSTHAN_THRESHOLD;
                    break;
                case 6:
                    result = TOTAL_GREATERTHAN_THRESHOLD;
                    break;
                case 7:
                    result = TOTAL_LESSTHAN_THRESHOLD;
                    break;
                case 8:
                    result = P50_GREATERTHAN_THRESHOLD;
                    break;
                case 9:
                    result = P50_LESSTHAN_THRESHOLD;
                    break;
                default:
                    result = DEFAULT;
                    break;
            }

            return result;
        }

        /**
         * Falls back to the constant name when the description is empty; AlarmOPSStrategy.toString
         * prints this text.
         */
        public String toString(){
            if(TextUtils.isEmpty(DETAIL)){
                return super.toString();
            }
            return DETAIL;
        }
    }

}

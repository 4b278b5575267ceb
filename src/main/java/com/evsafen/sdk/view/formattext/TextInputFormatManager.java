/*
 * Provides an Android React Native text input named TextInputFormat that keeps only digits and
 * splits them into groups with a separator as the user types. The manager creates a FormatEditText
 * per input and stores the formatNumber, separator and maxLength props on it. After each prop
 * batch it copies them into the view's FormatTextWatcher. The watcher notes where each edit lands,
 * rewrites the text, then restores the caret after the same number of digits.
 */
package com.evsafen.sdk.view.formattext;

import android.text.Editable;
import android.text.TextWatcher;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.JavascriptException;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.textinput.ReactEditText;
import com.facebook.react.views.textinput.ReactTextInputManager;
import com.evsafen.sdk.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * @Description 格式化输入框
 **/
public class TextInputFormatManager extends ReactTextInputManager {

    private String TAG = TextInputFormatManager.class.getSimpleName();

    /**
     * Copies the JS number array into a list of ints; a null or empty array gives an empty list.
     */
    private List getList(ReadableArray readableArray ){
        List<Integer> result = new ArrayList<Integer>();
        if (readableArray!=null && readableArray.size() > 0){
            for (int i = 0;i < readableArray.size(); i++){
                result.add(readableArray.getInt(i));
            }
        }

        return result;
    }


    @Override
    protected ReactEditText getReactEditText(ThemedReactContext context) {
        return new FormatEditText(context);
    }

    @Override
    protected TextWatcher getReactTextInputTextWatcher(
            ReactContext reactContext,
            final ReactEditText editText) {

        // Storing the watcher on the view lets onAfterUpdateTransaction find it later and push the
        // settings into it.
        FormatTextWatcher formatTextWatcher = new FormatTextWatcher(reactContext, editText);
        ((FormatEditText)editText).setTextWatcher(formatTextWatcher);
        return formatTextWatcher;
    }



    /**
     * 自定义 readableArray 属性
     */
    @ReactProp(name = "formatNumber")
    public void setFormatNumber(ReactEditText view, ReadableArray readableArray) {
        FormatEditText formatEditText = (FormatEditText) view;
        // An empty or null array is ignored and leaves the old list; if none was ever set, the
        // list stays null and the next update transaction throws.
        if (readableArray != null && readableArray.size() > 0){
            LogManager.logDebug(TAG,"ReadableArray -----------------> "+ readableArray.toString());
            List<Integer> formatNumberList = getList(readableArray);
            formatEditText.setFormatNumberList(formatNumberList);
            LogManager.logDebug(TAG,"setFormatNumberList = "+ formatNumberList.toString());
        }
    }
    /**
     * 自定义 maxLength 属性
     */
    @Override
    public void setMaxLength(ReactEditText view, @Nullable Integer maxLength) {
        super.setMaxLength(view, maxLength);
        FormatEditText formatEditText = (FormatEditText) view;
        // A missing maxLength is stored as -1, which the watcher treats as no caret limit.
        if (maxLength == null){
            formatEditText.setMaxLength(-1);
        }else {
            formatEditText.setMaxLength(maxLength);
        }
    }

    /**
     * 自定义 separator 属性
     */
    @ReactProp(name = "separator")
    public void setSeparator(ReactEditText view, String separator) {
        FormatEditText formatEditText = (FormatEditText) view;
        if (separator != null && separator.length() > 0){
            LogManager.logDebug(TAG,"setSeparator = "+ separator);
            formatEditText.setSeparator(separator);
        }
    }

    @Override
    protected void onAfterUpdateTransaction(ReactEditText view) {
        super.onAfterUpdateTransaction(view);

        FormatEditText formatEditText = (FormatEditText) view;
        LogManager.logDebug(TAG,"onAfterUpdateTransaction = ");
        // Runs after a batch of props has been applied, so the values are complete here;
        // formatNumber is required because formatDigits reads groupSizes without a null check.
        if(formatEditText.getFormatNumberList() == null){
            throw new JavascriptException("请配置formatNumber属性");
        }

        if (formatEditText.getTextWatcher() != null){
            FormatTextWatcher textWatcher = (FormatTextWatcher)formatEditText.getTextWatcher();
            textWatcher.setSeparator2(formatEditText.getSeparator());
            textWatcher.setFormatNumberList(formatEditText.getFormatNumberList());
            textWatcher.setMaxLength2(formatEditText.getMaxLength());
        }
    }




    @Override
    public String getName() {
        return "TextInputFormat";
    }

    private class FormatTextWatcher extends ReactTextInputTextWatcher {

        private ReactEditText editText;
        private int changeStart = 0;
        private int changeLength = 0;

        private List<Integer> groupSizes;//格式化成几个字符 间隔
        private String separator = " ";//分隔符
        private int maxLength = -1;//最大长度

        public FormatTextWatcher(final ReactContext context, final ReactEditText editText) {
            super(context, editText);
            this.editText = editText;
            FormatEditText formatEditText = (FormatEditText)editText;
        }


        /**
         * Keeps only digits and puts the separator before a digit once the current group is full;
         * caretPosition counts digits in the group and restarts at 1. sizeIndex stops at the last
         * size, which then repeats: with [3,4], 12345678901 becomes 123 4567 8901.
         */
        private StringBuilder formatDigits(String input) {
            StringBuilder sb = new StringBuilder("");
            int srcPointer = 0;
            int caretPosition = 0;
            int sizeIndex = 0;
            while (srcPointer < input.length()) {
                char inputChar = input.charAt(srcPointer);
                // 检测值是否在0~9之内
                if (inputChar < 0x30 || inputChar > 0x39) {
                    srcPointer++;
                    continue;
                }

                if (caretPosition == groupSizes.get(sizeIndex)) {
                    sb.append(separator);
                    caretPosition = 0;
                    sb.append(input.charAt(srcPointer));
                    if (sizeIndex < groupSizes.size() - 1) {
                        sizeIndex++;
                    }
                } else {
                    sb.append(input.charAt(srcPointer));
                }
                caretPosition++;
                srcPointer++;
            }

            return sb;
        }

        /**
         * 统计 数字个数
         */
        private int countDigits(String split){
            int count = 0;

            for (int i = 0; i < split.length(); i++) {
                char tmp = split.charAt(i);
                if (tmp >= 0x30 && tmp <= 0x39) {
                    // count effective characters
                    count++;
                }
            }
            return count;
        }

        public void setMaxLength2(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            super.afterTextChanged(editable);

            LogManager.logDebug(TAG,"afterTextChanged = ");

            // editable already holds the edited text, so the part before changeStart lies left of
            // the edit and the next changeLength characters are the inserted text.
            StringBuilder beforeText = new StringBuilder(editable.toString());
            String subBefore = beforeText.substring(0, changeStart);
            String subModified = beforeText.substring(changeStart, changeStart + this.changeLength);

            // Their sum is the number of digits left of the caret after the edit, which regrouping
            // does not change.
            int numBefore = countDigits(subBefore);
            int numModified = countDigits(subModified);

            String afterText = beforeText.toString();

            StringBuilder sb = formatDigits(afterText);

            String modifedText = sb.toString();
            // setText is skipped when the text is already in formatted form.
            if (!afterText.equals(modifedText)) {
                // 设置格式化后的值
                editText.setText(modifedText);
            }

            int endPos = 0;

            // 计算光标结束的位置
            int numCount = 0;
            // Stops right after that many digits, before any separator that follows. Example with
            // sizes [4] and a space: typing 5 after 1234 gives changeStart 4, changeLength 1, a
            // total of 5, formatted text 1234 5 and endPos 6.
            while (endPos < sb.length() && numCount < numBefore + numModified) {
                if (sb.charAt(endPos) >= 0x30 && sb.charAt(endPos) <= 0x39) {
                    numCount++;
                }
                endPos++;
            }

            // A negative maxLength means no limit; otherwise the caret is clamped to it.
            if(maxLength < 0){
                editText.setSelection(endPos);
            }else{
                editText.setSelection(endPos > maxLength ? maxLength : endPos);
            }

        }

        @Override
        public void beforeTextChanged(
                CharSequence charSequence, int start, int count, int after) {
            super.beforeTextChanged(charSequence, start, count, after);

            // after is the length of the text replacing count characters at start, that is, the
            // inserted length read in afterTextChanged.
            changeStart = start;
            changeLength = after;
        }

        public void setFormatNumberList(List<Integer> formatNumberList) {
            this.groupSizes = formatNumberList;
        }


        public void setSeparator2(String separator) {
            this.separator = separator;
        }
    }

}

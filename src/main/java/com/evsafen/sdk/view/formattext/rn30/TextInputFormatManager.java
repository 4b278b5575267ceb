/*
 * Provides the digit-grouping TextInputFormat input on the rn30 ReactEditText and
 * ReactTextInputManager classes, while prop annotations and contexts come from the standard React
 * packages. Each input is an Rn30FormatEditText holding the formatNumber, separator and maxLength
 * props. onAfterUpdateTransaction copies them into the view's Rn30FormatTextWatcher. That watcher
 * records each edit's position, strips everything but digits, regroups them and sets the caret
 * after the same number of digits as before.
 */
package com.evsafen.sdk.view.formattext.rn30;

import android.text.Editable;
import android.text.TextWatcher;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.JavascriptException;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.views.textinput.ReactEditText;
import com.facebook.rn30.react.views.textinput.ReactTextInputManager;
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
     * Reads each array element as an int; null or empty input returns an empty list.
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
        return new Rn30FormatEditText(context);
    }

    @Override
    protected TextWatcher getReactTextInputTextWatcher(
            ReactContext reactContext,
            final ReactEditText editText) {

        // Kept on the view as well, because onAfterUpdateTransaction reaches the watcher only
        // through the view.
        Rn30FormatTextWatcher formatTextWatcher = new Rn30FormatTextWatcher(reactContext, editText);
        ((Rn30FormatEditText)editText).setTextWatcher(formatTextWatcher);
        return formatTextWatcher;
    }



    /**
     * 自定义 readableArray 属性
     */
    @ReactProp(name = "formatNumber")
    public void setFormatNumber(ReactEditText view, ReadableArray readableArray) {
        Rn30FormatEditText formatEditText = (Rn30FormatEditText) view;
        // Null or empty arrays change nothing, so formatNumberList keeps its old value, or stays
        // null and makes the next update transaction throw.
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
        Rn30FormatEditText formatEditText = (Rn30FormatEditText) view;
        // -1 stands for no limit when the prop is absent.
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
        Rn30FormatEditText formatEditText = (Rn30FormatEditText) view;
        // An empty or null separator leaves the current one, a space unless set before.
        if (separator != null && separator.length() > 0){
            LogManager.logDebug(TAG,"setSeparator = "+ separator);
            formatEditText.setSeparator(separator);
        }
    }

    @Override
    protected void onAfterUpdateTransaction(ReactEditText view) {
        super.onAfterUpdateTransaction(view);

        Rn30FormatEditText formatEditText = (Rn30FormatEditText) view;
        LogManager.logDebug(TAG,"onAfterUpdateTransaction = ");
        // Checked after all props in the batch are applied; formatDigits would fail on a null
        // groupSizes, so a missing formatNumber throws here instead.
        if(formatEditText.getFormatNumberList() == null){
            throw new JavascriptException("请配置formatNumber属性");
        }

        if (formatEditText.getTextWatcher() != null){
            Rn30FormatTextWatcher textWatcher = (Rn30FormatTextWatcher)formatEditText.getTextWatcher();
            textWatcher.setSeparator3(formatEditText.getSeparator());
            textWatcher.setFormatNumberList(formatEditText.getFormatNumberList());
            textWatcher.setMaxLength3(formatEditText.getMaxLength());
        }
    }




    @Override
    public String getName() {
        return "TextInputFormat";
    }

    private class Rn30FormatTextWatcher extends ReactTextInputTextWatcher {

        private ReactEditText editText;
        private int changeStart = 0;
        private int changeLength = 0;

        private List<Integer> groupSizes;//格式化成几个字符 间隔
        private String separator = " ";//分隔符
        private int maxLength = -1;//最大长度

        public Rn30FormatTextWatcher(final ReactContext context, final ReactEditText editText) {
            super(context, editText);
            this.editText = editText;
            Rn30FormatEditText formatEditText = (Rn30FormatEditText)editText;
        }


        /**
         * Skips non-digits and appends digits, inserting the separator before a digit when the
         * current group already holds its size; the last size in the list repeats. With [3,4,4]
         * and separator -, 13800138000 becomes 138-0013-8000.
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

        public void setMaxLength3(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            super.afterTextChanged(editable);

            LogManager.logDebug(TAG,"afterTextChanged = ");

            // The text here is already edited, so changeStart and changeLength locate the inserted
            // characters within it.
            StringBuilder beforeText = new StringBuilder(editable.toString());
            String subBefore = beforeText.substring(0, changeStart);
            String subModified = beforeText.substring(changeStart, changeStart + this.changeLength);

            // Digits left of the edit plus the digits it inserted give the digit count left of the
            // caret, which stays the same after regrouping.
            int numBefore = countDigits(subBefore);
            int numModified = countDigits(subModified);

            String afterText = beforeText.toString();

            StringBuilder sb = formatDigits(afterText);

            String modifedText = sb.toString();
            // Text that is already formatted is not set again.
            if (!afterText.equals(modifedText)) {
                // 设置格式化后的值
                editText.setText(modifedText);
            }

            int endPos = 0;

            // 计算光标结束的位置
            int numCount = 0;
            // Counts digits in the formatted text until reaching that total, so the caret sits
            // right after the last one. Example with sizes [3,4] and a space: pasting 45 after 123
            // gives changeStart 3, changeLength 2, a total of 5, text 123 45 and endPos 6.
            while (endPos < sb.length() && numCount < numBefore + numModified) {
                if (sb.charAt(endPos) >= 0x30 && sb.charAt(endPos) <= 0x39) {
                    numCount++;
                }
                endPos++;
            }

            // With maxLength set, a caret past it is moved back to maxLength; a negative value
            // leaves the caret where the count put it.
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

            // after is the length of the new text put in at start; it becomes changeLength for
            // afterTextChanged.
            changeStart = start;
            changeLength = after;
        }

        public void setFormatNumberList(List<Integer> formatNumberList) {
            this.groupSizes = formatNumberList;
        }


        public void setSeparator3(String separator) {
            this.separator = separator;
        }
    }

}

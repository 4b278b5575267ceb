/*
 * Holds the settings for one TextInputFormat input: the digit group sizes, the separator string (a
 * space by default), the maximum length (-1 meaning none) and the text watcher the manager creates
 * for this view. The manager's prop setters write these values. After each prop update the manager
 * copies them into that watcher, which does the actual formatting.
 */
package com.evsafen.sdk.view.formattext;

import android.content.Context;
import android.text.TextWatcher;

import com.facebook.react.views.textinput.ReactEditText;

import java.util.List;

/**
  *@Description 格式化输入框 Edittext
  */
public class FormatEditText extends ReactEditText {
    /**
     * 格式化成几个字符 间隔
     */
    private  List<Integer> formatNumberList;
    /**
     * 默认为空格
     */
    private String separator = " ";
    /**
     * 最大输入长度
     */
    private int maxLength = -1;

    /**
     * textwatcher
     */
    private TextWatcher textWatcher;

    public FormatEditText(Context context) {
        super(context);
    }


    public List<Integer> getFormatNumberList() {
        return formatNumberList;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getSeparator() {
        return separator;
    }

    public TextWatcher getTextWatcher() {
        return textWatcher;
    }

    public void setFormatNumberList(List<Integer> formatNumberList) {
        this.formatNumberList = formatNumberList;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    @Override
    public String toString() {
        // Lists only the separator and group sizes; maxLength and the watcher are left out.
        return "ReactEditTextFormat{" +
                "mSeparator='" + separator + '\'' +
                ", mFormatNumberList=" + formatNumberList +
                '}';
    }
}

/*
 * Input filter that caps the number of digits typed after an existing decimal point, trimming the
 * inserted text to fit and keeping surrogate pairs whole.
 */
package com.weltario.miaomubao.utils;

import android.text.InputFilter;
import android.text.Spanned;

public final class DecimalFilter implements InputFilter {
    private int maxDecimals;

    public DecimalFilter(int maxDecimal) {
        this.maxDecimals = maxDecimal;
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String numStr = dest.toString();
        LogUtils.debug("-----------.... \nsource=" + source + "\nstart=" + start + "\nend=" + end + "\ndest=" + dest + "\ndstart=" + dstart + "\ndend=" + dend);
        int pointIndex = numStr.indexOf(".");
        //只有在小数点之后输入时才限制小数位数
        if (pointIndex < 0 || dstart <= pointIndex) {
            return null;
        }

        // Space left after the point, counted as the length after the edit's replaced range is
        // removed. Example: maxDecimals 2, dest "12.3", typing "45" at the end gives
        // 2+1+2-(4-0)=1, so only "4" is kept and the text becomes "12.34".
        int afterCount = maxDecimals + 1 + pointIndex - (dest.length() - (dend - dstart));
        if (afterCount <= 0) {
            return "";
        }
        if (afterCount >= end - start) {
            return null;
        } else {
            int endTmp = afterCount + start;
            // If the cut would split a surrogate pair, drop its high half; if that leaves nothing,
            // insert nothing.
            if (Character.isHighSurrogate(source.charAt(endTmp - 1))){
                endTmp -= 1;
                if (endTmp == start){
                    return "";
                }
            }
            return source.subSequence(start, endTmp);
        }
    }

}

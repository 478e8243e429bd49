package com.weltario.miaomubao.pub;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.DecimalFormat;

public class AppConstants {

    public static final String[] sessionToken = new String[1];

    public static final String[] plantTypes = {
            "地栽苗",
            "假植苗",
            "容器苗",
            "断根苗",
            "移栽苗"
    };

    public static final DecimalFormat priceFormat = new DecimalFormat("##0.00"); 
    
    public static final DecimalFormat integerFormat = new DecimalFormat("##0");  
    
    public static final DisplayImageOptions meHeadOptions = ImageOptions.getOptions(R.drawable.me_head_default);
    
    public static final DisplayImageOptions groupHeadOptions = ImageOptions.getOptions(R.drawable.group_head_default);
    
    public static final DisplayImageOptions defaultImageOptions = ImageOptions.getOptions(R.drawable.default_image);
    
    public static int code = 12868;
    
    public static int cacheSeconds = 60;
}

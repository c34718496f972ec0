/*
 * Shared string constants: the API base URL, the image hosts for user avatars and post pictures,
 * and the suffixes appended for each display size.
 */
package me.solrelor.constant;

public class constant {
    //api请求域名
    public static final String API_PRE = "https://api.service.example/api/";

    //图片所在服务器
    public static final String PICTURE_PRE_HEAD = "http://images.cdn.example/user/";

    public static final String PICTURE_PRE_ARTICLE ="http://images.cdn.example/post/";

    //头像
    public static final String PICTURE_SUF_HEAD = "@1e_1c_0o_0l_55Q_100h_100w_1o.jpg";

    //多张显示
    public static final String PICTURE_SUF_MORE = "@1e_1c_0o_0l_55Q_200h_200w_1o.jpg";

    //1个显示
    public static final String PICTURE_SUF_ONE = "@1e_1c_0o_0l_55Q_400h_400w_1o.jpg";

    //大图
    public static final String PICTURE_SUF_BIGPIC = "@1o.jpg";
}

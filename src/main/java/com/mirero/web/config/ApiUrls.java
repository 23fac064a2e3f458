/*
 * Builds endpoint URLs by appending fixed paths to BASE_URL. Its condition is the constant true,
 * so the first address is always chosen.
 */
package com.mirero.web.config;

public class ApiUrls {

    // 正式环境地址，否则为测试环境地址
    public static final String BASE_URL = true ? "https://chatapi.appserver.example" : "https://dev-chatapi.appserver.example";

    // 版本
    public static final String VERSION_URL = BASE_URL + "/api/Version/index";
    // 获取启动页图片
    public static final String CONFIG_URL = BASE_URL + "/api/system/config";

}

/*
 * Models the JSON reply of the system config request: a status code, msg, time and a data object.
 * SplashManager parses it with Gson and uses the start page images only when code is 200.
 */
package com.mirero.web.bean;

import java.util.List;

public class ConfigBean {

    private int code;
    private String msg;
    private String time;
    private DataDTO data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getTime() {
        return time;
    }

    public DataDTO getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    /**
     * Gson fills fields by their declared names, so the JSON keys dump_url and start_page_pic land
     * in these fields even though the accessors use camel case.
     */
    public static class DataDTO {
        private String dump_url;
        private List<String> start_page_pic;

        public String getDumpUrl() {
            return dump_url;
        }

        public List<String> getStartPagePic() {
            return start_page_pic;
        }

        public void setDumpUrl(String dump_url) {
            this.dump_url = dump_url;
        }

        public void setStartPagePic(List<String> start_page_pic) {
            this.start_page_pic = start_page_pic;
        }
    }
}

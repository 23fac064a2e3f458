/*
 * Models a reply with a status code, a message and a nested DataBean that holds a forced flag, a
 * download url, a description and an integer version.
 */
package com.mirero.web.bean;

public class UpdateBean {

    /**
     * Stored as code but read and written through getStatusCode and setStatusCode, so any
     * field-based JSON mapping uses the name code.
     */
    private int code;
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatusCode() {
        return code;
    }

    public void setStatusCode(int code) {
        this.code = code;
    }

    private String message;




    /**
     * Declared as an inner, non-static class, so each DataBean is tied to an enclosing UpdateBean,
     * and creating one in code needs an outer instance.
     */
    public class DataBean{
        private int forced;
        private String url;
        private String description;
        private int version;

        public int getForced() {
            return forced;
        }

        public void setForced(int forced) {
            this.forced = forced;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }
    }

}

/*
 * Holds a response made of an int result, a message string and a list of DataBean entries, each
 * entry carrying a number, a tag_id and an int iotprofile. Both classes only store and return
 * values through plain getters and setters, with no checks, so a null, empty or any int value is
 * kept as given.
 */
package com.galnenor.iot.lilly.data_module;

import java.util.List;

public class DeviceOrderBean {

    /**
     * Stays null until setData is called; the setter stores the given list reference itself, so
     * later changes to that list show through getData.
     */
    private List<DataBean> data;
    private String message;
    private int result;

    public List<DataBean> getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getResult() {
        return result;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public static class DataBean {
        private String number;
        private String tag_id;
        private int iotprofile;

        /**
         * The only constructor, so every entry must be built with all three values at once.
         */
        public DataBean(String number, String tag_id,int iotprofile) {
            this.number = number;
            this.tag_id = tag_id;
            this.iotprofile = iotprofile;
        }

        public int getIotprofile() {
            return iotprofile;
        }

        public String getNumber() {
            return number;
        }

        public String getTag_id() {
            return tag_id;
        }

        public void setIotprofile(int iotprofile) {
            this.iotprofile = iotprofile;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public void setTag_id(String tag_id) {
            this.tag_id = tag_id;
        }
    }
}

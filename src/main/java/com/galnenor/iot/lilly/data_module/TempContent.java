/*
 * Wraps a list of trigger entries whose field names match the keys
 * TemperatureProcessor.updateContent writes into each element of a triggers array. Types 1 and 2
 * use duration, symbol and temp; types 3 and 0 use symbol1, symbol2, temp1 and temp2, and type 3
 * also uses duration. Every value is an int here, and unset fields read 0.
 */
package com.galnenor.iot.lilly.data_module;

import java.util.List;

public class TempContent {


    /**
     * Null until setTriggers is called. The getter hands back this same list, so changes made
     * through it show here.
     */
    private List<TriggersBean> triggers;

    public List<TriggersBean> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<TriggersBean> triggers) {
        this.triggers = triggers;
    }

    /**
     * One entry. Which fields matter depends on type, and the fields that don't apply simply stay
     * 0.
     */
    public static class TriggersBean {

        private int symbol1;
        private int symbol2;
        private int duration;
        private int temp1;
        private int temp2;
        private int type;
        private int symbol;
        private int temp;

        public int getDuration() {
            return duration;
        }

        public int getSymbol() {
            return symbol;
        }

        public int getSymbol1() {
            return symbol1;
        }

        public int getSymbol2() {
            return symbol2;
        }

        public int getTemp() {
            return temp;
        }

        public int getTemp1() {
            return temp1;
        }

        public int getTemp2() {
            return temp2;
        }

        public int getType() {
            return type;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setSymbol(int symbol) {
            this.symbol = symbol;
        }

        public void setSymbol1(int symbol1) {
            this.symbol1 = symbol1;
        }

        public void setSymbol2(int symbol2) {
            this.symbol2 = symbol2;
        }

        public void setTemp(int temp) {
            this.temp = temp;
        }

        public void setTemp1(int temp1) {
            this.temp1 = temp1;
        }

        public void setTemp2(int temp2) {
            this.temp2 = temp2;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}

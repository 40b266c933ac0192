package com.galnenor.iot.lilly.permission;

/**
 * @Description 常量实体
 */
public class Constants {

    /**
     * 数学常量 - 圆周率
     */
    private double PI = 3.141592653589793;

}

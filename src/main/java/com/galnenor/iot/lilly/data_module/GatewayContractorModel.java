/*
 * Pairs an alarm group's numeric id with its name; both are set only by the constructor and there
 * are no setters, so an instance never changes.
 */
package com.galnenor.iot.lilly.data_module;

/**
 * A carrier's alarm group from {@code current/get/alarmgroup/}, which a gateway's orders are bound
 * to.
 */
public class GatewayContractorModel {
    private int id;
    private String name;

    public GatewayContractorModel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

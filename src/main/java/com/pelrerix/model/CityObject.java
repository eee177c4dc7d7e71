/*
 * Plain Serializable record that pairs a city's numeric id and name with the id and name of its
 * state. The ids read 0 and the names read null until their setters run, and nothing links or
 * checks the two pairs.
 */
package com.pelrerix.model;

import java.io.Serializable;

public final class CityObject implements Serializable {

    private int cityId;
    private String cityName;
    private int stateId;
    private String stateName;

    public final int getCityId() {
        return this.cityId;
    }

    public final String getCityName() {
        return this.cityName;
    }

    public final int getStateId() {
        return this.stateId;
    }

    public final String getStateName() {
        return this.stateName;
    }

    public final void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public final void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public final void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public final void setStateName(String stateName) {
        this.stateName = stateName;
    }
}

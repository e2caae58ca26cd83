/*
 * Holds one day's record: a day number, height and weight as text, and free-text changes for the
 * baby and the mother. It is a plain mutable bean, filled either through the no-argument
 * constructor and setters or through the all-fields constructor. Nothing is validated, so any
 * string may be null. toString prints every field inside square brackets.
 */
package com.taltavel.luckbaby.bean;

/**
 * 孕儿日常状态
 */
public class BabyInfo {
    private int day;
    /**
     * Height and weight are stored as strings, so their units and number format are whatever the
     * caller supplies.
     */
    private String high;
    private String weight;
    private String babychange;
    private String motherchange;

    public BabyInfo() {
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getHigh() {
        return high;
    }

    public void setHigh(String high) {
        this.high = high;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getBabychange() {
        return babychange;
    }

    public void setBabychange(String babychange) {
        this.babychange = babychange;
    }

    public String getMotherchange() {
        return motherchange;
    }

    public void setMotherchange(String motherchange) {
        this.motherchange = motherchange;
    }

    public BabyInfo(int day, String high, String weight, String babychange, String motherchange) {
        this.day = day;
        this.high = high;
        this.weight = weight;
        this.babychange = babychange;
        this.motherchange = motherchange;
    }

    @Override
    public String toString() {
        return "BabyInfo [day=" + day + ", high=" + high + ", weight=" + weight + ", babychange=" + babychange + ", motherchange=" + motherchange + "]";
    }

}

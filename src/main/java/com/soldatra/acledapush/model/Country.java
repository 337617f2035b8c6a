/*
 * Value holding a country's name, code and short name, set once in the constructor. getShort
 * returns shortName.
 */
package com.soldatra.acledapush.model;

public class Country {
    private String name, code, shortName;

    public Country(String name, String code, String shortName) {
        this.name = name;
        this.code = code;
        this.shortName = shortName;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getShort() {
        return shortName;
    }
}

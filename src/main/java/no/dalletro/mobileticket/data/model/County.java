package no.dalletro.mobileticket.data.model;

/**
 * Plain field holder for a county: number and name as strings, plus an int deleted value.
 */
public class County {
    public String number;
    public String name;
    public int deleted;
}

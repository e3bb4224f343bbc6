package com.dormeto.model;

/**
 * A trip as the REST API returns it, with what the popup shows.
 */
public class Trip {
    public String tripReference;
    public String origin;
    public String destination;
    public double price;
}

/*
 * Plain holder pairing a time period's Chinese and English names.
 */
package com.talderex.event.model;

/**
 * 活动时间段model类
 */
public class EventPeriod {
    public String cnName;
    public String enName;

}

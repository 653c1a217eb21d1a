/*
 * Integer codes 100 to 103 for four filter modes: all, participant, topic, or both.
 */
package com.solnevex.peppertalk.ui;

public class Const {
    public static final int ALL = 100;
    public static final int FILTER_PARTICIPANT = 101;
    public static final int FILTER_TOPIC = 102;
    public static final int FILTER_PARTICIPANT_TOPIC = 103;
}

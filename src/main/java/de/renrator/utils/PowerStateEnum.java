package de.renrator.utils;

/**
 * Defines various reader power states
 */
public enum PowerStateEnum
{
    /**
     * Reader was suspended
     */
    SUSPEND,
    /**
     * Reader was in sleep mode
     */
    SLEEP,
    /**
     * Normal power state
     */
    IDLE,
    /**
     * Not known power state
     */
    UNKNOWN
}

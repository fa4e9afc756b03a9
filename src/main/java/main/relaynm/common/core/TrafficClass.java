/*
 * The four queues a packet can be assigned to, one per constant.
 */
package main.relaynm.common.core;

public enum TrafficClass {
  IMMEDIATE,
  NORMAL,
  BULK,
  RELAY_CONTROL
}

/*
 * The same four traffic classes as the core enum, used by the name-based classifier.
 */
package main.relaynm.common.net;

public enum TrafficClass {
  IMMEDIATE,
  NORMAL,
  BULK,
  RELAY_CONTROL
}

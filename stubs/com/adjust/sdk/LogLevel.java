// Stand-in for the Adjust SDK's com.adjust.sdk.LogLevel (an attribution service not rebuilt here):
// the two levels the app picks from.
package com.adjust.sdk;

public enum LogLevel {
  VERBOSE,
  INFO
}

// Stand-in for the ad SDK's ad server region.
package com.instreamatic.adman;

public enum Region { GLOBAL }

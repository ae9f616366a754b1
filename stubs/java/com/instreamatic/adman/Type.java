// Stand-in for the ad SDK's requested ad type.
package com.instreamatic.adman;

public enum Type { ANY }

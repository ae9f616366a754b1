// Stand-in for the ad SDK's module interface.
package com.instreamatic.adman.module;

public interface IAdmanModule {
    String getId();
}

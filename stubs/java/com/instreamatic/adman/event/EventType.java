// Stand-in for the ad SDK's event key; listeners of type L are registered under it.
package com.instreamatic.adman.event;

public final class EventType<L> {
}

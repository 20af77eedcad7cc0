// Stand-in for the uni-app runtime, the host that loads this plugin: the base class of its native modules.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
}

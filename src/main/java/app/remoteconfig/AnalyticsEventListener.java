package app.remoteconfig;

import app.crashreporting.RolloutsSubscriber;

/**
 * The remote-config side that RolloutsNotifier registers its rollouts subscriber with, per namespace.
 */
public interface AnalyticsEventListener {
  /**
   * Registers the subscriber for rollouts of the one namespace given.
   */
  void registerSubscriber(String namespace, RolloutsSubscriber subscriber);
}

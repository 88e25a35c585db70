package app.provider;

import app.config.Config;
import app.service.Service;

/**
 * Each get() reads both providers afresh and builds a new ApiService; nothing is cached here.
 */
public final class EngineProvider implements be.c_2<ApiService> {
  private final oe.a_2<Config> configProvider;

  private final oe.a_2<Service> serviceProvider;

  public EngineProvider(oe.a_2<Config> configProvider,
      oe.a_2<Service> serviceProvider) {
    this.configProvider = configProvider;
    this.serviceProvider = serviceProvider;
  }

  public static EngineProvider create(oe.a_2<Config> configProvider,
      oe.a_2<Service> serviceProvider) {
    return new EngineProvider(configProvider, serviceProvider);
  }

  /**
   * Builds the service directly from given values, without going through the providers.
   */
  public static ApiService newService(Config config, Service service) {
    return new ApiService(config, service);
  }

  @Override
  public ApiService get() {
    return newService(configProvider.get(), serviceProvider.get());
  }
}

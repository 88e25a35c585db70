package app.provider;

import app.config.Config;
import app.service.Service;

/**
 * Each get() reads both providers afresh and builds a new ApiClient; nothing is cached here.
 */
public final class ClientProvider implements be.c_2<ApiClient> {
  private final oe.a_2<Config> configProvider;

  private final oe.a_2<Service> serviceProvider;

  public ClientProvider(oe.a_2<Config> configProvider,
      oe.a_2<Service> serviceProvider) {
    this.configProvider = configProvider;
    this.serviceProvider = serviceProvider;
  }

  public static ClientProvider create(oe.a_2<Config> configProvider,
      oe.a_2<Service> serviceProvider) {
    return new ClientProvider(configProvider, serviceProvider);
  }

  /**
   * Builds the client directly from given values, without going through the providers.
   */
  public static ApiClient newClient(Config config, Service service) {
    return new ApiClient(config, service);
  }

  @Override
  public ApiClient get() {
    return newClient(configProvider.get(), serviceProvider.get());
  }
}

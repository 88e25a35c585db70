/*
 * Dagger factory for ApiService. get() takes a fresh Config and Service from the stored providers
 * on each call and hands them to newService, so each call returns a new service.
 */
package app.provider;

import javax.inject.Provider;

import app.config.Config;
import app.service.Service;

public final class EngineProvider implements dagger.internal.Factory<ApiService> {
  private final Provider<Config> configProvider;

  private final Provider<Service> serviceProvider;

  public EngineProvider(Provider<Config> configProvider,
      Provider<Service> serviceProvider) {
    this.configProvider = configProvider;
    this.serviceProvider = serviceProvider;
  }

  public static EngineProvider create(Provider<Config> configProvider,
      Provider<Service> serviceProvider) {
    return new EngineProvider(configProvider, serviceProvider);
  }

  /**
   * Static builder usable without providers; get() also goes through it.
   */
  public static ApiService newService(Config config, Service service) {
    return new ApiService(config, service);
  }

  @Override
  public ApiService get() {
    return newService(configProvider.get(), serviceProvider.get());
  }
}

/*
 * Dagger factory for ApiClient. get() pulls one Config and one Service from the stored providers
 * on every call and passes them to newClient, so each call builds a new client.
 */
package app.provider;

import javax.inject.Provider;

import app.config.Config;
import app.service.Service;

public final class ClientProvider implements dagger.internal.Factory<ApiClient> {
  private final Provider<Config> configProvider;

  private final Provider<Service> serviceProvider;

  public ClientProvider(Provider<Config> configProvider,
      Provider<Service> serviceProvider) {
    this.configProvider = configProvider;
    this.serviceProvider = serviceProvider;
  }

  public static ClientProvider create(Provider<Config> configProvider,
      Provider<Service> serviceProvider) {
    return new ClientProvider(configProvider, serviceProvider);
  }

  /**
   * Static builder that callers can use without providers; get() goes through it as well.
   */
  public static ApiClient newClient(Config config, Service service) {
    return new ApiClient(config, service);
  }

  @Override
  public ApiClient get() {
    return newClient(configProvider.get(), serviceProvider.get());
  }
}

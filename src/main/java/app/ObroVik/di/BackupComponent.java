/*
 * Builds the backup feature's object graph. The builder takes an Android Context, and initialize
 * turns it into a chain of DataSource providers, each made by a factory that is handed the
 * providers it depends on. Some providers are wrapped in ScopedProvider and the rest are used as
 * their factories return them. The graph's outputs are getDispatcher and getFileStore, which call
 * get on the repository and file-store providers. Builder.setContext has to run before build.
 */
package app.ObroVik.di;

import android.content.Context;

import java.util.concurrent.Executor;

import backend.BackendFactory;
import backend.SchedulerFactory;

import clock.MonotonicClockFactory;
import clock.WallClockFactory;

import inject.Checks;
import inject.InstanceProvider;
import app.inject.ScopedProvider;

import providers.DataSource;

import storage.ApiKeyFactory;
import storage.DatabaseFactory;
import storage.DatabaseNameFactory;
import storage.DatabaseVersionFactory;
import storage.Repository;
import storage.RepositoryFactory;
import storage.Store;
import storage.StoreConfigFactory;

import sync.Client;
import sync.Network;
import sync.SyncStorage;
import sync.SyncStorageFactory;
import sync.Synchronizer;
import sync.SynchronizerFactory;

import work.ClientFactory;
import work.NetworkFactory;
import work.Worker;
import work.WorkerFactory;

final class BackupComponent extends Component {
  private DataSource<Executor> executorProvider;
  private DataSource<Context> contextProvider;
  private DataSource backendProvider;
  private DataSource schedulerProvider;
  private DataSource<String> apiKeyProvider;
  private DataSource databaseProvider;
  private DataSource<Synchronizer> syncProvider;
  private DataSource<FileStore> fileProvider;
  private DataSource<Repository> repositoryProvider;
  private DataSource<Client> clientProvider;
  private DataSource<Network> networkProvider;
  private DataSource<Worker> workerProvider;
  private DataSource<SyncStorage> storageProvider;

  /**
   * Private, so instances come only from the builder, and only after it has checked the context.
   */
  private BackupComponent(Context contextHolder) {
    initialize(contextHolder);
  }

  public static Component.Builder builder() {
    return new BackupComponentBuilder();
  }

  /**
   * The unchecked warning comes from the raw (DataSource) casts below, through which one
   * repository provider fills several differently typed factory parameters.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Context contextHolder) {
    // Assignments run in dependency order. Each factory receives the current values of the
    // provider fields, so reading a field before its assignment would pass null instead.
    this.executorProvider = ScopedProvider.of(ExecutorFactory.create());
    this.contextProvider = InstanceProvider.of(contextHolder);
    // A new WallClockFactory and MonotonicClockFactory result is created at every use here rather
    // than being shared.
    this.backendProvider = BackendFactory.create(contextProvider, WallClockFactory.create(), MonotonicClockFactory.create());
    this.schedulerProvider = ScopedProvider.of(SchedulerFactory.create(contextProvider, backendProvider));
    this.databaseProvider = DatabaseFactory.create(contextProvider, DatabaseNameFactory.create(), DatabaseVersionFactory.create());
    this.apiKeyProvider = ScopedProvider.of(ApiKeyFactory.create(contextProvider));
    // For example, the repository needs databaseProvider and apiKeyProvider, and both are assigned
    // on the two lines above.
    this.repositoryProvider = ScopedProvider.of(RepositoryFactory.create(WallClockFactory.create(), MonotonicClockFactory.create(), StoreConfigFactory.create(), databaseProvider, apiKeyProvider));
    this.clientProvider = ClientFactory.create(WallClockFactory.create());
    this.networkProvider = NetworkFactory.create(contextProvider, (DataSource) repositoryProvider, clientProvider, MonotonicClockFactory.create());
    this.workerProvider = WorkerFactory.create(executorProvider, schedulerProvider, networkProvider, (DataSource) repositoryProvider, (DataSource) repositoryProvider);
    this.syncProvider = SynchronizerFactory.create(contextProvider, schedulerProvider, (DataSource) repositoryProvider, networkProvider, executorProvider, (DataSource) repositoryProvider, WallClockFactory.create(), MonotonicClockFactory.create(), (DataSource) repositoryProvider);
    this.storageProvider = SyncStorageFactory.create(executorProvider, (DataSource) repositoryProvider, networkProvider, (DataSource) repositoryProvider);
    // Comes last because it draws on workerProvider, syncProvider and storageProvider, which sit
    // at the end of the chain.
    this.fileProvider = ScopedProvider.of(FileStoreFactory.create(WallClockFactory.create(), MonotonicClockFactory.create(), (DataSource) workerProvider, syncProvider, storageProvider));
  }

  @Override
  Store getDispatcher() {
    // The repository provider also serves as the Store, so Repository must be assignable to Store.
    return repositoryProvider.get();
  }

  @Override
  FileStore getFileStore() {
    return fileProvider.get();
  }

  private static final class BackupComponentBuilder implements Component.Builder {
    private Context contextHolder;

    @Override
    public BackupComponentBuilder setContext(Context context) {
      // Returns this, so the call can be chained straight into build.
      this.contextHolder = Checks.notNull(context);
      return this;
    }

    @Override
    public Component build() {
      // The context is checked here, before the constructor runs initialize and hands it to every
      // context-dependent factory.
      Checks.requireSet(contextHolder, Context.class);
      return new BackupComponent(contextHolder);
    }
  }
}

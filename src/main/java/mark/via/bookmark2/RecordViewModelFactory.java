package mark.via.bookmark2;

import javax.inject.Provider;

import mark.via.backup2.AppConfig;
import mark.via.data.DataStore;

/**
 * Builds RecordViewModel instances by taking a DataStore and an AppConfig from the two injected
 * providers. The static create and newInstance helpers build the factory, or the view model
 * directly, without going through get.
 */
public final class RecordViewModelFactory implements Provider {
  private final Provider<DataStore> repositoryProvider;

  private final Provider<AppConfig> settingsProvider;

  public RecordViewModelFactory(
      Provider<DataStore> repositoryProvider,
      Provider<AppConfig> settingsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public RecordViewModel get() {
    // Each call asks both providers again and returns a new view model rather than reusing one.
    return newInstance(repositoryProvider.get(), settingsProvider.get());
  }

  public static RecordViewModelFactory create(
      Provider<DataStore> repositoryProvider,
      Provider<AppConfig> settingsProvider) {
    return new RecordViewModelFactory(repositoryProvider, settingsProvider);
  }

  public static RecordViewModel newInstance(DataStore repository, AppConfig settings) {
    return new RecordViewModel(repository, settings);
  }
}

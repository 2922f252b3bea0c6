package mark.via.bookmark2;

import f.a.a_2;

import mark.via.backup2.AppConfig;
import mark.via.data.DataStore;

/**
 * Builds RecordViewModel from the two providers.
 */
public final class RecordViewModelFactory implements a_2 {
  private final a_2<DataStore> repositoryProvider;

  private final a_2<AppConfig> settingsProvider;

  public RecordViewModelFactory(
      a_2<DataStore> repositoryProvider,
      a_2<AppConfig> settingsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsProvider = settingsProvider;
  }

  /**
   * Each call builds a new view model from the providers' current values.
   */
  @Override
  public RecordViewModel get() {
    return newInstance(repositoryProvider.get(), settingsProvider.get());
  }

  public static RecordViewModelFactory create(
      a_2<DataStore> repositoryProvider,
      a_2<AppConfig> settingsProvider) {
    return new RecordViewModelFactory(repositoryProvider, settingsProvider);
  }

  /**
   * Builds directly, without going through the providers.
   */
  public static RecordViewModel newInstance(DataStore repository, AppConfig settings) {
    return new RecordViewModel(repository, settings);
  }
}

package neu.campo.minado;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

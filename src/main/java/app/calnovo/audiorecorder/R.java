package app.calnovo.audiorecorder;

public final class R {
  private R() {
  }
}

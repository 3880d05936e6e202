package crisis;

final class SettingsData {
    String label = "пусто";
    int count = 1;
}

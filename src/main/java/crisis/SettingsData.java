/*
 * Name and score entry, serialized by SettingsStore as a UTF string then an int.
 */
package crisis;

final class SettingsData {
    String name = "пусто";
    int score = 1;
}

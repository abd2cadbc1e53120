package app.event;

/**
 * Posted by LocaleManager after a locale table was (re)loaded; texts are applied again.
 */
public class LanguageSwitchEvent {
}

package cynezo.ui.util.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ObservableValue;

import cynezo.preferences.PreferencesManager;
import cynezo.util.BindingUtil;

/**
 * Static helpers that resolve message keys from the "messages" bundle in the user's preferred
 * language pack. A key missing from that pack falls back to the English pack.
 */
public class I18n {
	
	/**
	 * The fallback language pack in case the user's current locale does not
	 * have an available language pack (and cannot be best-match interpreted
	 * to have one).
	 */
	public static final Locale FALLBACK_LANGUAGE_PACK = Locale.ENGLISH;
	
	/**
	 * All supported language packs for the application. The list is ordered
	 * in order of priority, to be used as a tie-breaker in case of equal
	 * weight results.
	 */
	public static final List<Locale> LANGUAGE_PACKS = List.of(
			FALLBACK_LANGUAGE_PACK);
	
	/**
	 * A failed lookup for the requested locale falls back to FALLBACK_LANGUAGE_PACK rather than to
	 * the JVM default locale, so the language shown does not depend on the system settings.
	 */
	private static final ResourceBundle.Control BUNDLE_CONTROL = new ResourceBundle.Control() {
		@Override
		public Locale getFallbackLocale(String baseName, Locale locale) {
			return FALLBACK_LANGUAGE_PACK;
		}
	};
	
	/**
	 * Given a user-selected locale, returns the language pack that will be
	 * used for translation. If an exact match is found, that exact language
	 * pack is returned. If instead the given locale is, for example,
	 * {@link Locale Locale.UK} and only {@link Locale#ENGLISH} is available,
	 * the {@link Locale#ENGLISH} language pack must be used and will
	 * consequently be returned. If neither an exact match of the locale nor
	 * any locale sharing the same language is found, then instead the
	 * fallback language pack {@link #FALLBACK_LANGUAGE_PACK} is returned.
	 * @param locale the user's most preferred locale
	 * @return the most appropriate locale whose language pack should be used
	 *         for language translation
	 */
	public static Locale getLanguagePackOrFallbackForLocale(Locale locale) {
		return getLanguagePackForLocale(locale).orElse(FALLBACK_LANGUAGE_PACK);
	}
	
	/**
	 * Given a user-selected locale, returns the language pack that will be
	 * used for translation (if one exists). If an exact match is found, that
	 * exact language pack is returned. If instead the given locale is, for
	 * example, {@link Locale Locale.UK} and only {@link Locale#ENGLISH} is
	 * available, the {@link Locale#ENGLISH} language pack must be used and
	 * will consequently be returned. If neither an exact match of the
	 * locale nor any locale sharing the same language is found, then
	 * instead an empty optional is returned. Note that this does not mean
	 * that the fallback language pack ({@link #FALLBACK_LANGUAGE_PACK}) is
	 * absent.
	 * @param locale the user's most preferred locale
	 * @return the most appropriate locale whose language pack should be used
	 *         for language translation, defaulting to an empty optional
	 *         (not {@link #FALLBACK_LANGUAGE_PACK}) if no appropriate
	 *         language pack can be found
	 */
	public static Optional<Locale> getLanguagePackForLocale(Locale locale) {
		// Lookup order: exact equality (including variant and script), then same language and
		// country, then same language only. Locale.UK matches no pack exactly, so with only
		// ENGLISH available the last pass returns ENGLISH.
		if (LANGUAGE_PACKS.contains(locale)) {
			return Optional.of(locale);
		}
		
		// findFirst makes the order of LANGUAGE_PACKS the tie-breaker when several packs match.
		Optional<Locale> languagePack = LANGUAGE_PACKS.stream()
				.filter(lp -> lp.getLanguage().equals(locale.getLanguage())
						&& lp.getCountry().equals(locale.getCountry()))
				.findFirst();
		if (languagePack.isPresent()) {
			return languagePack;
		}
		
		return LANGUAGE_PACKS.stream()
				.filter(lp -> lp.getLanguage().equals(locale.getLanguage()))
				.findFirst();
	}
	
	/**
	 * Returns a read-only dynamic JavaFX String property pointing to a
	 * localised message. Each time the user changes their preferred language
	 * pack the property will update to reflect a locale formatted message.
	 * @param key the key of the message
	 * @param args message parameters, which are inserted into placeholders in
	 *             the text of the message
	 * @return the message as a dynamic String property
	 */
	public static ReadOnlyObjectProperty<String> getMessageProperty(
			String key, Object... args) {
		// The property is recomputed when the language pack changes or when any observable
		// argument changes. Each recomputation formats with the arguments' values at that moment.
		return BindingUtil.createEagerProperty(
				() -> getMessage(key, toCurrentlyObservedValues(args)),
				PreferencesManager.getLanguagePackProperty(),
				BindingUtil.concatObservably(args));
	}
	
	/**
	 * Returns a snapshot of a locale appropriate message.
	 * @param key the key of the message
	 * @param args message parameters, which are inserted into placeholders in
	 *             the text of the message
	 * @return the message as a non-dynamic String
	 */
	public static String getMessage(String key, Object... args) {
		ResourceBundle bundle = ResourceBundle.getBundle("messages",
				PreferencesManager.getLanguagePack(), BUNDLE_CONTROL);
		String unformattedMessage;
		try {
			// A key absent from the selected pack is looked up in the fallback pack. If it is
			// absent there too, MissingResourceException reaches the caller.
			unformattedMessage = bundle.getString(key);
		} catch (MissingResourceException e) {
			unformattedMessage =
					ResourceBundle.getBundle("messages", FALLBACK_LANGUAGE_PACK)
								  .getString(key);
		}
		// Single quotes are doubled so apostrophes in translations print literally instead of
		// acting as MessageFormat quotes. As a result, quoting cannot be used to escape braces in
		// message texts.
		return MessageFormat.format(unformattedMessage.replace("'", "''"), args);
	}
	
	/**
	 * Works on a copy so the caller's array, which the property keeps reading, still holds the
	 * observables rather than one snapshot of their values.
	 */
	private static Object[] toCurrentlyObservedValues(Object[] args) {
		args = Arrays.copyOf(args, args.length);
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof ObservableValue<?>) {
				args[i] = ((ObservableValue<?>)args[i]).getValue();
			}
		}
		return args;
	}
}

/*
 * Builds a QuasiMutableString whose canonical value is the message formatted from the US English
 * bundle and whose displayed value is the live message property from I18n, which follows the
 * user's language pack.
 */
package cynezo.ui.util.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

public class InternationalString extends QuasiMutableString {
	
	public InternationalString(String messageKey, Object... args) {
		super(MessageFormat.format(ResourceBundle.getBundle("messages",
					 		Locale.US).getString(messageKey),
				toCanonicalStrings(args)),
				I18n.getMessageProperty(messageKey, args));
	}
	
	private static Object[] toCanonicalStrings(Object... args) {
		// The caller's array is copied, so the original observable arguments still reach the
		// property unchanged.
		args = Arrays.copyOf(args, args.length);
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof QuasiMutableString) {
				args[i] = ((QuasiMutableString)args[i]).toCanonicalString();
			}
		}
		return args;
	}
}
